package com.almero.app.smartbeam.bt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.almero.app.smartbeam.LogUtil;
import com.almero.app.smartbeam.SmartBeamTransferService;
import com.almero.app.smartbeam.SmartBeamUtil;

public class SmartBeamTransferServiceBT extends SmartBeamTransferService {
	
	private final IBinder binder = new BtBinder(this);
	private BluetoothAdapter adapter;
	private String address;
	private BroadcastReceiver receiver;

	@Override
	protected void prepareTransfer() {
		LogUtil.logDebug("SmartBeamTransferBT", "Get Bluetooth Adapter");
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, -1 is posted to mainHandler and nothing else is started.
		if (adapter != null) {
			// The state receiver is registered before enable() is called, so the later state
			// change can reach it.
			IntentFilter filter = new IntentFilter();
			receiver = new BluetoothStateReceiver(this);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // Register
																		// the
																		// BroadcastReceiver
			registerReceiver(receiver, filter);
			int state = adapter.getState();
			LogUtil.logDebug("SmartBeamTransferBT", "state : " + state);
			// TURNING_ON counts as on. Pref_bluetooth is 1 when Bluetooth was already on and 0
			// when this service turns it on. resetState disables Bluetooth again only for 0.
			if (state != BluetoothAdapter.STATE_OFF
					&& state != BluetoothAdapter.STATE_TURNING_OFF) {
				LogUtil.logDebug("SmartBeamTransferBT", "Turned On Bluetooth");
				SmartBeamUtil.putIntPref(context, "Pref_bluetooth", 1);
				onBluetoothOn();
			} else {
				LogUtil.logDebug("SmartBeamTransferBT", "turn On Bluetooth");
				SmartBeamUtil.putIntPref(context, "Pref_bluetooth", 0);
				adapter.enable();
			}
		} else {
			mainHandler.obtainMessage(-1, "Bluetooth Adapter is null")
					.sendToTarget();
		}
	}
	
	@Override
	public void exit(String exitCode) {
		// hasExited makes the exit path run once; the first call sets it and later calls do
		// nothing.
		if (!hasExited) {
			hasExited = true;
			LogUtil.logError("SmartBeamTransferServiceBT", "ExitCode :  " + exitCode);

			if (SmartBeamUtil.getIntPref(getApplicationContext(),
					"Is_Separated") == 1) {
				SmartBeamUtil.putIntPref(getApplicationContext(),
						"Is_Separated", 0);
			}

			setConnectionTimer(false);

			// The state receiver is still registered when Bluetooth never came on.
			if (receiver != null)
				unregisterReceiver(receiver);
			receiver = null;

			transferController.resetState();
			stopSelf(startId);
		}
	}

	/**
	 * Runs once the adapter is on. It unregisters the receiver, so prepareTransfer must have
	 * registered it first, because unregistering an unregistered receiver throws.
	 */
	public void onBluetoothOn() {
		LogUtil.logError("SmartBeamTransferBT", "stateOn()");
		address = adapter.getAddress();
		LogUtil.logDebug("SmartBeamTransferBT", "This device's Bluetooth Address is " + address);
		transferController.setState(1);
		// getState returns the state just set, 1. arg1 is 20 for a sender and
		// 21 for a receiver.
		if (isSender)
			mainHandler.obtainMessage(transferController.getState(), 20, -1)
					.sendToTarget();
		else
			mainHandler.obtainMessage(transferController.getState(), 21, -1)
					.sendToTarget();

		unregisterReceiver(receiver);
		receiver = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.logDebug("SmartBeamTransferServiceBT", "onBind()");
		return binder;
	}

	@Override
	public void onCreate() {
		LogUtil.logDebug("SmartBeamTransferServiceBT", "onCreate()");
		super.onCreate();
		context = this.getApplicationContext();
		transferController = new BluetoothTransferManager(mainHandler, context);
		// 15000 ms, which is 15 s.
		connectionTimeout = 15000L; // unit is millisecond
	}
}
