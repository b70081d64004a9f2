package com.almero.app.smartbeam;

import android.nfc.NfcAdapter;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for framework calls that only the handset maker's Android had and stock Android lacks:
 * the second external storage (Environment) and the NFC peer-to-peer range (NfcAdapter).
 */
public class HandsetFramework {

    /**
     * The second storage is the directory named by the SECONDARY_STORAGE setting, as stock Android
     * of that era named it.
     */
    public static File get2ndExternalStorageDirectory() {
        String path = System.getenv("SECONDARY_STORAGE");
        return new File(path != null ? path : "");
    }

    /**
     * Mounted when the second storage's directory is there and writable.
     */
    public static String get2ndExternalStorageState() {
        File dir = get2ndExternalStorageDirectory();
        return dir.isDirectory() && dir.canWrite() ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED;
    }

    /**
     * There is no NFC link on this host, so the peer is always out of range, as when the phones
     * are pulled apart.
     */
    public static boolean isP2pInRange(NfcAdapter adapter) {
        return false;
    }
}
