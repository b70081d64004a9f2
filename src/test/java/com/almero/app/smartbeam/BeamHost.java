package com.almero.app.smartbeam;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NfcAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Android Beam of the handset, which the SDK here no longer has: its on/off state and the URIs offered. */
@Implements(NfcAdapter.class)
public class BeamHost extends ShadowNfcAdapter {

    static boolean beamOn;
    static Uri[] offered;

    @Implementation
    protected boolean isNdefPushEnabled() {
        return beamOn;
    }

    @Implementation
    protected boolean enableNdefPush() {
        beamOn = true;
        return true;
    }

    @Implementation
    protected boolean disableNdefPush() {
        beamOn = false;
        return true;
    }

    @Implementation
    protected void setBeamPushUris(Uri[] uris, Activity activity) {
        offered = uris;
    }
}
