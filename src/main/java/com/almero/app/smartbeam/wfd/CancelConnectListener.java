package com.almero.app.smartbeam.wfd;

import android.net.wifi.p2p.WifiP2pManager;

	class CancelConnectListener implements WifiP2pManager.ActionListener{
		final DiscoverPeersListener listener;
	    CancelConnectListener(DiscoverPeersListener dpListener) {
	    	listener = dpListener;
		}

		/**
		 * Both outcomes restart discovery through discoverPeers, which also resets Pref_State
		 * to 12.
		 */
		@Override
		public void onFailure(int reason) {
			listener.service.discoverPeers();
		}

		@Override
		public void onSuccess() {
			listener.service.discoverPeers();
		}
	}
