/*
 * Plays the sending phone against the Bluetooth receiving path. A progress screen built from an
 * NDEF intent (share method 0, a peer address and a file count) starts SmartBeamTransferServiceBT.
 * The test then feeds framed files into the shadow socket the service dialed, and the service
 * answers each file with a byte 1 that the sender waits for. Afterwards the tests check where
 * files were saved, the rows in SmartBeamResultProvider, toasts, the notification and whether the
 * screen finished. The media provider is registered before each test, alongside the
 * MediaHost.Scanner shadow.
 */
package com.almero.app.smartbeam.bt;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;

import com.almero.app.smartbeam.MediaHost;
import com.almero.app.smartbeam.R;
import com.almero.app.smartbeam.SmartBeamProgressActivity;
import com.almero.app.smartbeam.SmartBeamResultProvider;
import com.almero.app.smartbeam.SmartBeamTransferResultActivity;
import com.almero.app.smartbeam.SmartBeamUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Scanner.class)
public class BluetoothReceiveTest {

    /**
     * Set by beamed; tests use it to see what the screen started and whether it finished.
     */
    private ActivityController<SmartBeamProgressActivity> screen;

    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(MediaHost.class, "media");
    }

    @Test
    public void receivesTwoFilesFromTheSender() throws Exception {
        // Plenty of free space on the first storage, so both files stay there.
        freeBlocks(external(), 10000);
        // SmartBeam/a.txt already exists, so the incoming a.txt must be saved as a(1).txt, while
        // b.txt keeps its own name.
        new File(external(), "SmartBeam").mkdirs();
        new File(external(), "SmartBeam/a.txt").createNewFile();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the service has to turn it on and wait for the state change
        // before it dials.
        adapter.disable();

        SmartBeamTransferServiceBT service = beamed("2");

        // The adapter comes on after the service asked for it.
        await(adapter::isEnabled, 5000);
        // The test sends the STATE_ON broadcast itself once the shadow adapter reports enabled.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BluetoothSocket socket = dialedSocket(service);

        OutputStream peer = shadowOf(socket).getInputStreamFeeder();
        DataInputStream acks = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        // The sender paths /sdcard/a.txt and /sdcard/b.txt lose their folders, and the files land
        // under SmartBeam by name. Reading the ack before writing the next frame keeps the files
        // in step with the receiver.
        for (String name : new String[] {"a.txt", "b.txt"}) {
            peer.write(frame("/sdcard/" + name, 5, "hello"));
            assertEquals(1, acks.read());
        }

        // With both files in, the progress screen starts SmartBeamTransferResultActivity.
        await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null, 5000);
        assertEquals(SmartBeamTransferResultActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("hello", new String(Files.readAllBytes(new File(external(), "SmartBeam/a(1).txt").toPath())));
        assertEquals("hello", new String(Files.readAllBytes(new File(external(), "SmartBeam/b.txt").toPath())));
        // Two received files give two result rows; the cancel test below, with one file kept,
        // expects one.
        Cursor rows = app().getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }

    /** The sender beams and this phone's progress screen starts the Bluetooth service. */
    private SmartBeamTransferServiceBT beamed(String count) {
        // The controller is prepared before the screen's setup asks for the service, and start
        // returns the instance the tests then watch.
        ServiceController<SmartBeamTransferServiceBT> controller = bindable(SmartBeamTransferServiceBT.class);
        // count goes into the NDEF intent as the beamed file count; tests sending a single file
        // pass null.
        screen = Robolectric.buildActivity(SmartBeamProgressActivity.class, ndefIntent(0, "00:11:22:33:44:55", count)).setup();
        return start(controller);
    }

    /** Bluetooth on; the sender beams the file count, connects and sends the framed files. */
    private SmartBeamTransferServiceBT send(String count, byte[]... files) throws Exception {
        // Bluetooth is already on here, so no STATE_ON broadcast is sent before the service dials.
        BluetoothAdapter.getDefaultAdapter().enable();
        SmartBeamTransferServiceBT service = beamed(count);
        closeWhenFinished(screen);
        BluetoothSocket socket = dialedSocket(service);
        for (int i = 0; i < files.length; i++) {
            // The sender waits for each file's acknowledgement before the next.
            if (i > 0) {
                assertEquals(1, shadowOf(socket).getOutputStreamSink().read());
            }
            shadowOf(socket).getInputStreamFeeder().write(files[i]);
        }
        // Returns once the service has stopped itself, within 8 s, so callers check results after
        // the whole transfer.
        await(() -> shadowOf(service).isStoppedBySelf(), 8000);
        return service;
    }

    @Test
    public void opensNoEarlierFileWhenTheScanGivesNoUri() throws Exception {
        // A file from an earlier transfer is remembered as received_file_uri. The new file's scan
        // then yields no URI, and the screen must not fall back to opening the old file.
        SmartBeamUtil.putStringPref(app(), "received_file_uri", MediaHost.scan(newFile("old.jpg", "old")).toString());
        MediaHost.indexesNothing = true;
        freeBlocks(external(), 10000);
        send(null, frame("new.jpg", 3, "new"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.file_not_found)));
    }

    @Test
    public void savesOnTheSecondStorageWhenTheFirstIsFull() throws Exception {
        // SECONDARY_STORAGE names the second storage. With only 10 free blocks on the first,
        // small.txt goes to SmartBeam on the second.
        File second = new File(System.getenv("SECONDARY_STORAGE"));
        freeBlocks(external(), 10);
        freeBlocks(second, 10000);
        send(null, frame("small.txt", 5, "small"));
        assertEquals("small", new String(Files.readAllBytes(new File(second, "SmartBeam/small.txt").toPath())));
    }

    @Test
    public void cancelsWhenNeitherStorageHasRoomAndKeepsTheFilesReceived() throws Exception {
        File second = new File(System.getenv("SECONDARY_STORAGE"));
        freeBlocks(external(), 10);
        // 1500 bytes fit above the second storage's 5 MiB reserve; 100000 bytes would not.
        freeBlocks(second, 1300);
        // new String(new char[1500]).replace('\0', 't') gives 1500 t characters. The concert frame
        // declares 100000 bytes but carries none, so the refusal rests on the declared length.
        send("2", frame("ticket.pdf", 1500, new String(new char[1500]).replace('\0', 't')),
                frame("concert.mp4", 100000, ""));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.not_enough_internal_memory)));
        assertTrue(ShadowToast.showedToast("1 files received\n1 files not received\n" + app().getString(R.string.check_progress)));
        assertEquals("1 successful , 1 failed", notification(301).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(screen.get().isFinishing());
        Cursor rows = app().getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        // ticket.pdf keeps its full 1500 bytes on the second storage; cancelling the second file
        // does not remove the first.
        assertEquals(1500, new File(second, "SmartBeam/ticket.pdf").length());
    }

    @Test
    public void failsWithoutABluetoothAdapter() throws Exception {
        // With Bluetooth unsupported the service stops itself, toasts connection_failed and the
        // screen finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SmartBeamTransferServiceBT service = beamed(null);
        await(() -> shadowOf(service).isStoppedBySelf(), 5000);
        assertTrue(ShadowToast.showedToast(app().getString(R.string.connection_failed)));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void failsAtOnceWhenBluetoothGoesOffBeforeItDials() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        SmartBeamTransferServiceBT service = beamed(null);
        await(adapter::isEnabled, 5000);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The user turns Bluetooth off again before the service has its news.
        adapter.disable();
        // The 5 s wait is well under the 15 s connection timer, so the stop must come from the
        // adapter being off, not from the timeout.
        await(() -> shadowOf(service).isStoppedBySelf(), 5000);
        assertTrue(ShadowToast.showedToast(app().getString(R.string.connection_failed)));
    }

    @Test
    public void timesOutWhenBluetoothNeverComesOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        SmartBeamTransferServiceBT service = beamed(null);
        await(adapter::isEnabled, 5000);
        // No STATE_ON broadcast comes; the connection timer ends the service after 15 s.
        await(() -> shadowOf(service).isStoppedBySelf(), 20000);
        assertTrue(ShadowToast.showedToast(app().getString(R.string.connection_failed)));
        assertTrue(screen.get().isFinishing());
        // The service turned Bluetooth on, so it turns it off again.
        assertFalse(adapter.isEnabled());
    }
}
