package com.almero.app.smartbeam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the host (Android, the radios, the other phone) does in the tests. */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The NDEF message the sending phone beams: record 0 id = share method, payload = address. */
    public static Intent ndefIntent(int method, String address, String count) {
        NdefRecord first = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/x-smartbeam".getBytes(),
                new byte[] {(byte) method}, address.getBytes());
        NdefMessage message = count == null ? new NdefMessage(first)
                : new NdefMessage(first, NdefRecord.createMime("text/plain", count.getBytes()));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("image/jpeg")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
    }

    /** Creates the service as Android does on bindService(BIND_AUTO_CREATE), and answers binds with it. */
    public static <S extends Service> ServiceController<S> bindable(Class<S> type) {
        ServiceController<S> controller = Robolectric.buildService(type).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
                controller.get().onBind(new Intent()));
        return controller;
    }

    /** Starts the service with the intent that the app itself passed to startService. */
    public static <S extends Service> S start(ServiceController<S> controller) {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("the app started no service");
        }
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    /** Whether the app started a transfer service (binding records an intent too, with no action). */
    public static boolean transferStarted() {
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getAction() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Android pauses and destroys a screen once it has finished, before the service's later
     * broadcasts reach it; Robolectric leaves that to the test, so the host does it here.
     */
    public static void closeWhenFinished(org.robolectric.android.controller.ActivityController<?> screen) {
        app().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            }
        }, new android.content.IntentFilter("Service_Broadcast"));
    }

    /** Runs the main looper until the condition holds, the worker threads going on meanwhile. */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The transfer's listener could not open and has ended; the notification's Cancel still stops the service. */
    public static void listenerEndsAndCancelStops(Service service) throws InterruptedException {
        Object manager = field(service, "transferController");
        await(() -> field(manager, "acceptThread") != null, 5000);
        Thread listener = field(manager, "acceptThread");
        listener.join(2000);
        if (listener.isAlive()) {
            throw new AssertionError("the listener still runs");
        }
        app().sendBroadcast(new Intent("CANCEL_SMARTBEAM_NOTIFICATION"));
        await(() -> shadowOf(service).isStoppedBySelf(), 5000);
    }

    /** Starts a service as the sending phone's system does, with the extras the services read. */
    public static Intent senderIntent(Class<?> service, String caption, String... files) {
        Intent intent = new Intent(service.getName()).setPackage(app().getPackageName()).putExtra("issender", true);
        if (files.length == 1) {
            intent.putExtra("filename", files[0]);
        } else {
            intent.putStringArrayListExtra("filename_multi", new java.util.ArrayList<>(java.util.Arrays.asList(files)));
        }
        if (caption != null) {
            intent.putExtra("caption_filename", caption);
        }
        app().startService(intent);
        return intent;
    }

    public static String newFile(String name, String content) throws java.io.IOException {
        File file = new File(app().getFilesDir(), name);
        java.nio.file.Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    public static android.app.Notification notification(int id) {
        android.app.NotificationManager manager = app().getSystemService(android.app.NotificationManager.class);
        return shadowOf(manager).getNotification(id);
    }

    /** What a tap on the notification sends. */
    public static Intent tap(android.app.PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    /** The receiving service's Bluetooth socket to the sender, once it dials. */
    public static android.bluetooth.BluetoothSocket dialedSocket(Service service) throws InterruptedException {
        Object manager = field(service, "transferController");
        await(() -> field(manager, "connectThread") != null, 5000);
        return field(field(manager, "connectThread"), "socket");
    }

    /**
     * The other phone's end of a Bluetooth link. It writes from a thread of its own; when the link
     * closes that thread ends, and the app's pending read fails as on a closed socket.
     */
    public static final class LinkEnd {
        private final java.util.concurrent.BlockingQueue<byte[]> queue = new java.util.concurrent.LinkedBlockingQueue<>();

        public LinkEnd(android.bluetooth.BluetoothSocket socket) {
            java.io.OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            new Thread(() -> {
                try {
                    for (byte[] bytes = queue.take(); bytes.length > 0; bytes = queue.take()) {
                        feeder.write(bytes);
                        feeder.flush();
                    }
                } catch (Exception e) {
                    // the link is gone
                }
            }).start();
        }

        public void write(byte[] bytes) {
            queue.add(bytes);
        }

        public void close() {
            queue.add(new byte[0]);
        }
    }

    /** A file as the sending phone frames it: UTF name, no caption, length, then the bytes sent so far. */
    public static byte[] frame(String name, long length, String content) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeBoolean(false);
        out.writeLong(length);
        out.write(content.getBytes());
        return bytes.toByteArray();
    }

    /** Free space of a storage, in 4 KiB blocks. */
    public static void freeBlocks(File storage, int blocks) {
        storage.mkdirs();
        ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
    }

    public static File external() {
        return Environment.getExternalStorageDirectory();
    }

    /** Reads a field that the app keeps to itself, as the other end of a link needs it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
