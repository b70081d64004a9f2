package com.almero.app.smartbeam.wfd;

import android.os.Binder;

/**
 * Class for binding with service
 */
public class WfdBinder extends Binder {
	/**
	 * Binding with service
	 */
	final SmartBeamTransferServiceWFD service; 
	/**
	 * Lets bound clients reach the running Wi-Fi Direct service directly.
	 */
	public WfdBinder( SmartBeamTransferServiceWFD _service ){
		service = _service;
	}

	public SmartBeamTransferServiceWFD getService() { 
		return service;
	}
}
