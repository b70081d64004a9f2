/*
 * Drives the progress screen from broadcasts with the action "Service_Broadcast", branching on
 * their "property" extra. The setup property shows the connecting state. The activity's start,
 * progress and receive/send-complete keys update the file info and post messages to the activity's
 * handler, which redraws the bar from transferredBytes and maxSize. The complete key releases the
 * binding and then, by the "Pref_Activity" preference and the isSender flag, opens a result
 * screen, opens the received file, or exits the services and finishes. A property that matches
 * none of these keys is handled as a cancel: both services exit with "Canceled" and the activity
 * finishes.
 */
package com.almero.app.smartbeam;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.FileNotFoundException;

class ProgressBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Counts start-key broadcasts seen by this receiver instance. On completion, a count above 1
     * selects the multi-file result paths.
     */
    private int receivedCount;
    final SmartBeamProgressActivity activity;

    ProgressBroadcastReceiver(SmartBeamProgressActivity activity)
    {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String property;
        if(action!=null && action.equals("Service_Broadcast"))
        {
            // Only the action is null-checked, so any broadcast with this action must carry a
            // "property" extra.
            property = intent.getStringExtra("property");
            // The setup property is compared as a literal. The others are compared against key
            // fields on the activity, so which branch runs depends on the values the activity put
            // in those fields.
            if(property.equals("Start_Initial_Setup"))
            {
                LogUtil.logInfo("SmartBeamProgressActivity", "mReceiver onReceive() START_INITIAL_SETUP");
                activity.startAnimation(100);
                activity.fileNameView.setText(R.string.connecting);
                activity.hideButton.setVisibility(View.VISIBLE);
                activity.dividerView.setVisibility(View.VISIBLE);
            } else
            if(property.equals(activity.startStateKey))
            {
                // Each start clears fromNewIntent and adds one to the count, so a second file in
                // the same session already counts as a multi-file transfer.
                activity.fromNewIntent = false;
                receivedCount++;
                LogUtil.logInfo("SmartBeamProgressActivity", "mReceiver onReceive() mPropertyKindStart");
                activity.fileNum = intent.getStringExtra("filenum");
                // The animation state is read from the preference again on every start, so each
                // file follows whatever value is stored at that moment.
                activity.prefState = SmartBeamUtil.getIntPref(activity.getApplicationContext(), "Pref_State");
                activity.startAnimation(activity.prefState);
                activity.setProgressVisibility(View.VISIBLE);
                activity.uiState = 4;
                // A missing "filesize" extra becomes 0 here.
                activity.updateCommonWidgets(false, false, intent.getStringExtra("filename"),
                        Long.valueOf(intent.getLongExtra("filesize", 0)), activity.fileNum);
            } else
            if(property.equals(activity.progressStateKey))
            {
                // The code treats "filesize" here as the amount still left: transferred is maxSize
                // minus it. For example, maxSize 1000 and filesize 300 give 700, and a filesize of
                // 1200 would give -200, which is clamped to 0.
                activity.totalSize = intent.getLongExtra("filesize", 0);
                activity.transferredBytes = activity.maxSize - activity.totalSize;
                if(activity.transferredBytes < 0)
                    activity.transferredBytes = 0L;
                // The byte count also goes into msg.obj, but the handler reads
                // activity.transferredBytes instead, which is why that field is set before the
                // message is sent.
                Message msg = activity.handler.obtainMessage(0, 0, 0, activity.transferredBytes);
                activity.handler.sendMessage(msg);
                activity.uiState = 4;
            } else
            if(property.equals(activity.receiveCompleteKey) || property.equals(activity.sendCompleteStateKey))
            {
                // Receive-complete and send-complete both fill the bar by making transferred equal
                // to maxSize.
                LogUtil.logInfo("SmartBeamProgressActivity", "mReceiver onReceive() mPropertyKindReceived");
                activity.transferredBytes = activity.maxSize;
                Message msg = activity.handler.obtainMessage(0, 0, 0, activity.maxSize);
                activity.handler.sendMessage(msg);
            } else
            if(property.equals(activity.completeKey))
            {
                activity.canUnregister = true;
                activity.uiState = 24;
                activity.fileNum = intent.getStringExtra("filenum");
                activity.fileName = intent.getStringExtra("filename");
                // The widgets get a fixed size of 1 here, not the real file size.
                activity.updateCommonWidgets(true, false, activity.fileName, Long.valueOf(1), activity.fileNum);
                LogUtil.logInfo("SmartBeamProgressActivity", "mReceiver onReceive() mPropertyKindComplete " + activity.fileName + "mNumString" + activity.fileNum);
                activity.prefState = SmartBeamUtil.getIntPref(activity.getApplicationContext(), "Pref_State");
                // Called directly so the activity's focus-gain handling runs again with the
                // uiState and prefState just set.
                activity.onWindowFocusChanged(true);
                activity.releaseBinding();
                // There are three outcomes: "Pref_Activity" equal to 1 on the receiving side,
                // equal to 1 on the sending side, or any other value, which only exits both
                // services and finishes.
                if(SmartBeamUtil.getIntPref(activity.getApplicationContext(), "Pref_Activity") == 1 && !activity.isSender)
                {
                    LogUtil.logDebug("SmartBeamProgressActivity", "Complete Receiver");
                    LogUtil.logDebug("SmartBeamProgressActivity", "count : " + receivedCount);
                    // When several starts were seen by this receiver, the result list opens
                    // without checking the provider.
                    if(receivedCount > 1)
                    {
                        Intent completeIntent = new Intent(activity.getApplicationContext(), SmartBeamTransferResultActivity.class);
                        activity.startActivityForResult(completeIntent, 0);
                    } else
                    {
                        // When one start or none was seen here, the result provider's row count
                        // decides: more than one row opens the result list, and zero or one row
                        // opens the received file directly.
                        Cursor cursor = context.getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
                        int resultRows = cursor.getCount();
                        cursor.close();
                        if(resultRows > 1)
                        {
                            LogUtil.logDebug("SmartBeamProgressActivity", "Progress cursor.getCount() > 1");
                            Intent completeIntent = new Intent(context, SmartBeamTransferResultActivity.class);
                            activity.startActivityForResult(completeIntent, 0);
                        } else
                        {
                            LogUtil.logDebug("SmartBeamProgressActivity", "Progress cursor.getCount() not > 1");
                            // A spinner shows while the received file is opened from the URI
                            // stored in "received_file_uri"; with none stored, nothing opens.
                            activity.progressDialog = new Dialog(activity, R.style.loading_dialog);
                            activity.progressDialog.addContentView(new ProgressBar(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            activity.progressDialog.show();
                            String storedUri = SmartBeamUtil.getStringPref(activity.getApplicationContext(), "received_file_uri");
                            Uri uri = storedUri == null ? null : Uri.parse(storedUri);
                            try
                            {
                                // A FileNotFoundException only shows a toast. The cleanup below
                                // runs in either case.
                                ReceivedFile receivedFile = new ReceivedFile(activity.getApplicationContext(), uri);
                                receivedFile.openFile();
                            }catch(FileNotFoundException e)
                            {
                            	Toast.makeText(activity.themedContext, activity.getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                            	e.printStackTrace();
                            }
                            // Clears notification 301 and resets the stored success and fail
                            // counts and the result rows. As a result, TransferNotifier's next
                            // totals add to 0 instead of to this session's numbers.
                            activity.notificationManager.cancel(301);
                            SmartBeamUtil.putIntPref(context, "pref_noti_success", 0);
                        	SmartBeamUtil.putIntPref(context, "pref_noti_fail", 0);
                        	context.getContentResolver().delete(SmartBeamResultProvider.contentUri, null, null);
                            activity.finish();
                        }
                        
                        

                    }
                } else
                if(SmartBeamUtil.getIntPref(activity.getApplicationContext(), "Pref_Activity") == 1 && activity.isSender)
                {
                    LogUtil.logDebug("SmartBeamProgressActivity", "Complete Sender" + activity.fileName);
                    LogUtil.logDebug("SmartBeamProgressActivity", "count : " + receivedCount);
                    // Uses the same extras that TransferNotifier puts on its send-complete
                    // notification intent, so both routes open SmartBeamCompleteActivity the same
                    // way.
                    Intent completeIntent = new Intent(activity.getApplicationContext(), SmartBeamCompleteActivity.class);
                    completeIntent.putExtra("intentkind", 401);
                    if(receivedCount > 1)
                    {
                        int fileCount;
                        // The total comes from the service that matches the share mode. That field
                        // is read without a null check, so it must be set at this point.
                        if(activity.isWfdShare)
                        {
                            fileCount = activity.wfdService.fileCount;
                            completeIntent.putExtra("totalNum", fileCount);
                        } else
                        {
                            fileCount = activity.btService.fileCount;
                            completeIntent.putExtra("totalNum", fileCount);
                        }
                        completeIntent.putExtra("ismulti", true);
                        completeIntent.putExtra("iscomplete", true);
                        completeIntent.putExtra("issender", true);
                        activity.startActivity(completeIntent);
                    } else
                    {
                        completeIntent.putExtra("ismulti", false);
                        completeIntent.putExtra("filename", activity.fileName);
                        completeIntent.putExtra("iscomplete", true);
                        completeIntent.putExtra("issender", true);
                        activity.startActivity(completeIntent);
                    }
                    // Both services are told to exit with "Complete" whatever the mode, and each
                    // one is skipped when it is null.
                    if(activity.btService != null)
                        activity.btService.exit("Complete");
                    if(activity.wfdService != null)
                        activity.wfdService.exit("Complete");
                    activity.finish();
                } else
                {
                    if(activity.btService != null)
                        activity.btService.exit("Complete");
                    if(activity.wfdService != null)
                        activity.wfdService.exit("Complete");
                    activity.finish();
                }
            } else
            {
                // Here the exit reason is "Canceled" instead of "Complete". The activity finishes
                // afterwards, the same as after completion.
                if(activity.btService != null)
                    activity.btService.exit("Canceled");
                if(activity.wfdService != null)
                    activity.wfdService.exit("Canceled");
                activity.finish();
            }
        }
    }
}
