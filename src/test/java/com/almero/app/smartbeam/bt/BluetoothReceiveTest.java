package com.almero.app.smartbeam.bt;

import static com.almero.app.smartbeam.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;

import com.almero.app.smartbeam.MediaHost;
import com.almero.app.smartbeam.SmartBeamProgressActivity;
import com.almero.app.smartbeam.SmartBeamResultProvider;
import com.almero.app.smartbeam.SmartBeamTransferResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Scanner.class)
public class BluetoothReceiveTest {

    @Test
    public void receivesTwoFilesFromTheSender() throws Exception {
        Robolectric.setupContentProvider(MediaHost.class, "media");
        freeBlocks(external(), 10000);
        new File(external(), "SmartBeam").mkdirs();
        new File(external(), "SmartBeam/a.txt").createNewFile();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();

        ServiceController<SmartBeamTransferServiceBT> controller = bindable(SmartBeamTransferServiceBT.class);
        ActivityController<SmartBeamProgressActivity> screen = Robolectric
                .buildActivity(SmartBeamProgressActivity.class, ndefIntent(0, "00:11:22:33:44:55", "2")).setup();
        SmartBeamTransferServiceBT service = start(controller);

        // The adapter comes on after the service asked for it.
        await(adapter::isEnabled, 5000);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BluetoothSocket socket = dialedSocket(service);

        DataOutputStream peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        DataInputStream acks = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        for (String name : new String[] {"a.txt", "b.txt"}) {
            peer.writeUTF("/sdcard/" + name);
            peer.writeBoolean(false);
            peer.writeLong(5);
            peer.write("hello".getBytes());
            peer.flush();
            assertEquals(1, acks.read());
        }

        await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null, 5000);
        assertEquals(SmartBeamTransferResultActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("hello", new String(Files.readAllBytes(new File(external(), "SmartBeam/a(1).txt").toPath())));
        assertEquals("hello", new String(Files.readAllBytes(new File(external(), "SmartBeam/b.txt").toPath())));
        Cursor rows = app().getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }
}
