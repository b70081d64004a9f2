/*
 * Handles the result of discoverPeers: success sets discoverySucceeded, which onPeersAvailable
 * needs before matching peers, and failure cancels any pending connect so that
 * CancelConnectListener restarts discovery.
 */
package com.almero.app.smartbeam.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.almero.app.smartbeam.LogUtil;

class DiscoverPeersListener implements WifiP2pManager.ActionListener {
	final SmartBeamTransferServiceWFD service;
	DiscoverPeersListener(final SmartBeamTransferServiceWFD inService) {
		service = inService;
	}

	@Override
	public void onFailure(int reasonCode) {
		service.p2pManager.cancelConnect(service.p2pChannel, new CancelConnectListener(this));
	}

	@Override
	public void onSuccess() {
		LogUtil.logDebug("SmartBeamFlow", "discovery Success");
		service.discoverySucceeded = true;
	}
}
