/*
 * Shows the outcome of a finished or cancelled beam transfer as a title, a file name or count
 * line, and a state line. onResume reads the extras of the launching intent, or of one delivered
 * later through onNewIntent, and stores them in fields. It then calls setResourceIds before
 * showResult, because showResult passes the title and state string ids that setResourceIds fills.
 * onConfigurationChanged rebuilds the layout and replays both calls from the stored fields, so the
 * screen is redrawn without rereading the intent. onCreate also asks the window to keep the screen
 * on.
 */
package com.almero.app.smartbeam;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class SmartBeamCompleteActivity extends Activity {
	
	/**
	 * Kind read from the "intentkind" extra, defaulting to 400; only 401 leads to any display work
	 * in onResume.
	 */
	private int m_nIntentKind;

	private TextView mFileNameText;
	private TextView mStateText;
	
	private Button mHideButton;
	
	NotificationManager mNotificationManager;
	
	/**
	 * String resource ids chosen by setResourceIds, zero until it first runs; each call sets only
	 * one of the two title ids, and the other keeps its earlier value.
	 */
	private int m_nTitleCancelRID = 0;
	private int m_nTitleCompleteRID = 0;
	private int m_nStateTextRID = 0;
	
	/**
	 * Result flags and counts copied from the intent extras; they stay in fields so
	 * onConfigurationChanged can redraw without the intent.
	 */
	boolean m_bIsSender;
	private boolean m_bIsCancel;
	private boolean m_bIsMulti;
	private int m_nTotalNum;
	private int m_nCount;
	/**
	 * Short name last shown for a single-file result; showResult sets it, and
	 * onConfigurationChanged feeds it back to showResult.
	 */
	private String m_strSubFileName;
	private Intent m_Intent;

	/**
	 * Becomes true once onNewIntent has stored a non-null intent, which makes onResume keep
	 * m_Intent instead of calling getIntent().
	 */
	private boolean m_bGetIntentOnActivity;
	
	/**
	 * Inflates the layout and rebinds the view fields; it runs again on a configuration change, so
	 * everything shown earlier must be redrawn afterwards.
	 */
	private void initViews()
	{
		setContentView(R.layout.smart_beam_complete_activity);
		mHideButton = (Button) findViewById(R.id.hide);
		mHideButton.setOnClickListener(new HideClickListener(this));
		
		mFileNameText= (TextView) findViewById(R.id.complete_activity_file_name);
		mStateText = (TextView) findViewById(R.id.complete_activity_state);
	}
	
	
	private Window window;
	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.logDebug( "SmartBeamCompleteActivity", "onNewIntent()" );
		super.onNewIntent(intent);
		m_Intent = null;
		if( intent != null )
		{
			LogUtil.logDebug( "SmartBeamCompleteActivity", "mIntent = intent" );
			m_Intent = intent;
			m_bGetIntentOnActivity = true;
		}
		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logDebug( "SmartBeamCompleteActivity", "onCreate()" );

		initViews();
		
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		window = getWindow();
		if( window != null )
			window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
    	// The new views are blank, so ids and text are rebuilt from fields; for a single file the
    	// stored short name passes through SmartBeamUtil.getFileName again.
    	initViews();

    	setResourceIds( m_bIsCancel, m_bIsMulti, m_bIsSender );
    	
    	showResult(m_bIsCancel, m_bIsMulti, m_strSubFileName, m_bIsSender);
    	
    	this.onWindowFocusChanged( true );
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		finish();
	}

	
	@Override
	protected void onResume() {
		LogUtil.logDebug( "SmartBeamCompleteActivity", "onResume()" );
		super.onResume();
		
		LogUtil.logDebug( "SmartBeamCompleteActivity", "getIntentOnActivity : " + m_bGetIntentOnActivity);
		
		if( !m_bGetIntentOnActivity )
		{
			m_Intent = getIntent();
		}
		
		// A missing extra gives 400, which skips the whole display block below.
		m_nIntentKind = m_Intent.getIntExtra("intentkind", 400);
		
		// 401: launched from a transfer notification
		if( m_nIntentKind == 401 )
		{
			LogUtil.logDebug( "SmartBeamCompleteActivity", "mIntentKind == SmartBeamConstants.INTENT_KIND_NOTIFICATION" );
			String strFileName = null;
			
			m_bIsSender = m_Intent.getBooleanExtra("issender", false);
			m_bIsCancel = m_Intent.getBooleanExtra("iscancel", false);
			m_bIsMulti = m_Intent.getBooleanExtra("ismulti", false);
			
			if(m_bIsCancel)
			{
				LogUtil.logDebug( "SmartBeamCompleteActivity", "isCancel");
				if( m_bIsMulti )
				{
					m_nTotalNum = m_Intent.getIntExtra("totalNum", 0);
					m_nCount = m_Intent.getIntExtra("count", 0);
					
					
					// When the cancel report counts every file as done, one is taken back so at
					// least one shows as failed: totalNum 5, count 5 becomes 4, shown as 4 done
					// and 1 failed.
					if( m_nCount == m_nTotalNum )
					{
						m_nCount--;
					}
					LogUtil.logDebug( "SmartBeamCompleteActivity", "isMulti mTotalNum : " + m_nTotalNum + " mCount : " + m_nCount);
				}
				else
				{
					LogUtil.logDebug( "SmartBeamCompleteActivity", "isSingle");
					strFileName = m_Intent.getStringExtra("filename");
					
				}
			}
			else
			{
				LogUtil.logDebug( "SmartBeamCompleteActivity", "isComplete");
				if( m_bIsMulti )
				{
					LogUtil.logDebug( "SmartBeamCompleteActivity", "isMulti");
					// Only the total is read for a completed batch; showResult shows it as the
					// done count.
					m_nTotalNum = m_Intent.getIntExtra("totalNum", 0);
					LogUtil.logDebug( "SmartBeamCompleteActivity", "mTotalNum : " + m_nTotalNum);
				}
				else
				{
					LogUtil.logDebug( "SmartBeamCompleteActivity", "isSingle");
					strFileName = m_Intent.getStringExtra("filename");
				}
			}
			
			LogUtil.logDebug( "SmartBeamCompleteActivity", "isSender : " + m_bIsSender  + "  mFileName : " + strFileName);
			
			// Must come before showResult, which passes the ids filled here to setTitle and
			// setText.
			setResourceIds( m_bIsCancel, m_bIsMulti, m_bIsSender );
			
			showResult(m_bIsCancel, m_bIsMulti, strFileName, m_bIsSender);
		}
	}
	
	/**
	 * Cancel picks the cancel title and a failed message, otherwise the complete title and a
	 * complete message, each in send or receive wording by bIsSender.
	 */
	private void setResourceIds( boolean bIsCancel, boolean bIsMulti, boolean bIsSender)
	{
		if(bIsCancel)
		{
			if(bIsSender)
			{
				m_nTitleCancelRID = R.string.title_send_canceled;
				m_nStateTextRID = R.string.file_send_failed;
			}
			else
			{
				m_nTitleCancelRID = R.string.title_receive_canceled;
				m_nStateTextRID = R.string.file_receive_failed;
			}
		}
		else
		{
			if(bIsSender)
			{
				m_nTitleCompleteRID = R.string.title_send_complete;
				m_nStateTextRID = R.string.file_send_complete;
			}
			else
			{
				m_nTitleCompleteRID = R.string.title_receive_complete;
				m_nStateTextRID = R.string.file_receive_complete;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.logDebug("SmartBeamCompleteActivity", "onPause()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logDebug("SmartBeamCompleteActivity", "onDestroy()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.logDebug("SmartBeamCompleteActivity", "onRestart()");
	}


	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.logDebug("SmartBeamCompleteActivity", "onStart()");
		
	}


	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.logDebug("SmartBeamCompleteActivity", "onStop()");
	}
	
	

	/**
	 * For several files, a cancel shows m_nCount done and m_nTotalNum minus m_nCount failed (total
	 * 5, count 3 gives 3 and 2); a completion shows the total and hides the state line. One file
	 * shows its short name and the state text id.
	 */
	private void showResult(boolean isCancel, boolean isMulti, String fileName, boolean isSender)
	{
		String failedProcess = null;
		String compProcess = null;
		
		// Unit words appended to the counts, in send or receive form.
		if( isSender == true )
		{
			failedProcess = getResources().getString(R.string.failed_unit_send);
			compProcess = getResources().getString(R.string.complete_unit_send);
		}
		else
		{
			failedProcess = getResources().getString(R.string.failed_unit_received);
			compProcess = getResources().getString(R.string.complete_unit_received);
		}
		
		if( isMulti == true )
		{
			if( isCancel == true )
			{
				LogUtil.logDebug("SmartBeamCompleteActivity", "multi file cancel");
				setTitle( m_nTitleCancelRID );
				
				mFileNameText.setText(m_nCount + " " + compProcess);
				
				mStateText.setVisibility(View.VISIBLE);
				mStateText.setText((m_nTotalNum - m_nCount) + " " + failedProcess);		
			}
			else
			{
				LogUtil.logDebug("SmartBeamCompleteActivity", "multi file complete");
				setTitle( m_nTitleCompleteRID );
				
				mFileNameText.setText(m_nTotalNum + " " + compProcess);
				
				mStateText.setVisibility(View.GONE);
			}
		}
		else
		{
			if(isCancel)
			{
				LogUtil.logDebug("SmartBeamCompleteActivity", "cancel");
				setTitle( m_nTitleCancelRID );
			}
			else
			{
				LogUtil.logDebug("SmartBeamCompleteActivity", "complete");
				setTitle( m_nTitleCompleteRID );
			}
			
			// A null name leaves both the shown text and m_strSubFileName unchanged.
			if(fileName != null)
			{
				m_strSubFileName = SmartBeamUtil.getFileName(fileName);
				
				LogUtil.logDebug("SmartBeamCompleteActivity", " mSubFileName : " + m_strSubFileName);
				mFileNameText.setText(m_strSubFileName);
			}
			
			mStateText.setVisibility(View.VISIBLE);
			mStateText.setText(m_nStateTextRID);
		}
	}
}
