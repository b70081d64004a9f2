/*
 * Polls on its own thread until the peer leaves NFC P2P range, then starts the service's initial
 * setup and cancels the pending separation wait task.
 */
package com.almero.app.smartbeam;

import android.nfc.NfcAdapter;

class P2pRangeWatcher implements Runnable {

	private final NfcAdapter nfcAdapter;
	final SmartBeamTransferService service;
	
	P2pRangeWatcher(SmartBeamTransferService service, NfcAdapter nfcAdapter){
		this.service = service;
		this.nfcAdapter = nfcAdapter;
	}
	
	@Override
	public void run() {
		
		// stopSeparateThread interrupts this thread to end the loop while the peer is still in
		// range.
		while(!Thread.currentThread().isInterrupted()){
			
			if(!HandsetFramework.isP2pInRange(nfcAdapter)){
				
				LogUtil.logDebug("SmartBeamFlow", "isP2pOutRange()");
				
				service.startInitialSetup();
				
				Thread.currentThread().interrupt();
				
				if(service.separateWaitTask != null){
					
					service.separateWaitTask.cancel();
					
				}
				
				break;
				
			}
			
		}
		
	}
	
}
