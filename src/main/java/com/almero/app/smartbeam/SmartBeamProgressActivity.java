/*
 * Shows the progress of a file beam between two devices and, when opened from an NFC message,
 * starts the receiving transfer service. onResume picks its source of state: the current intent,
 * preferences such as Pref_State, filename, filesize and filenum, and rows of SmartBeamProvider.
 * It then sets role strings through setStateStrings and fills the widgets through
 * updateCommonWidgets and a switch on uiState. Last, it registers for the service broadcast and
 * binds to the Bluetooth or Wi-Fi Direct service that isWfdShare selects. onPause releases that
 * binding, and onConfigurationChanged re-inflates the layout and redraws it from the saved fields.
 */
package com.almero.app.smartbeam;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.smartbeam.bt.SmartBeamTransferServiceBT;
import com.almero.app.smartbeam.wfd.SmartBeamTransferServiceWFD;

/**
 * The uiState field is 3 while connecting with no progress shown, 4 while progress is shown, and
 * 24 once a transfer completed or was canceled; the switches in onResume and
 * onConfigurationChanged lay out the views by this value.
 */
public class SmartBeamProgressActivity extends Activity{

    private NfcAdapter nfcAdapter;
    SmartBeamTransferServiceBT btService;
	SmartBeamTransferServiceWFD wfdService;

	NotificationManager notificationManager;

    private LinearLayout buttonLayout;
    private RelativeLayout valuesLayout;
    private Button cancelButton;
    private TextView fileNumView;
    private TextView maxValueView;
    TextView fileNameView, percentView, currentValueView;
    Button hideButton;
    ProgressBar progressBar;
    ImageView dividerView;
    
	/**
	 * Guards receiver unregistration in releaseBinding; while false the receiver stays registered
	 * across a pause and receiverRegistered stays true, so bindTransferService does not register
	 * it a second time.
	 */
	boolean canUnregister;

	/* The activity's UI state. */
    int uiState = 3;
    /* The activity's preference state. */
    int prefState;
    /* Intent passed from outside. (This could be the launch Intent/NewIntent/current Intent) */
    private Intent currentIntent;
    /* Set when a new Intent arrived through onNewIntent() */
    boolean fromNewIntent;

    /* The state keys */
    String startStateKey, progressStateKey, sendCompleteStateKey, receiveCompleteKey, completeKey;
    /* Whether this device is the sender or not */
    boolean isSender;
    /* Whether share method was WFD or not */
    boolean isWfdShare;

    /* Themed context for Toast */
    ContextThemeWrapper themedContext;
	private ImageView animView;
    /* Various variables to "SAVE" UI, and/or to be used at the moment UI is hidden */
    String fileName;
    /**
     * File name as displayed, from SmartBeamUtil.getFileName; kept so onConfigurationChanged can
     * put it back into the freshly inflated view.
     */
    private String fileNameDisplay;
    String fileNum;
    /**
     * Total size from the filesize preference or the intent; a value of -1 makes
     * updateCommonWidgets leave the size text alone, and makes onResume pick its Pref_State switch
     * instead.
     */
    Long maxSize = 0L;
    /**
     * Progress values kept outside the views so onResume and onConfigurationChanged can redraw the
     * bar, percent and byte count after the layout is rebuilt; the bar maximum is 100, so
     * progressPercent is set on it directly.
     */
    protected int progressPercent;
    protected Long totalSize = 0L;
    protected Long transferredBytes = 0L;
    /**
     * Title strings for the current role, chosen by setStateStrings and applied by
     * updateCommonWidgets.
     */
    private int titleResId, titleCompleteResId, titleCanceledResId;

    /* To receive Service's broadcast event */
    private boolean receiverRegistered;
	/**
	 * Pending messages with code 0 are removed from this handler in onDestroy.
	 */
	Handler handler = new ProgressUpdateHandler(this);

	private BroadcastReceiver serviceReceiver = new ProgressBroadcastReceiver(this);
	private ServiceConnection serviceConnection = new ProgressServiceConnection(this);
	
	private boolean serviceBound;
	protected Dialog progressDialog;
	
	/**
	 * Inflates the layout and rebinds every view field, so it must run before any widget update;
	 * onConfigurationChanged calls it again and then refills the views from saved fields. When
	 * Is_Separated reads 0 or -1, the hide button and its divider are removed.
	 */
	private void initViews(){
		setContentView(R.layout.smart_beam_progress_activity);
        cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));
        hideButton = (Button)findViewById(R.id.hide);
        hideButton.setOnClickListener(new ProgressHideClickListener(this));
   
        dividerView = (ImageView)findViewById(R.id.divider);
                valuesLayout = (RelativeLayout)findViewById(R.id.progress_activity_values_layout);
        buttonLayout = (LinearLayout)findViewById(R.id.button_layout);
        fileNameView = (TextView)findViewById(R.id.progress_activity_file_name1);
        fileNumView = (TextView)findViewById(R.id.progress_activity_file_num);
        progressBar = (ProgressBar)findViewById(R.id.progress_activity_progress);
        percentView = (TextView)findViewById(R.id.progress_activity_current_percent);
        currentValueView = (TextView)findViewById(R.id.progress_activity_current_value);
        maxValueView = (TextView)findViewById(R.id.progress_activity_max_value);
        animView = (ImageView)findViewById(R.id.progress_activity_anim);
        
        int is_separated = SmartBeamUtil.getIntPref(getApplicationContext(), 
				                                    "Is_Separated");
        if ( is_separated == 0 || is_separated == -1 ) {
    		hideButton.setVisibility(View.GONE);
    		dividerView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Reads a beamed NDEF message and starts the receiver side of the transfer. The first record's
	 * payload becomes remoteaddress, and the first byte of its ID picks the service: 0 for
	 * Bluetooth, 1 for Wi-Fi Direct. Any other byte, a missing message or a malformed first record
	 * is logged and returns without starting anything.
	 */
	private void processNdefIntent(Intent ndefIntent){
		Parcelable[] rawMessages = ndefIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMessages == null || rawMessages.length == 0 || !(rawMessages[0] instanceof NdefMessage)) {
			LogUtil.logError("SmartBeamProgressActivity", "processSmartBeamTargetIntent() no NDEF message");
			return;
		}
		NdefMessage msg = (NdefMessage) rawMessages[0];
		NdefRecord[] records = msg.getRecords();
		if (records == null || records.length == 0 || records[0] == null
				|| records[0].getId() == null || records[0].getId().length == 0
				|| records[0].getPayload() == null) {
			LogUtil.logError("SmartBeamProgressActivity", "processSmartBeamTargetIntent() malformed NDEF record");
			return;
		}
		// The payload bytes are decoded with the platform default charset.
		String returnAddress = new String(msg.getRecords()[0].getPayload());
		
		String receiverMimeType = ndefIntent.getType();

		Intent targetServiceIntent = new Intent();
		
		// The file count is read only when the message has exactly two records; otherwise multinum
		// stays 0. For example, a second payload of "3" gives 3, while "x" ends the method before
		// any service state is written.
		int multiNum = 0;
		if ( msg.getRecords().length == 2 
			&&	msg.getRecords()[1] != null 
			&& 	msg.getRecords()[1].getPayload() != null ) {
			try {
				multiNum = Integer.parseInt(new String(msg.getRecords()[1].getPayload()));
			} catch (NumberFormatException e) {
				LogUtil.logError("SmartBeamProgressActivity", "processSmartBeamTargetIntent() malformed file count");
				return;
			}
		}
		
		// The share method is written to the provider before the service starts, so later
		// queryServiceState("info='share_method'") calls in onResume choose the matching service
		// to bind.
		if( msg.getRecords()[0].getId()[0] == 0 ) {
			updateServiceState("info='share_method'", false);
			isWfdShare = false;
			targetServiceIntent.setAction("com.almero.app.smartbeam.bt.SmartBeamTransferServiceBT");
		} else if( msg.getRecords()[0].getId()[0] == 1 ) {
			updateServiceState("info='share_method'", true);
			isWfdShare = true;
			targetServiceIntent.setAction("com.almero.app.smartbeam.wfd.SmartBeamTransferServiceWFD");
		} else {
			LogUtil.logError("SmartBeamProgressActivity", "processSmartBeamTargetIntent() unknown share method");
			return;
		}

		LogUtil.logDebug("SmartBeamProgressActivity", "processSmartBeamTargetIntent()" + msg.getRecords().length);
		
		// The service is started as the receiving side; setPackage limits the implicit action to
		// this app's own services.
		targetServiceIntent.putExtra("issender", false);
		targetServiceIntent.putExtra("remoteaddress", returnAddress);
		targetServiceIntent.putExtra("mimetype", receiverMimeType);
		targetServiceIntent.putExtra("multinum", multiNum);
		
		targetServiceIntent.setPackage(getPackageName());
		startService(targetServiceIntent);
	}

	/**
	 * Writes 0 or 1 into the "data" column of every row the where clause matches: the share method,
	 * or a cleared is_progress row. The clause is passed through as raw SQL.
	 */
	private void updateServiceState(String where, boolean state){
		ContentResolver cr = getContentResolver();
		ContentValues value = new ContentValues();
		
		int boolValue = state ? 1 : 0;
		
		value.put("data", boolValue);
		cr.update(SmartBeamProvider.CONTENT_URI, value, where, null);
	}
	
	/**
	 * Each role sets its three title resources and four of the five state keys: the sender branch
	 * leaves receiveCompleteKey as it was, and the receiver branch leaves sendCompleteStateKey as
	 * it was.
	 */
	private void setStateStrings(boolean isSender) {
		if ( isSender ) {
			titleResId = R.string.title_sending;
			titleCompleteResId = R.string.title_send_complete;
			titleCanceledResId = R.string.title_send_canceled;
			startStateKey = "File_Send_Start";
			progressStateKey = "File_Sending";
			sendCompleteStateKey = "File_Receive_Complete";
			completeKey = "File_Send_Complete";
		} else {
			titleResId = R.string.title_receiving;
			titleCompleteResId = R.string.title_receive_complete;
			titleCanceledResId = R.string.title_receive_canceled;
			startStateKey = "File_Receive_Start";
			progressStateKey = "File_Receiving";
			receiveCompleteKey = "File_Receive_Complete";
			completeKey = "File_All_Receive_Complete";
		}
	}
	
	/**
	 * Applies one state to the shared widgets. A non-null fileName is stored and shown on one line
	 * with an ending ellipsis. A complete flag hides the button row, sets uiState to 24 and
	 * relabels the hide button as confirm, with the title chosen by isCanceled. Otherwise the
	 * title is the app name when a new intent arrived while uiState is 3, or else the role title
	 * plus the stored, formatted maxSize.
	 */
	final void updateCommonWidgets(boolean isComplete, 
								boolean isCanceled, 
								String fileName, 
								Long maxSize, 
								String fileNum) {
		LogUtil.logDebug("SmartBeamProgressActivity", "setCommonWidget : " + maxSize);
		
		if ( fileName != null ) {
			this.fileName = fileName;
			this.fileNameDisplay = SmartBeamUtil.getFileName(this.fileName);
			
			fileNameView.setText(this.fileNameDisplay);
			fileNameView.setSingleLine(true);
			fileNameView.setEllipsize(TextUtils.TruncateAt.END);
		}
		
		// The text comes from the fileNum field; the callers in onResume pass that same field, or
		// null to skip the update.
		if( fileNum != null ){
			this.fileNumView.setText(this.fileNum);
		}
		
		if (isComplete) {
			if (!isCanceled) {
				LogUtil.logDebug("SmartBeamProgressActivity", "complete");
				setTitle(titleCompleteResId);
				buttonLayout.setVisibility(View.INVISIBLE);
			} else {
				LogUtil.logDebug("SmartBeamProgressActivity", "cancel");
				setTitle(titleCanceledResId);
				buttonLayout.setVisibility(View.INVISIBLE);
			}

			this.uiState = 24;
			cancelButton.setVisibility(View.GONE);
			
			hideButton.setText(R.string.confirm);
		} else {
	        if( fromNewIntent && uiState == 3 ){
	        	setTitle(R.string.app_name);
	        }else{
				LogUtil.logDebug("SmartBeamProgressActivity", "ING " + this.fileNum);
				setTitle(titleResId);
				
				// The bar maximum is always 100, so progress is drawn as a percent whatever the
				// byte total.
				if ( maxSize.longValue() != -1 ) {
					this.maxSize = maxSize;
					this.progressBar.setMax(100);
					this.maxValueView.setText(Formatter.formatFileSize(getApplicationContext(), this.maxSize.longValue()));
				}
	        }
        }
	}
	
	/**
	 * Returns true only when the first row matching the raw where clause holds 1 in column index
	 * 2. No row, or any other value, gives false, and an empty result is logged. The cursor is
	 * closed before returning.
	 */
	boolean queryServiceState(String where_string){
		Cursor mCursor = getContentResolver().query(SmartBeamProvider.CONTENT_URI, 
                        									null, 
                        									where_string,
                        									null,
													        null);
		 boolean result = false;
		if ( mCursor.getCount() != 0 && mCursor.moveToFirst() ) {
			if ( mCursor.getInt(2) == 1 )
				result = true;
		} else {
			LogUtil.logError("SmartBeamProgressActivity", "Failed service info from SmartBeamProvider"); 
		}
		mCursor.close();
		LogUtil.logWarn("SmartBeamProgressActivity", where_string +"=>getServiceState() return "+result); 
		return result;
	}

	/**
	 * Register to receive the service's broadcast events and bind to the
	 * service.
	 */
	private void bindTransferService() {
		// Register for the broadcasts from the service.
		if (!receiverRegistered) {
			// Both steps are guarded by flags, so repeated onResume calls neither register the
			// receiver twice nor bind twice.
			IntentFilter filter = new IntentFilter("Service_Broadcast");
			registerReceiver(serviceReceiver, filter);
			receiverRegistered = true;
			LogUtil.logInfo("SmartBeamProgressActivity", "setBindReg registerReceiver");
		}
		// Bind to the service to call methods directly
		if (!serviceBound) {
			// isWfdShare must already be set from the provider or from the NDEF message, because
			// it decides which service is bound; onResume calls this method last for that reason.
			Intent service = null;
			if(!isWfdShare)
				service = new Intent(this, SmartBeamTransferServiceBT.class);
			else
				service = new Intent(this, SmartBeamTransferServiceWFD.class);
			bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
			// The flag is set as soon as the bind is requested, independent of the connection
			// callback.
			serviceBound = true;
			LogUtil.logInfo("SmartBeamProgressActivity", "setBindReg bindService");
		}
	}

	/**
	 * Compares the fully qualified class name of each running service with className and stops at
	 * the first match.
	 */
	private boolean isServiceRunning(String className){
		 ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
		 boolean result = false;
		 for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            String info_class_name=info.service.getClassName();
            if (info_class_name.equals(className)) {
            	result = true;
            	break;
               }
        }
		 LogUtil.logInfo("SmartBeamProgressActivity", "checkServiceRunning() "+result); 
		 return result;
	}
	/* Call to release binding to the SmartBeamTransferService */
	final void releaseBinding() {
		// Called from onPause; unbinding is skipped when no bind was requested.
		LogUtil.logInfo("SmartBeamProgressActivity", "releaseBindReg");
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		if (receiverRegistered && canUnregister) {
			unregisterReceiver(serviceReceiver);
			receiverRegistered = false;
		}
	}
	
	/**
	 * Chooses the animation for a Pref_State value. -4 to -1, 7 and 10 stop the current frame
	 * animation. 0 and 2 show the separate image when Is_Separated is 0 and the connecting image
	 * otherwise. 5 and 8 show the transfer image, and any other value shows the connecting image.
	 * After clearAnimView has run, nothing happens.
	 */
	final void startAnimation(int state) {
		
		LogUtil.logInfo("SmartBeamProgressActivity", "prefState in startAnimation() : " + state);
		if (animView != null) {
			switch (state) {
			
			case -4:
			case -3:
			case -2:
			case -1:
			case 7:
			case 10:
				AnimationDrawable frameAnimation = (AnimationDrawable) animView.getDrawable();
				if (frameAnimation != null) {
					frameAnimation.stop();
				}
				break;

			case 0:
			case 2:
				int is_separated = SmartBeamUtil.getIntPref(getApplicationContext(), 
				                                       		"Is_Separated");
				if (is_separated == 0)
					animView.setImageResource(R.drawable.smartbeam_separate);
				else
					animView.setImageResource(R.drawable.smartbeam_connecting);

				startAnimationDrawable();
				break;

			case 5:
				animView.setImageResource(R.drawable.smartbeam_transfer);

				startAnimationDrawable();
				break;

			case 8:
				animView.setImageResource(R.drawable.smartbeam_transfer);

				startAnimationDrawable();
				break;

			default:
				animView.setImageResource(R.drawable.smartbeam_connecting);

				startAnimationDrawable();
				break;
			}
		}
	}

	private void startAnimationDrawable() {
		if (animView != null) {

			AnimationDrawable frameAnimation = (AnimationDrawable) animView.getDrawable();
			// Starting only when the animation is not already running keeps each focus gain from
			// restarting the frames.
			if (!frameAnimation.isRunning())
				frameAnimation.start();
		}
	}

	/**
	 * Dropping the view reference on destroy turns startAnimation and startAnimationDrawable into
	 * no-ops.
	 */
	private void clearAnimView() {
		if (animView != null) {
			animView = null;
		}
	}
	
	/**
	 * Shows or hides the progress bar, the values row and the file count together.
	 */
	public void setProgressVisibility(int mode) {
		this.progressBar.setVisibility(mode);
		this.valuesLayout.setVisibility(mode);
		this.fileNumView.setVisibility(mode);
	}

	/**
	 * Always hides the progress views first. VISIBLE then shows the name and count again, while
	 * any other mode keeps the name's space as INVISIBLE and removes the count.
	 * onConfigurationChanged passes INVISIBLE for uiState 24.
	 */
	public void setVisibilityForState(int mode) {
		this.setProgressVisibility(View.GONE);

		if (mode == View.VISIBLE) {
			this.fileNameView.setVisibility(View.VISIBLE);
			this.fileNumView.setVisibility(View.VISIBLE);
		} else {
			this.fileNameView.setVisibility(View.INVISIBLE);
			this.fileNumView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from a started activity closes this screen.
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// setContentView in initViews replaces every view, so the rest of this method rebuilds
		// them from saved fields. It restores the name text when uiState is not 3, the buttons and
		// size according to a freshly read Pref_State, and then visibility by uiState.
		super.onConfigurationChanged(newConfig);
		
        LogUtil.logDebug("SmartBeamProgressActivity", "onConfigurationChanged()");
        this.initViews();
        
         if( this.uiState != 3){
	        LogUtil.logDebug("SmartBeamProgressActivity", "change file name : " +this.uiState);
	        fileNameView.setText(this.fileNameDisplay);
	        fileNameView.setSingleLine(true);
	        fileNameView.setEllipsize(TextUtils.TruncateAt.END);
	    }
         
        // Read again from preferences, not from the field, so the redraw follows the latest stored
        // state.
        this.prefState = SmartBeamUtil.getIntPref(getApplicationContext(), "Pref_State");
        LogUtil.logDebug("SmartBeamProgressActivity", "onConfigurationChanged mPrefState : " + this.prefState);
        
        startAnimation(this.prefState);
        switch (this.prefState) {
		// These states leave only the confirm button, matching the completed layout that
		// updateCommonWidgets produces.
		case -3:
		case -2:
		case -1:
		case 10:
			cancelButton.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.INVISIBLE);
			
			hideButton.setText(R.string.confirm);
			break;
		// 32 leaves the widgets exactly as the fresh layout sets them.
		case 32:
			break;
		default:
			// Any other state redraws the stored total size; the maximum of 100 matches
			// updateCommonWidgets.
			this.maxValueView.setText(Formatter.formatFileSize(getApplicationContext(), this.maxSize.longValue()));
			this.progressBar.setMax(100);
			break;
		}
        
        LogUtil.logDebug("SmartBeamProgressActivity", "onConfigurationChanged mState : " + this.uiState);
		switch(this.uiState){
		case 3:
			this.setProgressVisibility(View.GONE);

			if(SmartBeamUtil.getIntPref(getApplicationContext(), "Is_Separated") == 1){
				this.fileNameView.setText(R.string.connecting);
				this.hideButton.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.VISIBLE);
			}else{
				this.fileNameView.setText(R.string.separate);
			}
			break;
		case 4:
			// Is_Separated is not checked here, so the hide button and divider are shown during
			// progress even where initViews just removed them.
			hideButton.setVisibility(View.VISIBLE);dividerView.setVisibility(View.VISIBLE);
			this.setProgressVisibility(View.VISIBLE);

			this.progressBar.setProgress(progressPercent);
			this.currentValueView.setText(Formatter.formatFileSize(getApplicationContext(), transferredBytes.longValue()));
			this.percentView.setText(String.valueOf(progressPercent));
			this.fileNumView.setText(this.fileNum);
			break;
		case 24:
			this.setVisibilityForState(View.INVISIBLE);
			break;
		default:
			break;
		}
		
		// Starts the animation on the new image view and restores the file count text.
		this.onWindowFocusChanged(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		LogUtil.logDebug("SmartBeamProgressActivity", "onCreate()");
		
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
		// Toasts are shown through this wrapper so they take its theme instead of the activity's.
		this.themedContext = new ContextThemeWrapper(getApplicationContext(),
		                                             16974597);
		this.initViews();
		
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Keeps the screen on while this window is showing.
		final Window window = getWindow();
		if ( window != null )
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
		
	@Override
	protected void onDestroy() {		
		LogUtil.logDebug("SmartBeamProgressActivity", "onDestroy()");
		
		clearAnimView();
		// Drops pending messages with code 0 so none reach this activity after it is destroyed.
		this.handler.removeMessages(0);
		
		System.gc();
		
		// A dialog still showing is dismissed before super.onDestroy so its window does not
		// outlive the activity.
		if(progressDialog!=null&&progressDialog.isShowing()){
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}

		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.logDebug("SmartBeamProgressActivity", "onNewIntent()");
		
		super.onNewIntent(intent);
		// Stores the intent and sets fromNewIntent, so onResume reads this intent instead of
		// getIntent().
		this.currentIntent = null;
		
		if (intent != null) {
			LogUtil.logDebug("SmartBeamProgressActivity", "mIntent = intent / "+intent.getAction());
			this.currentIntent = intent;
			this.fromNewIntent = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		LogUtil.logDebug("SmartBeamProgressActivity", "onPause()");
		
		// Pairs with bindTransferService at the end of onResume.
		releaseBinding();
	
		PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);		
			
		// Pref_Activity is reset to 0 only while the screen is on; a pause caused by the screen
		// turning off leaves it at 1.
		if(powerManager.isScreenOn()){
			SmartBeamUtil.putIntPref(getApplicationContext(), "Pref_Activity", 0);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		LogUtil.logDebug("SmartBeamProgressActivity", "onRestart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		LogUtil.logDebug("SmartBeamProgressActivity", "onResume()");
	
		// Marks this screen as in the foreground through Pref_Activity; onPause writes 0 back.
		SmartBeamUtil.putIntPref(getApplicationContext(), "Pref_Activity",
		                        1);
		
		LogUtil.logDebug("SmartBeamProgressActivity", "getIntentOnFore : " + this.fromNewIntent);

		// Without a new intent, the launch intent is read again on each resume.
		if (this.fromNewIntent == false)
			this.currentIntent = this.getIntent();

		// Initialize isSender and check intent kind. if it was intent, set local variables with intent data. 
		boolean isConnecting;
		// 401 marks a launch from the notification; the default 400 and any other value take the
		// action-based branch.
		int mIntentKind = this.currentIntent.getIntExtra("intentkind", 400);
		LogUtil.logDebug("SmartBeamProgressActivity", "mIntentKind = "+mIntentKind);
		
		this.isSender = this.currentIntent.getBooleanExtra("issender", false);
		LogUtil.logError("SmartBeamProgressActivity", "mIsSender :" + this.isSender);

		isConnecting = this.currentIntent.getBooleanExtra("isconneting", false);
		if(mIntentKind == 401){
			LogUtil.logDebug("SmartBeamProgressActivity", "INTENT_KIND_NOTIFICATION");

			// For a notification launch, the share method comes from the provider. Unless the
			// transfer is still connecting, the progress state comes from the intent extras
			// (maxvalue defaults to 0) and the file count from preferences.
			this.isWfdShare = queryServiceState("info='share_method'");
			
			setStateStrings(this.isSender);
			if (!isConnecting) {
				LogUtil.logDebug("SmartBeamProgressActivity", "!mIsConnecting");
				boolean isComplete = this.currentIntent.getBooleanExtra("iscomplete", false);
				boolean isCanceled = this.currentIntent.getBooleanExtra("iscancel", false);
				long maxValue = this.currentIntent.getLongExtra("maxvalue",0);
				
				fileNum = SmartBeamUtil.getStringPref(getApplicationContext(), "filenum");

				this.uiState = 4;
				String fileNameTemp = this.currentIntent.getStringExtra("filename");
				updateCommonWidgets(isComplete , isCanceled, fileNameTemp, Long.valueOf(maxValue), fileNum);
			}
			this.prefState = SmartBeamUtil.getIntPref(getApplicationContext(), 
								                                 "Pref_State");
		} else {
			// An intent without an action returns here, before the uiState switch and before
			// bindTransferService, so nothing is bound on this resume.
			if(this.currentIntent.getAction() == null)
				return;
			
			if (this.currentIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)){
				
				LogUtil.logDebug("SmartBeamProgressActivity", "ACTION_NDEF_DISCOVERED");
				
				// Four cases follow, by the provider's is_progress flag and whether either
				// transfer service is running. In progress and running restores the progress view
				// with a toast. In progress but not running clears the flag and starts receiving.
				// Not in progress but running shows the connecting view. Neither running nor in
				// progress starts receiving.
				if(queryServiceState("info='is_progress'")) {
					if (isServiceRunning("com.almero.app.smartbeam.bt.SmartBeamTransferServiceBT")
						|| isServiceRunning("com.almero.app.smartbeam.wfd.SmartBeamTransferServiceWFD")) {

						LogUtil.logDebug("SmartBeamProgressActivity", "Sharing");
						this.isWfdShare = queryServiceState("info='share_method'");
						this.isSender = queryServiceState("info='is_sender'");
						fileName = SmartBeamUtil.getStringPref(getApplicationContext(), "filename");
						this.maxSize = SmartBeamUtil.getLongPref(getApplicationContext(), "filesize");
						this.fileNum = SmartBeamUtil.getStringPref(getApplicationContext(), "filenum");
						this.prefState = SmartBeamUtil.getIntPref(getApplicationContext(), 
								                                     "Pref_State");
						 this.uiState = 4;
						 setStateStrings(this.isSender);
						 updateCommonWidgets(false, false, fileName, this.maxSize,this.fileNum);
						 int msgID = this.isSender ? R.string.already_progressing_send : R.string.already_progressing_receive; 
						 Toast.makeText(themedContext, msgID, Toast.LENGTH_SHORT).show();
					} else {
						// Service was stopped but the progress state is still set => reset it
						updateServiceState("info='is_progress'", false);
						
						LogUtil.logDebug("SmartBeamProgressActivity", "service state reset");
						// Blanks the launch intent's action, and that of an intent onNewIntent
						// delivered, so that a later onResume takes the non-NDEF branch instead of
						// starting the receiver service again. The action becomes empty, not null,
						// so the null check above does not return early.
						this.getIntent().setAction("");
						this.currentIntent.setAction("");
						processNdefIntent(this.currentIntent);
						// The device that read the message is set up as the receiver here, with
						// Pref_State taken as 2.
						setStateStrings(false);
						
						this.prefState = 2;
						LogUtil.logInfo("SmartBeamProgressActivity", "ACTION_NDEF_DISCOVERED mPrefState 2");
					}
				} else {
					if (isServiceRunning("com.almero.app.smartbeam.bt.SmartBeamTransferServiceBT")
						|| isServiceRunning("com.almero.app.smartbeam.wfd.SmartBeamTransferServiceWFD")) {
					
						LogUtil.logDebug("SmartBeamProgressActivity", "Connecting");
						this.isWfdShare = queryServiceState("info='share_method'");
						isSender = queryServiceState("info='is_sender'");
						this.prefState = SmartBeamUtil.getIntPref(getApplicationContext(), 
								                                     "Pref_State");
						this.uiState = 3;
						setStateStrings(isSender);
				
						// fileName and maxSize are whatever the fields hold; the null count leaves
						// the file count view untouched.
						updateCommonWidgets(false, false, fileName, this.maxSize, null);
						Toast.makeText(themedContext, R.string.already_connecting, Toast.LENGTH_SHORT).show();
					} else {
						// As above: empty the launch intent's action, and the delivered one's, so
						// the same NDEF message is processed only once.
						this.getIntent().setAction("");
						this.currentIntent.setAction("");
						processNdefIntent(this.currentIntent);
						
						setStateStrings(false);
						
						this.prefState = 2;
						// Only for a new intent are the widgets and animation refreshed here;
						// otherwise onWindowFocusChanged starts the animation from prefState 2
						// when the window gains focus.
						if ( this.fromNewIntent ) {
							this.uiState = 3;
							updateCommonWidgets(false, false, this.fileName, this.maxSize, null);
							
							startAnimation(this.prefState);
						}
						LogUtil.logInfo("SmartBeamProgressActivity", "ACTION_NDEF_DISCOVERED mPrefState 2");
					}
				}
			}else{
				// For any other action, isSender comes from the issender extra of the current
				// intent.
				if(this.isSender){
					this.isWfdShare = queryServiceState("info='share_method'");
					setStateStrings(true);
					
					// The beampush extra is removed once read, so a later resume with the same
					// intent rebuilds the state from preferences instead.
					if(this.currentIntent.getBooleanExtra("beampush", false)){
						this.currentIntent.removeExtra("beampush");
						this.prefState = 2;
						LogUtil.logInfo("SmartBeamProgressActivity", "beampush mPrefState 2");
					}else{
						fileName = SmartBeamUtil.getStringPref(getApplicationContext(), "filename");
						this.maxSize = SmartBeamUtil.getLongPref(getApplicationContext(), "filesize");
						this.fileNum = SmartBeamUtil.getStringPref(getApplicationContext(), "filenum");
						
						this.prefState = SmartBeamUtil.getIntPref(getApplicationContext(), 
								                                     "Pref_State");
						// A stored filesize of -1 means no size is known. The widgets are then
						// drawn as complete unless Pref_State is one of the listed states; for
						// example, Pref_State 7 with size -1 shows the send-complete title.
						if(maxSize.longValue() != -1){
							updateCommonWidgets(false, false, fileName, this.maxSize,this.fileNum);
						}else{
							switch (this.prefState) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 12:
							case 13:		
								break;
							default:
								 updateCommonWidgets(true, false, fileName, this.maxSize,this.fileNum);
								break;
							}
						}
						
					}
				}else{
					this.isWfdShare = queryServiceState("info='share_method'");
					setStateStrings(false);
					
					fileName = SmartBeamUtil.getStringPref(getApplicationContext(), "filename");
					this.maxSize = SmartBeamUtil.getLongPref(getApplicationContext(), "filesize");
					this.fileNum = SmartBeamUtil.getStringPref(getApplicationContext(), "filenum");
					this.prefState = SmartBeamUtil.getIntPref(getApplicationContext(), 
							                                     "Pref_State");
					// Same rule as the sender branch, but the receiver also skips -2, -1 and 7, so
					// Pref_State 7 with size -1 leaves the widgets untouched here.
					if(this.maxSize.longValue() != -1){
						updateCommonWidgets(false, false, fileName, this.maxSize,this.fileNum);
					}else
					{
						switch (this.prefState) {
						case -2:
						case -1:
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 7:
						case 12:
						case 13:
							break;
						default: updateCommonWidgets(true, false, fileName, this.maxSize,this.fileNum);
							break;
						}
					}
				}
			}
		}
		LogUtil.logDebug("SmartBeamProgressActivity", "mState : " + uiState);
		LogUtil.logDebug("SmartBeamProgressActivity", "mPrefState : " + this.prefState);
		// Lays out by uiState once all branches are done. 3 hides the progress views and shows
		// either the connecting text with the hide button (Is_Separated 1) or the separate text. 4
		// redraws progress from the saved fields. Any other value, such as 24, keeps what
		// updateCommonWidgets set.
		switch(this.uiState){
		case 3:
			this.setProgressVisibility(View.GONE);
			int is_separated = SmartBeamUtil.getIntPref(getApplicationContext(), 
		                                                "Is_Separated");
			if ( is_separated == 1) {
				this.fileNameView.setText(R.string.connecting);
				this.hideButton.setVisibility(View.VISIBLE);
				dividerView.setVisibility(View.VISIBLE);
			}else {
				 fileNameView.setText(R.string.separate);
			}
			break;
		case 4:
			this.setProgressVisibility(View.VISIBLE);

			this.progressBar.setProgress(progressPercent);
			this.currentValueView.setText(Formatter.formatFileSize(getApplicationContext(), transferredBytes.longValue()));
			this.percentView.setText(String.valueOf(this.progressPercent));
			this.fileNumView.setText(this.fileNum);
			break;
		default:
			break;
		}
		
		// Binding comes last so that isWfdShare already reflects the state chosen on this resume.
		bindTransferService();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		LogUtil.logDebug("SmartBeamProgressActivity", "onStart()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		LogUtil.logDebug("SmartBeamProgressActivity", "onStop()");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		LogUtil.logDebug("SmartBeamProgressActivity", "onWindowsFocusChanged()"+hasFocus);
		// Gaining focus starts the animation for the saved prefState; losing focus refreshes
		// prefState from preferences so the next gain uses the latest value.
		if(hasFocus){
			startAnimation(this.prefState);
			this.fileNumView.setText(this.fileNum);
		}else{
			this.prefState = SmartBeamUtil.getIntPref(getApplicationContext(), "Pref_State");
		}
	}
}
