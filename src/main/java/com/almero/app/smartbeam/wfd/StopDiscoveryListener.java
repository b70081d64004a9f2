/*
 * Receives the result of stopPeerDiscovery, which exit starts only while discovering is set, and
 * logs success or the failure reason under the progress-activity tag.
 */
package com.almero.app.smartbeam.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.almero.app.smartbeam.LogUtil;

	class StopDiscoveryListener implements WifiP2pManager.ActionListener{
		final SmartBeamTransferServiceWFD service;
		StopDiscoveryListener(final SmartBeamTransferServiceWFD inService) {
			service = inService;
		}

		@Override
		public void onFailure(int reason) {
			LogUtil.logDebug("SmartBeamProgressActivity", "stopPeerDiscovery Failed : " + reason);
		}

		@Override
		public void onSuccess() {
			LogUtil.logDebug("SmartBeamProgressActivity", "stopPeerDiscovery Success");
		}
	}
