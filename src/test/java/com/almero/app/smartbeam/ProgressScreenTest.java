/*
 * Robolectric tests of the progress screen on the receiving phone, with the Bluetooth transfer
 * service bound and started as Android would start it. receiving() beams in, has the peer end of
 * the dialed socket send a framed 10-byte file in pieces, and waits for the screen to show it. The
 * tests then check that a second beam is refused while the service runs, that Cancel on the screen
 * or on the notification ends the transfer once the link closes, that hide finishes only the
 * screen, and that an unknown share method starts nothing.
 */
package com.almero.app.smartbeam;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.widget.TextView;

import com.almero.app.smartbeam.bt.SmartBeamTransferServiceBT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProgressScreenTest {

    private ActivityController<SmartBeamProgressActivity> screen;
    private SmartBeamTransferServiceBT service;
    private LinkEnd peer;

    /**
     * Each test starts with the adapter enabled and 10000 free blocks of 4 KiB (40000 KiB) on
     * external storage, so the service can dial and store the file.
     */
    @Before
    public void bluetoothOnAndRoomToStore() {
        BluetoothAdapter.getDefaultAdapter().enable();
        freeBlocks(external(), 10000);
    }

    private static String text(SmartBeamProgressActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The sender beams, this phone's screen starts the Bluetooth service, and a 10-byte file starts coming. */
    private void receiving() throws Exception {
        // The service is made bindable before the screen is set up, so any bind made during setup
        // is answered by this instance; start then replays the intent the app passed to
        // startService.
        ServiceController<SmartBeamTransferServiceBT> controller = bindable(SmartBeamTransferServiceBT.class);
        screen = Robolectric.buildActivity(SmartBeamProgressActivity.class, ndefIntent(0, "00:11:22:33:44:55", null)).setup();
        service = start(controller);
        // dialedSocket waits up to 5 s for the service's connect thread and returns its socket;
        // LinkEnd feeds bytes into that socket's input.
        BluetoothSocket socket = dialedSocket(service);
        peer = new LinkEnd(socket);
        // The header names a 10-byte file with no body yet, and the screen's name label is polled
        // for up to 8 s.
        peer.write(frame("clip.mp4", 10, ""));
        await(() -> "clip.mp4".equals(text(screen.get(), R.id.progress_activity_file_name1)), 8000);
        // Six bytes arrive in three writes with pauses between them, so the service can report
        // progress more than once.
        for (String part : new String[] {"01", "234", "5"}) {
            peer.write(part.getBytes());
            Thread.sleep(350);
        }
        // 6 of the 10 bytes are in: the screen shows what it was last told.
        await(() -> !text(screen.get(), R.id.progress_activity_current_percent).isEmpty(), 5000);
        int percent = Integer.parseInt(text(screen.get(), R.id.progress_activity_current_percent));
        // Progress may lag the bytes that are in, so only a range is checked; the current value
        // follows the percent of 10 bytes, e.g. 40 gives "4 B".
        assertTrue(percent >= 20 && percent <= 60);
        assertEquals(percent / 10 + " B", text(screen.get(), R.id.progress_activity_current_value));
    }

    @Test
    public void showsProgressRefusesASecondBeamAndCancels() throws Exception {
        receiving();
        SmartBeamProgressActivity activity = screen.get();
        assertEquals("clip.mp4", text(activity, R.id.progress_activity_file_name1));
        // The max value is the 10-byte length from the header, and 1/1 is the first of one file.
        assertEquals("10 B", text(activity, R.id.progress_activity_max_value));
        assertEquals("1/1", text(activity, R.id.progress_activity_file_num));

        // With the Bluetooth service listed as running, a new beam from another address gets the
        // already-receiving toast and starts no service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), SmartBeamTransferServiceBT.class);
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        screen.pause().newIntent(ndefIntent(0, "66:77:88:99:AA:BB", null)).resume();
        assertEquals(app().getString(R.string.already_progressing_receive), ShadowToast.getTextOfLatestToast());
        assertFalse(transferStarted());

        // Cancel does not finish the screen at once; it is finishing only after the peer closes
        // the link, the service stops, and the result is posted.
        activity.findViewById(R.id.cancel).performClick();
        assertFalse(activity.isFinishing());
        peer.close();
        await(() -> shadowOf(service).isStoppedBySelf() && notification(301) != null, 10000);
        // Result notification 301 counts the file as failed, and progress notification 300 is
        // gone.
        assertEquals("0 successful , 1 failed",
                notification(301).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification(300));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reopensFromTheNotificationHidesAndCancelsFromIt() throws Exception {
        receiving();
        Notification progress = notification(300);
        // The first screen is paused and stopped, and a new one is built from the progress
        // notification's tap intent; it must show the same file name and size.
        screen.pause().stop();
        ActivityController<SmartBeamProgressActivity> reopened = Robolectric
                .buildActivity(SmartBeamProgressActivity.class, tap(progress.contentIntent)).setup();
        assertEquals("clip.mp4", text(reopened.get(), R.id.progress_activity_file_name1));
        assertEquals("10 B", text(reopened.get(), R.id.progress_activity_max_value));

        // Hide finishes the reopened screen but leaves the service running.
        reopened.get().findViewById(R.id.hide).performClick();
        assertTrue(reopened.get().isFinishing());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Action 0 of the progress notification is Cancel; sending it and closing the link stops
        // the service, whose result title says the receive was cancelled.
        assertEquals(app().getString(R.string.cancel), progress.actions[0].title.toString());
        progress.actions[0].actionIntent.send();
        peer.close();
        await(() -> shadowOf(service).isStoppedBySelf() && notification(301) != null, 10000);
        assertEquals(app().getString(R.string.app_name) + " : " + app().getString(R.string.file_receive_canceled),
                notification(301).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void ignoresAnUnknownShareMethodAndStartsOneTransferForALaterBeam() {
        bindable(SmartBeamTransferServiceBT.class);
        // With share method 7 in record 0's id, no started-service intent with an action is
        // recorded.
        screen = Robolectric.buildActivity(SmartBeamProgressActivity.class, ndefIntent(7, "00:11:22:33:44:55", null)).setup();
        assertFalse(transferStarted());

        // Method 0 from the same address starts the transfer; the recorded starts are then
        // cleared, so the next check sees only new ones.
        screen.pause().newIntent(ndefIntent(0, "00:11:22:33:44:55", null)).resume();
        assertTrue(transferStarted());
        shadowOf(app()).clearStartedServices();
        // That transfer has ended when the screen is paused and resumed.
        screen.pause().resume();
        assertFalse(transferStarted());
    }
}
