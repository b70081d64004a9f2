/*
 * Receives the notification's cancel broadcast and passes it to the service's cancelFileTransfer,
 * which stops the separation wait and ends the service.
 */
package com.almero.app.smartbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CancelNotificationReceiver extends BroadcastReceiver {

	final SmartBeamTransferService service;

	CancelNotificationReceiver(SmartBeamTransferService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.logInfo("SmartBeamTransferServiceWD",
				"Cancel from notification");
		service.cancelFileTransfer();

	}

}
