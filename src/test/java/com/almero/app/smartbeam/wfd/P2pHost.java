/*
 * Shadows WifiP2pManager for the Wi-Fi Direct tests. Discovery, stopping discovery and cancelling
 * a connection report success. A peer request returns the static peer when a test has set one, or
 * an empty list. Each answer is posted to the main looper, so listeners run later on the main
 * thread rather than inside the call.
 */
package com.almero.app.smartbeam.wfd;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/** The Wi-Fi P2P calls that Robolectric leaves to the framework, answered as the framework does. */
@Implements(WifiP2pManager.class)
public class P2pHost extends ShadowWifiP2pManager {

    /** The peer that discovery finds. */
    static WifiP2pDevice peer;

    /**
     * Posting instead of calling directly means the caller gets its answer only after the
     * requesting call has returned.
     */
    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener::onSuccess);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener::onSuccess);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(listener::onSuccess);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        ArrayList<WifiP2pDevice> found = new ArrayList<>();
        if (peer != null) {
            found.add(peer);
        }
        answer(() -> listener.onPeersAvailable(new WifiP2pDeviceList(found)));
    }
}
