/*
 * Base Android service that runs one file beam, leaving the actual link to a subclass through
 * prepareTransfer and exit. onStartCommand reads the role and files from the intent, shows a
 * foreground connecting notification, registers the cancel receiver, and starts a timed separation
 * wait with an NFC range watcher. When the peer leaves range, startInitialSetup prepares the
 * transfer once and starts the connection timeout. State messages handled by mainHandler then
 * update the fields here, and scan results come back through mediaScanHandler. Flags live in a
 * provider table accessed through updateServiceState and getServiceState.
 */
package com.almero.app.smartbeam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SmartBeamTransferService extends Service {

	protected Handler mainHandler;
	protected Handler mediaScanHandler;
	protected MediaScannerConnection mediaScanner;
	protected int startId;
	/**
	 * Passed to each new ConnectionTimeoutThread.
	 */
	protected long connectionTimeout;
	/**
	 * For a multi-file send, fileName starts null and fileList holds the paths. For a single send,
	 * fileList stays null until setup wraps fileName in a one-entry list.
	 */
	protected String fileName;
	protected ArrayList fileList;
	/**
	 * Number of files in the transfer. When receiving it comes from the multinum extra, with 1 for
	 * a missing or smaller value; when sending it comes from the list size.
	 */
	public int fileCount;
	protected boolean isSender;
	protected boolean isMultiSelect;
	protected String remoteAddress;
	/**
	 * Counter text in the form current/total, such as "2/3", stored in the filenum preference and
	 * sent with broadcasts.
	 */
	protected String fileNumText;
	protected ConnectionTimeoutThread connectionTimer;
	/**
	 * Files finished so far, also used as the index that picks the next entry from fileList during
	 * a multi-select transfer.
	 */
	protected int completedCount;
	protected TransferNotifier notificationHelper;
	protected Context context;
	protected boolean hasExited;
	protected String captionFileName;
	protected String mimeType;
	protected Uri receivedFileUri;
	protected TransferController transferController;
	/**
	 * Guards startInitialSetup so that it runs at most once per service instance, even when it is
	 * called from another thread.
	 */
	private boolean isSetupDone;
	private BroadcastReceiver cancelReceiver;
	
	ContextThemeWrapper themeWrapper;
	
    /**
     * The range watcher thread and the delayed wait task; stopSeparateThread stops both.
     */
    Thread separateThread;
    TimerTask separateWaitTask;
    private Timer separateTimer;
    
    public SmartBeamTransferService() {
        super();
        mainHandler = new ServiceMessageHandler(this);
        mediaScanHandler = new MediaScanHandler(this);
    }
	
	public boolean isSender(){
		
		return isSender;
		
	}
	
    /**
     * Returns true only when the first matching row's column index 2 holds 1. When no row matches,
     * it logs an error and returns false.
     */
    private boolean getServiceState(String whereStr) {
    	
    	boolean state = false;
    	
    	Cursor cursor = getContentResolver().query(SmartBeamProvider.CONTENT_URI, null, whereStr, null, null);
    	
    	if(cursor.getCount() != 0 && cursor.moveToFirst()){
    		
    		if(cursor.getInt(2) == 1){
    			
    			state = true;
    		
    		} else {
    			
    			state = false;
    		
    		}
    		
    	} else {
    		
    		LogUtil.logError("SmartBeamFlow", "Failed service info from SmartBeamProvider");
    		
    	}
    	
        cursor.close();
    	
    	LogUtil.logWarn("SmartBeamFlow", whereStr + "=>getServiceState() return " + state);
    	
    	return state;
    	
    }
	
	/**
	 * share_method read as true picks the longer delay. When the peer leaves range first, the
	 * watcher starts setup and cancels the task.
	 */
	private void startSeparateWait() {

		long waitTime;
		LogUtil.logDebug("SmartBeamFlow", "waitSeparate");
		NfcAdapter mNfcAdapter;

		if (getServiceState("info='share_method'")) {
			waitTime = 20000;
			LogUtil.logError("SmartBeamFlow", "20000");
		} else {
			waitTime = 3000;
			LogUtil.logError("SmartBeamFlow", "3000");
		}

		// Wait 3 or 20 seconds. A timer from an earlier start command is released first.
		separateWaitTask = new FlowTask(this);
		if (separateTimer != null)
			separateTimer.cancel();
		separateTimer = new Timer();
		separateTimer.schedule(separateWaitTask, waitTime);

		// Watch for the peer leaving NFC P2P range; the watcher cancels the task above.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
		separateThread = new Thread(new P2pRangeWatcher(this, mNfcAdapter));
		separateThread.start();

	}
	
    /**
     * Clears both fields after stopping them; the Timer itself is cancelled only by the next
     * startSeparateWait or by onDestroy.
     */
    private void stopSeparateThread() {

    	LogUtil.logInfo("SmartBeamProgressActivity", "stopSeparateThread()");
    	
    	// Stop separate thread.
    	if (separateThread != null && separateThread.isAlive()) {
    		separateThread.interrupt();
    		separateThread = null;
    	}
    	
    	// Stop separate Task.
    	if (separateWaitTask != null) {
    		separateWaitTask.cancel();
    		separateWaitTask = null;
    	}
    	
	}
	
	/**
	 * Synchronized together with isSetupDone so that the range watcher thread and other callers
	 * cannot run setup twice. The connection timeout starts only after prepareTransfer has
	 * returned.
	 */
	protected synchronized void startInitialSetup(){
		
		if (!isSetupDone){
			
			LogUtil.logDebug("SmartBeamFlow", "startInitiailSetup()");
			
			// Show foreground 'connecting'.
			notificationHelper.showConnecting(isSender, true);
			
			// Make proper TransferService.
			prepareTransfer();
			
			// Start a connectionTimer.
			setConnectionTimer(true);
			
			isSetupDone = true;
		}
		
	}
	
	/**
	 * Resolves the string resource and shows it through the themed context.
	 */
	public void showToast(int id){
		
		String msg = getResources().getString(id);
		
		Toast.makeText(themeWrapper, msg, Toast.LENGTH_SHORT).show();
		
	}

    /**
     * Each call replaces mediaScanner, and MediaScanHandler disconnects whichever connection is
     * stored last.
     */
    protected void scanFile(String fileName) {
    	mediaScanner = new MediaScannerConnection(context, new MediaScanClient(this, fileName));
		mediaScanner.connect();
	}
    
    /**
     * Picks the text by outcome, file count and role. A failure with several files reports done
     * and failed counts, so completedCount 2 of 5 gives "2" completed and "3" failed, plus a
     * progress hint.
     */
    protected void showResultToast(boolean success) {
		
		// This method is used within mainHandler.
		String mToastMessage;
		
		if (success){
			
			if (fileCount > 1) { // Multiple files.

				if (isSender) {
					mToastMessage = Integer.toString(fileCount) + " " + getResources().getString(R.string.file_sent_s);
				} else {
					mToastMessage = Integer.toString(fileCount) + " " + getResources().getString(R.string.file_received_s);
				}

			} else {

				if (isSender) {
					mToastMessage = getResources().getString(R.string.file_sent_l);
				} else {
					mToastMessage = getResources().getString(R.string.file_received_l);
				}

			}
			
		} else {
			
			if (fileCount > 1) {
				
				String completeUnit;
				String failedUnit;
				
				if (isSender) {
					completeUnit = getResources().getString(R.string.complete_unit_send);
					failedUnit = getResources().getString(R.string.failed_unit_send);
				} else {
					completeUnit = getResources().getString(R.string.complete_unit_received);
					failedUnit = getResources().getString(R.string.failed_unit_received);
				}
				
				mToastMessage = completedCount + " " + completeUnit + "\n" + (fileCount - completedCount) + " " + failedUnit + "\n"
								+ getResources().getString(R.string.check_progress);
				
			} else {
				
				if (isSender) {
					mToastMessage = getResources().getString(R.string.file_send_canceled);
				} else {
					mToastMessage = getResources().getString(R.string.file_receive_canceled);
				}
				
			}
			
		}
		
		Toast.makeText(themeWrapper, mToastMessage, Toast.LENGTH_SHORT).show();
		
	}

    /**
     * filename and filesize are added only when non-null, while filenum is always added, even as
     * null. fileSize must be a Long. With updateProgress set, the same value moves the
     * notification's progress, so notificationHelper must exist at that point.
     */
    protected void broadcastState(String property, String filename, Object fileSize, boolean updateProgress, String fileNumText) {
    	
		Intent intent = new Intent("Service_Broadcast");
		intent.putExtra("property", property);
		
		if (filename != null) {
			intent.putExtra("filename", filename);
		}
		
		if (fileSize != null) {
			intent.putExtra("filesize", (Long) fileSize);
			
			if(updateProgress){
				
				notificationHelper.updateProgress((Long) fileSize);
				
			}
			
		}
		
		intent.putExtra("filenum", fileNumText);
		sendBroadcast(intent);
	}
    
    /**
     * Writes 1 or 0 to the data value of every provider row matching the where clause, such as
     * info='is_progress'.
     */
    protected void updateServiceState(String info, boolean state) {
    	
    	int mState = 0;
    	ContentResolver cr;
    	ContentValues values;
    	
    	if (state) {
    		mState = 1;
    	}
    	
    	cr = getContentResolver();
    	values = new ContentValues();
    	values.put("data", mState);
    	cr.update(SmartBeamProvider.CONTENT_URI, values, info, null);
    	
    }
    
    /**
     * Stops the separation wait first so the range watcher cannot start setup after the cancel. It
     * then reports the cancel, removes the notification and hands over to the subclass's exit.
     */
    public void cancelFileTransfer() {
    	
    	LogUtil.logInfo("SmartBeamProgressActivity", "cancelFileTransfer()");
    	
    	// Used by the notification cancel action to stop an ongoing transfer.
    	
    	stopSeparateThread();
    	updateServiceState("info='is_progress'", false);
        broadcastState("File_Transfer_Cancel", null, null, false, fileNumText);
        
        
        if (notificationHelper != null) {
        	notificationHelper.cancelNotification();
        }
        
        exit("FILE_TRANSFER_CANCEL");
        
    }
    

	/**
	 * Synchronized so the check and replacement of connectionTimer cannot interleave. With start
	 * false it only stops a running timer; with start true it replaces a running one with a new
	 * thread counting connectionTimeout.
	 */
	protected synchronized void setConnectionTimer(boolean start) {
		
		// Stops any running connection timeout thread and optionally starts a new one.

        if (connectionTimer != null && connectionTimer.isAlive()) {
        	
        	LogUtil.logDebug("SmartBeamFlow", "mConnectionTimer Interrupt");
        	connectionTimer.interrupt();
        	connectionTimer = null;
        	
        }
        
        if (start && connectionTimer == null) {
        	
        	LogUtil.logDebug("SmartBeamFlow", "mConnectionTimer start");
        	connectionTimer = new ConnectionTimeoutThread(this, connectionTimeout);
        	connectionTimer.start();
        	
        }
        
    }
	
	/**
	 * Copies the list's paths into an array and scans them in one call, and ScanCompletedListener
	 * receives the results. Mime types are passed as null, so the scanner infers them from the
	 * file extensions.
	 */
	protected void scanFiles(ArrayList fileList) {

		String[] paths = new String[fileList.size()];

		for (int i = 0; i < fileList.size(); i++) {
			paths[i] = (String) fileList.get(i);
		}

		MediaScannerConnection.scanFile(context, paths, null,
				new ScanCompletedListener(this));

	}

    /**
     * Only started, never bound: binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
	/**
	 * Cancels the wait timer and unregisters the cancel receiver. An exception from unregistering,
	 * as for a receiver that was never registered, is caught so that destruction continues.
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		if (separateTimer != null)
			separateTimer.cancel();
		
		try{
			
			if(cancelReceiver != null){
				
				context.unregisterReceiver(cancelReceiver);
				
			}
		
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		
	}
    
    /**
     * Each start resets Is_Separated to 0, rebuilds the notifier and cancel receiver, reads the
     * intent and then begins the separation wait. START_NOT_STICKY means the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
    	
    	LogUtil.logDebug("SmartBeamFlow", "onStartCommand()");

		themeWrapper = new ContextThemeWrapper(getApplicationContext(), 16974597);
    	
    	// Set Separate to 0
		SmartBeamUtil.putIntPref(getApplicationContext(), "Is_Separated", 0);
		
		this.startId = startId;
        
        // Prepare notification helper.
        notificationHelper = new TransferNotifier(this.context);
        
        // Prepare cancelReceiver; the one an earlier start command registered is unregistered first.
        if (cancelReceiver != null)
        	context.unregisterReceiver(cancelReceiver);
        cancelReceiver = new CancelNotificationReceiver(this);
    	    	
        if(intent != null){
        	
        	// The role defaults to receiver when the extra is missing, and it is also written to
        	// the is_sender row.
        	isSender = intent.getBooleanExtra("issender", false);
        	updateServiceState("info='is_sender'", isSender);
        	
        	notificationHelper.showConnecting(isSender, false);
        	// Goes foreground with id 300, the id later reused by the progress notification.
        	startForeground(300, notificationHelper.notification);
        	
        	SmartBeamUtil.putIntPref(getApplicationContext(), "Pref_State", 0);
        	
        	LogUtil.logDebug("SmartBeamFlow", "mIsSender() :" + isSender);

        	
        	if (isSender) {

				transferController.setSender(true);
				fileName = null;
				fileName = intent.getStringExtra("filename");
				// Multi-Selection files.
				fileList = intent.getStringArrayListExtra("filename_multi");
				
				// A multi-file list takes precedence: fileName is cleared so that setup uses the
				// list's first entry.
				if (fileList != null) {
					fileName = null;
				}
				
				if (intent.hasExtra("caption_filename")) {
					captionFileName = intent.getStringExtra("caption_filename");
				} else {
					captionFileName = "";
				}

			} else {

				mimeType = intent.getStringExtra("mimetype");
				transferController.setSender(false);

				// Multi-Select
				fileCount = intent.getIntExtra("multinum", 1);

				// Any multinum below 2, including 0 or a negative value, is treated as a single
				// file.
				if (fileCount > 1) {
					isMultiSelect = true;
				} else {
					isMultiSelect = false;
					fileCount = 1;
				}

				transferController.setMultiSelect(isMultiSelect);
				transferController.setFileNum(fileCount);
				remoteAddress = intent.getStringExtra("remoteaddress");
				LogUtil.logDebug("SmartBeamFlow", remoteAddress);

			}
        	
        	// The receiver is registered only when an intent is present, which is why onDestroy
        	// tolerates a failed unregister.
        	IntentFilter filter = new IntentFilter("CANCEL_SMARTBEAM_NOTIFICATION");
			context.registerReceiver(cancelReceiver, filter);
        	
        }
        
        // Started once the intent is read: the watcher and the timer use what it sets.
        startSeparateWait();
        
        return START_NOT_STICKY;
        
    }
    
    /**
     * Subclass hook that ends the service; exitCode is a text reason such as "STATE_FILE_SENDED".
     */
    protected abstract void exit(String exitCode);
    
    /**
     * Subclass hook run once from startInitialSetup to set up the transport before the connection
     * timeout starts.
     */
    protected abstract void prepareTransfer();
    
}
