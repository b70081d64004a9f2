/*
 * Receives the result of the connect call made by connectToPeer and only logs it, appending the
 * raw failure reason code to the log.
 */
package com.almero.app.smartbeam.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.almero.app.smartbeam.LogUtil;

	class ConnectListener implements WifiP2pManager.ActionListener {
		final SmartBeamTransferServiceWFD service;
		ConnectListener(final SmartBeamTransferServiceWFD inService) {
			service = inService;
		}

		@Override
		public void onFailure(int reason) {
			LogUtil.logDebug("SmartBeamFlow", "Connect Fail" + reason);
		}

		@Override
		public void onSuccess() {
			LogUtil.logDebug("SmartBeamFlow", "Connect Success");
		}
	}
