/*
 * Asks the media scanner to scan one path once connected, then stores the resulting Uri on the
 * service and signals mediaScanHandler with message 0. Results for the tracked path always signal,
 * with a null Uri when the scan failed; results for other paths signal only when their Uri is
 * null.
 */
package com.almero.app.smartbeam;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final SmartBeamTransferService flow;
	
    private final String path;

   MediaScanClient(SmartBeamTransferService flow, String path) {
	   this.flow = flow;
       this.path = path;
   }

   @Override
   public void onMediaScannerConnected() {
       flow.mediaScanner.scanFile(path, null);
   }

   @Override
   public void onScanCompleted(String path, Uri uri) {
       if (path.equals(this.path)) {
    	   if (uri != null) {
    		   // For this MIME type a file Uri built from the scanned path is stored instead of
    		   // the scanner's returned Uri.
    		   if (flow.mimeType.equals("application/com.infraware.polarisoffice")) {
        			
        			File f = new File(this.path);
        			flow.receivedFileUri = Uri.fromFile(f);
        		} else {
        			flow.receivedFileUri = uri;
        		}
    		   flow.mediaScanHandler.sendEmptyMessage(0);
    	   } else {
    		   flow.receivedFileUri = null;
    		   flow.mediaScanHandler.sendEmptyMessage(0);
    	   }
       } else if (uri == null) {
    	   flow.receivedFileUri = null;
    	   flow.mediaScanHandler.sendEmptyMessage(0);
       }
   }
}
