/*
 * Broadcast receiver tied to one Bluetooth transfer service: it reads the adapter state from each
 * broadcast it gets and tells the service only when that state is on.
 */
package com.almero.app.smartbeam.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almero.app.smartbeam.LogUtil;

class BluetoothStateReceiver extends BroadcastReceiver {

	final SmartBeamTransferServiceBT service;

	BluetoothStateReceiver(SmartBeamTransferServiceBT service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A broadcast without the state extra reads as ERROR, so it is logged and ignored.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		LogUtil.logDebug("SmartBeamTransferBT", "Bluetooth state : " + state);
		if (state == BluetoothAdapter.STATE_ON) {
			service.onBluetoothOn();
		}

	}

}
