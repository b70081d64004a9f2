/*
 * Turns numbered state messages from the transfer back end into service actions on the main
 * thread, reading and writing the service's fields directly, so file counters are shared state.
 * Most cases record the code in the Pref_State preference, toggle the is_progress flag, update the
 * notification or foreground status, store filename, filesize and filenum preferences, and
 * broadcast a Service_Broadcast property. Positive codes follow setup (1), connection (4), send or
 * receive start (8, 5), progress (9, 6), per-file steps (31, 30, 33, 32) and completion (10, 7).
 * Negative codes cover cancel, error, low storage, disconnection and an sdcard notice.
 */
package com.almero.app.smartbeam;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;

class ServiceMessageHandler extends Handler {

	final SmartBeamTransferService service;

	ServiceMessageHandler(SmartBeamTransferService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {

		// Setup announces Start_Initial_Setup and sets Is_Separated to 1. Then arg1 20 starts
		// sending the prepared files, and arg1 21 passes the remote address to the controller.
		case 1:

			// Save State
			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);

			service.broadcastState("Start_Initial_Setup", null, null, false,
					null);

			// Set State is_Separated
			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Is_Separated", 1);

			switch (msg.arg1) {

			case 20:

				LogUtil.logDebug("SmartBeamTransferServiceWD", "sendToTarget()");

				// A multi-file start arrives with fileName null and a list whose first entry is
				// not empty. That entry becomes the current file, the counter resets and fileCount
				// takes the list size, so three paths give fileCount 3.
				if (service.fileName == null && service.fileList != null
						&& ((String) service.fileList.get(0)).length() != 0) {
					service.fileName = (String) service.fileList.get(0);
					service.completedCount = 0;
					service.isMultiSelect = true;
					service.fileCount = service.fileList.size();
				}

				// A single file is wrapped in a one-entry list so that the controller gets a list
				// on this path too.
				if (service.fileList == null) {
					service.fileList = new ArrayList();
					service.fileList.add(0, service.fileName);
					service.fileCount = 1;
				}

				service.transferController.setFileName(service.fileName);
				service.transferController.setFileList(service.fileList);
				service.transferController
						.setCaptionName(service.captionFileName);
				service.transferController.startTransfer();
				service.notificationHelper.setFilename(service.transferController
						.getFileName());

				break;

			case 21:

				service.transferController
						.setRemoteAddress(service.remoteAddress);

				break;

			}

			break;

		// When connected, the counter text starts at the first file, so four files give "1/4".
		case 4:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);

			service.fileNumText = "1/" + String.valueOf(service.fileCount);
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filenum", service.fileNumText);

			switch (msg.arg1) {

			// For arg1 21 the completed count resets, and multi-select is switched on only for
			// more than one file; a single file leaves the flag as it was.
			case 21:

				service.completedCount = 0;
				if (service.fileCount > 1) {
					service.isMultiSelect = true;
				}
				break;
			}

			break;

		// Sending started: the connection timeout stops, and the notification switches to progress
		// with the controller's total size. The service stays in the foreground with id 300, the
		// id also used while connecting.
		case 8:

			service.setConnectionTimer(false);
			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", true);
			service.notificationHelper.setTotalBytes(service.transferController.getFileSize());
			service.notificationHelper.showTransferProgress(true);
			service.startForeground(300, service.notificationHelper.notification);
			SmartBeamUtil.putStringPref(service
					.getApplicationContext(), "filename",
					service.fileName);
			SmartBeamUtil.putLongPref(service
					.getApplicationContext(), "filesize",
					service.transferController.getFileSize());
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filenum", service.fileNumText);
			service.broadcastState("File_Send_Start", service.fileName,
					service.transferController.getFileSize(), false,
					service.fileNumText);
			break;

		// For send progress, msg.obj carries the byte count as a Long, which broadcastState also
		// pushes to the notification because updateProgress is true.
		case 9:
			
			service.broadcastState("File_Sending", null, msg.obj, true, null);
			break;

		// All files sent: progress ends and filesize is stored as -1, as in the other end states.
		// The result toast appears only when Pref_Activity is 0, before the service exits.
		case 10:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", false);
			service.stopForeground(true);
			service.notificationHelper.showTransferComplete(true, service.fileCount);
			SmartBeamUtil.putLongPref(service
					.getApplicationContext(), "filesize", -1);
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filenum", service.fileNumText);
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filename", service.fileName);
			service.broadcastState("File_Send_Complete", service.fileName,
					null, false, service.fileNumText);

			if (SmartBeamUtil.getIntPref(service.getApplicationContext(),
					"Pref_Activity") == 0) {
				service.showResultToast(true);
			}

			service.exit("STATE_FILE_SENDED");

			break;

		// On cancel, files that finished before it are still handed to the media scanner.
		case -2:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", false);
			service.broadcastState("File_Transfer_Cancel", null, null, false, service.fileNumText);

			if (service.completedCount > 0 && service.transferController.getFileList() != null) {
				service.scanFiles(service.transferController.getFileList());
			}

			// A cancel that comes before any notifier exists creates one with an error text chosen
			// by role, so the cancel notice can still be shown.
			if (service.notificationHelper == null) {
				String msgStr = service.isSender ? service.getResources().getString(R.string.err_message_send)
						: service.getResources().getString(R.string.err_message_receive);
				service.notificationHelper = new TransferNotifier(service.context, Long.valueOf(0L), msgStr, null);
			}

			service.stopForeground(true);
			
			// When the count equals the total, it is lowered by one, so a cancel with 3 of 3
			// counted is reported as 2 of 3.
			if (service.fileCount > 1) {
				if(service.completedCount == service.fileCount){
					service.completedCount--;
				}
				service.notificationHelper.showTransferCancelled(true, service.isSender, service.completedCount, service.fileCount);
			} else {
				service.notificationHelper.showTransferCancelled(false, service.isSender, 0, 1);
			}

			service.showResultToast(false);
			SmartBeamUtil.putLongPref(service.getApplicationContext(), "filesize", -1);

			// The service exits only when the message carries a reason object, which is appended
			// to the exit code.
			if (msg.obj != null) {
				service.exit("STATE_FILE_TRANSFER_CANCEL : "
						+ msg.obj);
			}

			break;

		// Advances to the next file of a multi-select transfer, publishing its name, size and
		// counter text.
		case 31:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", true);

			SmartBeamUtil.putLongPref(service.getApplicationContext(),
					"filesize", -1);

			// With isMultiSelect already off, only the state, progress and filesize updates above
			// take effect.
			if (service.isMultiSelect) {
				
				// With completedCount 2 and fileCount 3, the third path is picked, isMultiSelect
				// turns false because 3 < 3 fails, and the text becomes "3/3". completedCount must
				// be below the list size for get to succeed.
				if (service.fileList != null && ((String) service.fileList.get(service.completedCount)).length() != 0) {
					service.fileName = (String) service.fileList.get(service.completedCount);
					service.isMultiSelect = service.completedCount + 1 < service.fileCount;
				}

				service.transferController.setFileName(service.fileName);
				service.transferController.setFileList(service.fileList);
				service.transferController.setCaptionName(service.captionFileName);
				service.notificationHelper.setFilename(service.fileName);
				service.fileNumText = String.valueOf(service.completedCount+1) + "/" + String.valueOf(service.fileCount);
				LogUtil.logDebug("SmartBeamTransferServiceBT", "set_Multiselect_nThfile " + service.completedCount + " " + service.fileNumText);
				SmartBeamUtil.putStringPref(service.getApplicationContext(),
						"filename", service.fileName);
				SmartBeamUtil.putLongPref(service
						.getApplicationContext(), "filesize",
						service.transferController.getFileSize());
				SmartBeamUtil.putStringPref(service.getApplicationContext(),
						"filenum", service.fileNumText);
				service.broadcastState("File_Sending", service.fileName,
						service.transferController
						.getFileSize(), false,
						service.fileNumText);

			}

			break;

		// Receiving started: msg.obj must be a Long total size, and the file name is taken from
		// the controller.
		case 5:
		
			service.setConnectionTimer(false);
			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", true);
			service.notificationHelper.setTotalBytes((Long) msg.obj);
			service.fileName = service.transferController.getFileName();
			service.notificationHelper.setFilename(service.fileName);
			service.notificationHelper.showTransferProgress(false);
			service.startForeground(300, service.notificationHelper.notification);
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filename", service.fileName);
			SmartBeamUtil.putLongPref(service.getApplicationContext(), "filesize", (Long)msg.obj);
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filenum", service.fileNumText);
			service.broadcastState("File_Receive_Start", service.fileName, msg.obj, false,
					service.fileNumText);
			
			break;

		// Receive progress is handled the same way as send progress in case 9.
		case 6:
			
			service.broadcastState("File_Receiving", null, msg.obj, true, null);
			break;

		// Reception finished. A single file is scanned alone, and MediaScanHandler later shows its
		// completion notice. Several files are scanned as one batch, and their notice is shown
		// here at once.
		case 7:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);

			service.stopForeground(true);
			SmartBeamUtil.putLongPref(service
					.getApplicationContext(), "filesize", -1);
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filenum", service.fileNumText);
			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filename", service.fileName);

			if (service.fileCount == 1) {
				
				service.scanFile(service.transferController.getFileName());
				
			} else {
				
				service.scanFiles(service.transferController.getFileList());
				service.notificationHelper.showTransferComplete(false, service.fileCount);
			}
			
			if (SmartBeamUtil.getIntPref(service.getApplicationContext(),
					"Pref_Activity") == 0) {
				service.showResultToast(true);
			}
			
			break;

		// Announces the current file as received without changing any counter.
		case 32:

			SmartBeamUtil.putStringPref(service.getApplicationContext(),
					"filenum", service.fileNumText);
			service.broadcastState("File_Receive_Complete", service.transferController.getFileName(),
					service.transferController.getFileSize(), false, service.fileNumText);

			break;

		// On error the connection-failure toast is shown, and exit follows only when a reason
		// object is present, as in the cancel case.
		case -1:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", false);
			service.broadcastState("File_Transfer_Error", null, null, false,
					service.fileNumText);

			service.showToast(R.string.connection_failed);

			if (msg.obj != null) {
				service.exit("STATE_FILE_TRANSFER_ERROR : "
						+ msg.obj);
			}

			break;

		// Low internal storage is handled like a cancel, but it scans nothing, touches the
		// notification only if one exists, and always exits.
		case -3:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", false);
			service.broadcastState("File_Transfer_Cancel", null, null, false,
					service.fileNumText);

			if (service.notificationHelper != null) {
				service.stopForeground(true);
				
				if (service.fileCount > 1) {
					if(service.completedCount == service.fileCount){
						service.completedCount--;
					}
					service.notificationHelper.showTransferCancelled(true, service.isSender, service.completedCount, service.fileCount);
				} else {
					service.notificationHelper.showTransferCancelled(false, service.isSender, 0, 1);
				}
			}

			service.showToast(R.string.not_enough_internal_memory);
			SmartBeamUtil.putLongPref(service.getApplicationContext(),"filesize", -1);
			service.exit("STATE_NOT_ENOUGH_INTERNAL_STORAGE");
			break;

		// Counts a finished file without changing the counter text.
		case 30:
		
			service.completedCount++;
			service.broadcastState("File_Receive_Complete", null, null, false,
					service.fileNumText);
			
			break;

		// The counter advances only while more files remain, so the text stops at the total. With
		// 3 files, completedCount goes 0, 1, 2 and then stays at 2, giving "2/3", "3/3", "3/3".
		case 33:

			if((service.completedCount + 1) < service.fileCount){ 
				service.completedCount++;
			}
			
			service.fileNumText = String
					.valueOf(service.completedCount + 1)
					+ "/" + String.valueOf(service.fileCount);
			LogUtil.logDebug("SmartBeamTransferServiceBT", "set_Recv_nThfile "
					+ service.completedCount + service.fileNumText);
			// msg.obj is the received file's name; the result row below needs it to be non-null.
			String filename = (String) msg.obj;

			service.broadcastState("File_Receive_Complete", filename, null, false,
					service.fileNumText);
			
			// Insert a transferResult.
            ContentResolver cr = service.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("filename", filename);
            // The extension is the text after the last dot, or empty when there is no dot:
            // "photo.tar.gz" gives "gz" and "notes" gives "".
            values.put("extension", filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf(".")+1));
            values.put("time", System.currentTimeMillis());
            // The size is whatever the controller reports at the moment this message is handled.
            values.put("size", service.transferController.getFileSize());
            cr.insert(SmartBeamResultProvider.contentUri, values);

			break;

		// Disconnected: reports BT_Not_Ready, shows the failure toast and always exits.
		case -4:

			SmartBeamUtil.putIntPref(service.getApplicationContext(),
					"Pref_State", msg.what);
			service.updateServiceState(
					"info='is_progress'", false);
			service.broadcastState("BT_Not_Ready", null, null, false, null);
			service.showToast(R.string.connection_failed);

			service.exit("STATE_DISCONNECTED");

			break;

		// Only shows a toast; no state is stored and the service keeps running.
		case -5:
			
			service.showToast(R.string.save_to_sdcard);
			break;

		// Uses the themed context for the toast, as showToast does.
		case 26:

			Toast.makeText(service.themeWrapper, service.getResources().getString(R.string.turn_off_hotspot), Toast.LENGTH_SHORT).show();
			break;
		}

	}

}
