/*
 * Receives the result of removeGroup, which runs from exit and from the receiver's first
 * connection broadcast, and only logs success or the failure reason.
 */
package com.almero.app.smartbeam.wfd;

import android.net.wifi.p2p.WifiP2pManager;

import com.almero.app.smartbeam.LogUtil;

	class RemoveGroupListener implements WifiP2pManager.ActionListener{
		final SmartBeamTransferServiceWFD service;
		RemoveGroupListener(final SmartBeamTransferServiceWFD inService) {
			service = inService;
		}

		@Override
		public void onFailure(int reason) {	
			LogUtil.logDebug("SmartBeamFlow", "removeGroup onFailure : " + reason);
		}

		@Override
		public void onSuccess() {
			LogUtil.logDebug("SmartBeamFlow", "removeGroup Success!");
		}
		
	}
