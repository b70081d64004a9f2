/*
 * Signals mediaScanHandler with message 0 on every completed scan, whatever the path or Uri.
 */
package com.almero.app.smartbeam;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final SmartBeamTransferService flow;
	
    ScanCompletedListener(SmartBeamTransferService flow) {
    	this.flow = flow;
    }

	@Override
	public void onScanCompleted(String path, Uri uri) {
		flow.mediaScanHandler.sendEmptyMessage(0);
	}
	
}
