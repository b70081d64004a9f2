/*
 * Runs on the main thread when media scanning of received files has finished. It stores the mime
 * type and the scanned file's uri in preferences, reports completion, and releases the scanner
 * connection. A receiving service then exits.
 */
package com.almero.app.smartbeam;

import android.os.Handler;
import android.os.Message;

class MediaScanHandler extends Handler {

		final SmartBeamTransferService service;
		
		MediaScanHandler(SmartBeamTransferService service) {
			this.service = service;
		}
		
		@Override
	    public void handleMessage(Message msg) {
	    	
	    	super.handleMessage(msg);
			SmartBeamUtil.putStringPref(service.context, "beamed_mimetype", service.mimeType);
			// A scan that gave no uri removes the last transfer's uri, so no earlier file is opened.
			SmartBeamUtil.putStringPref(service.context, "received_file_uri",
					service.receivedFileUri != null ? service.receivedFileUri.toString() : null);
			// Several received files get their completion notice in ServiceMessageHandler, so only
			// a single file shows it here.
			if (service.fileCount == 1) {
				service.notificationHelper.showTransferComplete(false, service.fileCount);
			}
			service.broadcastState("File_All_Receive_Complete", null, null, false, service.fileNumText);
			
			if (service.mediaScanner != null){
				service.mediaScanner.disconnect();
			}
			
			if (!service.isSender){
				service.exit("mMSCHandler");
			}
			
			service.updateServiceState("info='is_progress'", false);
			
	    }
		
	}
