/*
 * Plays the receiving phone against SmartBeamTransferServiceBT in sending mode. The service is
 * started with the files and an optional caption, and its progress screen is opened from
 * notification 300's content intent. A peer device is then connected to the server socket the
 * service listens on. The peer reads a file as a UTF name, a boolean caption flag, a long length
 * and the bytes, and answers 1. A caption follows as name, length and bytes and is answered with
 * 2. Tests check notification 303's summary and the SmartBeamCompleteActivity the screen starts.
 */
package com.almero.app.smartbeam.bt;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.almero.app.smartbeam.R;
import com.almero.app.smartbeam.SmartBeamCompleteActivity;
import com.almero.app.smartbeam.SmartBeamProgressActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSendTest {

    /**
     * The fields below are set by connect and read by receive, receiveCaption and the tests.
     */
    private SmartBeamTransferServiceBT service;
    private ActivityController<SmartBeamProgressActivity> screen;
    private DataInputStream peerIn;
    private OutputStream peerOut;

    @Before
    public void adapterOff() {
        // Bluetooth starts off so connect covers the service turning it on; the listener test
        // turns it on itself.
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    /** Starts the sending service, opens its progress screen from the notification, and connects the peer. */
    private void connect(String caption, String... files) throws Exception {
        ServiceController<SmartBeamTransferServiceBT> controller = bindable(SmartBeamTransferServiceBT.class);
        senderIntent(SmartBeamTransferServiceBT.class, caption, files);
        service = start(controller);
        // The screen is opened as a user would open it, through the content intent of notification
        // 300.
        screen = Robolectric.buildActivity(SmartBeamProgressActivity.class, tap(notification(300).contentIntent)).setup();
        await(BluetoothAdapter.getDefaultAdapter()::isEnabled, 5000);
        // The test sends STATE_ON itself after the adapter reports enabled.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The listening socket is reached by reflection: transferController, then its acceptThread
        // once that field is set, then the thread's serverSocket.
        Object manager = field(service, "transferController");
        await(() -> field(manager, "acceptThread") != null, 5000);
        BluetoothServerSocket server = field(field(manager, "acceptThread"), "serverSocket");
        // deviceConnected makes the shadow server accept a socket from the given address. Its
        // output sink holds what the service writes, and its input feeder is what the service
        // reads.
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        peerIn = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        peerOut = shadowOf(socket).getInputStreamFeeder();
    }

    private String receive(boolean caption) throws Exception {
        String name = peerIn.readUTF();
        assertEquals(caption, peerIn.readBoolean());
        // The length is a long on the wire and is cast to int, which suffices for these small test
        // files.
        byte[] data = new byte[(int) peerIn.readLong()];
        peerIn.readFully(data);
        // Writing 1 acknowledges the file; the next file or caption follows only after it.
        peerOut.write(1);
        peerOut.flush();
        return name + "=" + new String(data);
    }

    private String receiveCaption() throws Exception {
        String name = peerIn.readUTF();
        // A caption carries no flag byte, and its acknowledgement is 2 rather than 1.
        byte[] data = new byte[(int) peerIn.readLong()];
        peerIn.readFully(data);
        peerOut.write(2);
        peerOut.flush();
        return name + "=" + new String(data);
    }

    /** The host's Bluetooth when another service holds the record: listening fails. */
    @Implements(BluetoothAdapter.class)
    public static class RecordInUse extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            return RecordInUse.<RuntimeException>fail(new IOException("record in use"));
        }

        /** Throws the IOException that the framework's method declares and the shadow's does not. */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> BluetoothServerSocket fail(Exception e) throws E {
            // The cast to E does nothing at runtime, so the IOException itself is thrown. At the
            // call site E is RuntimeException, so no throws clause is needed.
            throw (E) e;
        }
    }

    @Test
    public void sendsTwoFiles() throws Exception {
        String a = newFile("a.bin", "12345");
        String b = newFile("b.bin", "678");
        connect(null, a, b);
        // While waiting for the peer, the notification reads app_name : connecting.
        assertEquals(app().getString(R.string.app_name) + " : " + app().getString(R.string.connecting),
                notification(300).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Names arrive as the full paths the files were given with, and neither file is flagged as
        // having a caption.
        assertEquals(a + "=12345", receive(false));
        assertEquals(b + "=678", receive(false));

        await(() -> shadowOf(service).isStoppedBySelf(), 5000);
        Notification done = notification(303);
        // The summary reads 2 successful , 0 failed, and the complete screen gets the same total
        // as totalNum.
        assertEquals("2 successful , 0 failed", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent complete = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SmartBeamCompleteActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals(2, complete.getIntExtra("totalNum", 0));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void sendsOneFileWithItsCaption() throws Exception {
        String movie = newFile("movie.mp4", "frames");
        String caption = newFile("movie.smi", "words");
        connect(caption, movie);

        // With a caption, the movie is flagged true and the caption follows it. The complete
        // screen is given the movie's path, not the caption's.
        assertEquals(movie + "=frames", receive(true));
        assertEquals(caption + "=words", receiveCaption());

        await(() -> shadowOf(service).isStoppedBySelf(), 5000);
        assertNotNull(notification(303));
        Intent complete = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(movie, complete.getStringExtra("filename"));
    }

    @Test
    public void sendsTwoFilesEachWithTheCaption() throws Exception {
        String first = newFile("first.mp4", "frames");
        String second = newFile("second.mp4", "more");
        String caption = newFile("first.smi", "words");
        connect(caption, first, second);

        // The caption is sent again after the second movie, but the summary counts the two movies
        // alone.
        assertEquals(first + "=frames", receive(true));
        assertEquals(caption + "=words", receiveCaption());
        assertEquals(second + "=more", receive(true));
        assertEquals(caption + "=words", receiveCaption());

        await(() -> shadowOf(service).isStoppedBySelf(), 5000);
        assertEquals("2 successful , 0 failed", notification(303).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    @Config(shadows = RecordInUse.class)
    public void endsTheListenerThatCouldNotOpenAndStillCancels() throws Exception {
        // Bluetooth is on first, so the failing listen happens without a state broadcast.
        BluetoothAdapter.getDefaultAdapter().enable();
        ServiceController<SmartBeamTransferServiceBT> controller = bindable(SmartBeamTransferServiceBT.class);
        senderIntent(SmartBeamTransferServiceBT.class, null, newFile("a.bin", "1"));
        service = start(controller);
        listenerEndsAndCancelStops(service);
    }
}
