/*
 * Timer task that runs the service's initial setup and then interrupts separateThread if that
 * thread is still running.
 */
package com.almero.app.smartbeam;

import java.util.TimerTask;

class FlowTask extends TimerTask {
	final SmartBeamTransferService flow;
	
    FlowTask(SmartBeamTransferService flow) {
		this.flow = flow;
	}

	@Override
	public void run() {
        
		LogUtil.logDebug("SmartBeamFlow", "mTask run()");
		
		flow.startInitialSetup();
		
		if (flow.separateThread != null) {
			if (flow.separateThread.isAlive()) {
				LogUtil.logDebug("SmartBeamFlow", "separateThread.isAlive()");
				flow.separateThread.interrupt();
			}
		}
    }
}
