package com.almero.app.smartbeam.bt;

import android.os.Binder;

/**
 * Class for binding with service
 */
public class BtBinder extends Binder {
	/**
	 * Binding with service
	 */
	final SmartBeamTransferServiceBT service; 
	/**
	 * Gives bound clients direct access to the running service instance.
	 */
	public BtBinder( SmartBeamTransferServiceBT _service ){
		service = _service;
	}

	public SmartBeamTransferServiceBT getService() { 
		return service;
	}
}
