/*
 * Waits a set number of milliseconds and then posts a timeout to the service's main handler, as
 * message what -1 with a text. An interrupt during the wait cancels the report, so the owner stops
 * the timer by interrupting this thread.
 */
package com.almero.app.smartbeam;

import android.os.Message;

public class ConnectionTimeoutThread extends Thread {
    final SmartBeamTransferService flow;
    private long timeoutMillis;
	private boolean isAlive;

	public ConnectionTimeoutThread(SmartBeamTransferService flow, long time) {
		this.flow = flow;
        timeoutMillis = time;
        isAlive = true;			
    }

	@Override
	public void run() {
    	try {
			Thread.sleep(timeoutMillis);
		} catch (InterruptedException e) {
			// Clearing the flag here is what suppresses the timeout message below.
			isAlive = false;
			e.printStackTrace();
		}
    	
    	if (isAlive) {
    		String message = "Connection Time is Out";
            Message msgtoMainHandler = flow.mainHandler.obtainMessage(-1, message);
            flow.mainHandler.sendMessage(msgtoMainHandler);
        
            Thread.currentThread().interrupt();
		}  
	}
}
