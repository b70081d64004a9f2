/*
 * Drives SmartBeamTransferServiceWFD through a faked Wi-Fi Direct session on both ends of a
 * transfer, using loopback TCP on port 8988 as the link. On the receiving side an NDEF intent
 * opens the progress screen, which starts the service. link then sends the P2P broadcasts one at a
 * time, waiting on the service's own fields between them, until the service writes 13 to
 * Pref_State. As group owner the receiver listens on 8988 and the test dials it; as client the
 * sender dials a ServerSocket that the test holds on 8988.
 */
package com.almero.app.smartbeam.wfd;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.almero.app.smartbeam.MediaHost;
import com.almero.app.smartbeam.R;
import com.almero.app.smartbeam.SmartBeamProgressActivity;
import com.almero.app.smartbeam.SmartBeamResultProvider;
import com.almero.app.smartbeam.SmartBeamUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {P2pHost.class, MediaHost.Scanner.class})
public class WifiDirectTest {

    private static final String PEER = "aa:bb:cc:dd:ee:ff";

    private SmartBeamTransferServiceWFD service;
    private ActivityController<SmartBeamProgressActivity> screen;

    /** P2P comes on, discovery finds the peer, and the group forms with this phone in the given role. */
    private void link(boolean groupOwner) throws Exception {
        // Each await holds the next broadcast back until the service has reached the step that
        // handles it.
        await(() -> service.receiverRegistered, 5000);
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));
        await(() -> service.discoverySucceeded, 5000);
        // The peer is set only after discovery succeeded, so P2pHost.requestPeers answers the
        // following peers-changed broadcast with it.
        P2pHost.peer = new WifiP2pDevice();
        P2pHost.peer.deviceAddress = PEER;
        P2pHost.peer.status = WifiP2pDevice.AVAILABLE;
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        await(() -> service.peerListReceived != null, 5000);
        // Connection info goes on the shadow before the CONNECTED broadcast. When the service
        // asks, it learns its group-owner role and gets loopback as the owner's address.
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = groupOwner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf(service.p2pManager).setConnectionInfo(service.p2pChannel, info);
        connection(NetworkInfo.DetailedState.CONNECTED);
        await(() -> SmartBeamUtil.getIntPref(app(), "Pref_State") == 13, 5000);
    }

    private static void connection(NetworkInfo.DetailedState state) {
        // The network info is available and counts as connected only when the state is CONNECTED,
        // so a DISCONNECTED broadcast reports a lost link.
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state, 13, 0, true,
                        state == NetworkInfo.DetailedState.CONNECTED)));
    }

    /** The receiving phone: NDEF with share method 1 opens the progress screen, which starts the service. */
    private void receiver(String count) throws Exception {
        // This class has no @Before, so the media provider is registered here for the receiving
        // tests.
        Robolectric.setupContentProvider(MediaHost.class, "media");
        ServiceController<SmartBeamTransferServiceWFD> controller = bindable(SmartBeamTransferServiceWFD.class);
        screen = Robolectric.buildActivity(SmartBeamProgressActivity.class, ndefIntent(1, PEER, count)).setup();
        closeWhenFinished(screen);
        service = start(controller);
    }

    /** As group owner the receiver listens on 8988; the peer connects. */
    private Socket dialReceiver() throws Exception {
        link(true);
        // The listener may open after link returns, so a refused connection is retried every 50 ms
        // for up to 5 s and then rethrown.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 8988);
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void receivesAFileAsGroupOwnerAndOpensIt() throws Exception {
        WifiManager wifi = app().getSystemService(WifiManager.class);
        // Wi-Fi starts off so the test covers the service turning it on.
        wifi.setWifiEnabled(false);
        freeBlocks(external(), 10000);
        receiver(null);
        await(wifi::isWifiEnabled, 5000);

        try (Socket socket = dialReceiver()) {
            // The sender's path /sdcard/DCIM/photo.jpg is saved by name as SmartBeam/photo.jpg,
            // and the receiver answers the file with 1.
            socket.getOutputStream().write(frame("/sdcard/DCIM/photo.jpg", 5, "image"));
            assertEquals(1, socket.getInputStream().read());
        }

        await(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
        File saved = new File(external(), "SmartBeam/photo.jpg");
        assertEquals("image", new String(Files.readAllBytes(saved.toPath())));
        // The receiver opens the saved photo with ACTION_VIEW on its media-store content URI and
        // the image/jpeg type, not on a file path.
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        assertEquals("content://media/external/images/media/1", viewer.getDataString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(screen.get().isFinishing());
    }

    /** As client the sender connects to the group owner, which takes each file with the caption after it. */
    private void sendAsClient(String caption, String... files) throws Exception {
        ServiceController<SmartBeamTransferServiceWFD> controller = bindable(SmartBeamTransferServiceWFD.class);
        senderIntent(SmartBeamTransferServiceWFD.class, caption, files);
        service = start(controller);

        // The owner socket is bound before link so the service's dial finds it listening. The 10 s
        // timeout makes accept fail rather than hang if no dial comes.
        try (ServerSocket owner = new ServerSocket(8988, 1, InetAddress.getLoopbackAddress())) {
            owner.setSoTimeout(10000);
            link(false);
            try (Socket socket = owner.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Each file arrives with its caption flag set and is answered with 1. The caption
                // follows it and is answered with 2; the callers' caption text is words.
                for (String file : files) {
                    assertEquals(file, in.readUTF());
                    assertTrue(in.readBoolean());
                    byte[] data = new byte[(int) in.readLong()];
                    in.readFully(data);
                    assertArrayEquals(Files.readAllBytes(new File(file).toPath()), data);
                    socket.getOutputStream().write(1);
                    assertEquals(caption, in.readUTF());
                    data = new byte[(int) in.readLong()];
                    in.readFully(data);
                    assertEquals("words", new String(data));
                    socket.getOutputStream().write(2);
                }
                // The socket stays open until the service has stopped itself.
                await(() -> shadowOf(service).isStoppedBySelf(), 5000);
            }
        }
        // The summary counts files, not captions: two movies give 2 successful.
        assertEquals(files.length + " successful , 0 failed", notification(303).extras.getCharSequence(
                android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void sendsAFileWithCaptionAsClient() throws Exception {
        sendAsClient(newFile("movie.smi", "words"), newFile("movie.mp4", "frames"));
    }

    @Test
    public void sendsTwoFilesEachWithTheCaption() throws Exception {
        sendAsClient(newFile("first.smi", "words"), newFile("first.mp4", "frames"), newFile("second.mp4", "more"));
    }

    @Test
    public void endsTheListenerWhenThePortIsTakenAndStillCancels() throws Exception {
        // The test holds port 8988 so the receiver's listener cannot bind there. The socket stays
        // bound until the end of the test through try-with-resources.
        try (ServerSocket taken = new ServerSocket(8988)) {
            receiver(null);
            link(true);
            listenerEndsAndCancelStops(service);
        }
    }

    @Test
    public void savesOnTheSecondStorageAndCancelsWhenItTooIsFull() throws Exception {
        File second = new File(System.getenv("SECONDARY_STORAGE"));
        freeBlocks(external(), 10);
        // 4 bytes fit above the second storage's 5 MiB reserve; 100000 bytes would not.
        freeBlocks(second, 1300);
        // The receiver is told two files are coming.
        receiver("2");
        try (Socket socket = dialReceiver()) {
            socket.getOutputStream().write(frame("notes.txt", 4, "memo"));
            assertEquals(1, socket.getInputStream().read());
            // voucher.pdf declares 100000 bytes and sends none, so the refusal comes from the
            // declared size. The socket is held open until the service stops.
            socket.getOutputStream().write(frame("voucher.pdf", 100000, ""));
            await(() -> shadowOf(service).isStoppedBySelf(), 5000);
        }
        // notes.txt going to the second storage is announced with save_to_sdcard before the second
        // file is refused.
        assertTrue(ShadowToast.showedToast(app().getString(R.string.save_to_sdcard)));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.not_enough_internal_memory)));
        assertTrue(ShadowToast.showedToast("1 files received\n1 files not received\n" + app().getString(R.string.check_progress)));
        Cursor rows = app().getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertEquals("memo", new String(Files.readAllBytes(new File(second, "SmartBeam/notes.txt").toPath())));
    }

    @Test
    public void endsWhenTheLinkIsLostMidTransfer() throws Exception {
        freeBlocks(external(), 10000);
        receiver(null);
        try (Socket socket = dialReceiver()) {
            // The frame declares 10 bytes but carries 2, so the service is still inside the file
            // when the link drops.
            socket.getOutputStream().write(frame("song.mp3", 10, "so"));
            File partial = new File(external(), "SmartBeam/song.mp3");
            // The screen shows the transfer once the service has handled the new file's start.
            await(() -> SmartBeamUtil.getIntPref(app(), "Pref_State") == 5, 5000);
            assertTrue(partial.exists());

            // After DISCONNECTED the service stops and removes the partial song.mp3; the screen
            // then finishes after a connection_failed toast.
            connection(NetworkInfo.DetailedState.DISCONNECTED);
            await(() -> shadowOf(service).isStoppedBySelf() && !partial.exists(), 5000);
        }
        assertTrue(ShadowToast.showedToast(app().getString(R.string.connection_failed)));
        assertTrue(screen.get().isFinishing());
    }
}
