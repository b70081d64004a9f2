/*
 * Builds and posts the status-bar notifications for a transfer: a connecting or preparing notice,
 * an ongoing progress notice, and a final complete or cancelled notice. The connecting and
 * progress notices share id 300, so each one replaces the last; the final notice uses 303 on the
 * sending side and 301 on the receiving side, after the id-300 notice is cancelled. The progress
 * notice's action sends "CANCEL_SMARTBEAM_NOTIFICATION", and dismissing a final notice sends
 * "Notification_deleted". On the receiving side, final notices keep running success and fail
 * totals in the "pref_noti_success" and "pref_noti_fail" preferences, adding to them when the
 * result provider holds more than one row. Nothing is posted while the manager is null: after the
 * four-argument constructor, the manager is set only by showTransferProgress or showConnecting.
 */
package com.almero.app.smartbeam;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class TransferNotifier
{

    private Builder builder;
    private Context context;
    /**
     * This is the last notification built. postNotification always posts this field, so it must be
     * rebuilt before each post.
     */
    public Notification notification;
    private NotificationManager notificationManager;
    private String title;
    private Bitmap largeIcon;
    private String filename;
    private String contentText;
    /**
     * Set by the first showTransferCancelled call, after which any later call on this instance
     * returns at once.
     */
    private  boolean cancelled;
    private  Long sentBytes = 0L;
    /**
     * totalBytes is the divisor in updateProgress, so it must be set and nonzero before updates
     * begin. It stays 0 after the one-argument constructor.
     */
    private  Long totalBytes = 0L;
    /**
     * A raw list of names. Entry 0 sets the sender's text, and entries 0 and 1 decide
     * hasMultipleFiles.
     */
    private ArrayList filenames;
    private boolean hasMultipleFiles;
    /**
     * index is only ever set to 0, so the first list entry is the one that is displayed and passed
     * on.
     */
    private  int index;

    /**
     * Display text comes from filename through getFileName, and stays null when filename is null.
     * The manager and builder are left null here, so showTransferProgress or showConnecting must
     * run before anything can be posted.
     */
    public TransferNotifier(Context context, Long totalBytes, String filename, ArrayList filenames)
    {
        this.context = context;
        this.totalBytes = totalBytes;
        this.filename = filename;
        this.filenames = filenames;
        if (filename != null)
            contentText = SmartBeamUtil.getFileName(filename);
    }

    /**
     * On a new instance both null checks pass, so this constructor always creates the manager and
     * the builder but leaves totalBytes at 0.
     */
    public TransferNotifier(Context context)
    {
        this.context = context;
        if (notificationManager == null)
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (builder == null)
            builder = new Builder(context);
    }

    /**
     * Using the notification id as the request code, together with FLAG_CANCEL_CURRENT, gives each
     * id its own delete intent and replaces any earlier one for the same id.
     */
    private PendingIntent createDeleteIntent(int id)
    {
        Intent deleteIntent = new Intent("Notification_deleted");
        return PendingIntent.getBroadcast(context, id, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void cancelNotification()
    {
        // Only the id-300 notice is removed. Final notices under 301 or 303 stay.
        if (notificationManager != null)
            notificationManager.cancel(300);
    }

    public void postNotification(int id)
    {
        // Does nothing while notificationManager is null.
        if (notificationManager != null)
            notificationManager.notify(id, notification);
    }

    public void setTotalBytes(long totalBytes)
    {
        this.totalBytes = totalBytes;
    }

    public void updateProgress(Long sentBytes)
    {
        this.sentBytes = sentBytes;
        // The bar value is (totalBytes - sentBytes) / totalBytes * 100, truncated: totalBytes 1000
        // and sentBytes 250 give 75. The builder from the last show call is reused, so its title,
        // text and intents carry over, and each update reposts under id 300.
        builder.setProgress(100, (int)(((double)totalBytes.longValue() - (double)sentBytes.longValue()) / (double)totalBytes.longValue() * 100D), false);
        notification = builder.build();
        postNotification(300);
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
        // The new text reaches a notification only when a show method puts it on a fresh builder.
        // updateProgress keeps the old builder's text.
        contentText = SmartBeamUtil.getFileName(filename);
    }

    public void showTransferProgress(boolean issender)
    {
        // These defaults are the sender's icons. The receiving branch replaces both of them.
        int smallIconId = R.drawable.stat_sys_upload;
        Bitmap largeIconBitmap = null;
        if(issender)
        {
        	title = context.getString(R.string.app_name) + " : " + context.getString(R.string.file_sending);
        	smallIconId = R.drawable.stat_sys_upload;
        	// largeIconBitmap is used for this progress notice, while largeIcon is kept for the
        	// complete notice built later.
        	largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_sys_upload);
        	largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_sys_upload_done_static);
	        // The sender shows the first listed name. Multiple files count only when a second
	        // entry exists and is non-empty: ["a", ""] gives false, and ["a", "b"] gives true.
	        if(filenames != null)
	        {
		        index = 0;
		        int fileSize = filenames.size();
		        contentText = SmartBeamUtil.getFileName((String)filenames.get(index));
		        if(fileSize > 1)
		        	hasMultipleFiles = (filenames.get(1) != null) && (((String)filenames.get(1)).length() != 0);
	        }
     
        } else
        {
	        title = context.getString(R.string.app_name) + " : " + context.getString(R.string.file_receiving);
	        smallIconId = R.drawable.stat_sys_download;
	        largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_sys_download);
	        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_sys_download_done_static);
	        // The receiver counts any non-empty first entry as multiple files, which is a
	        // different test from the sender's check on the second entry.
	        if(filenames != null && filenames.get(0)!=null && ((String)filenames.get(0)).length() != 0)
	        {
	        	hasMultipleFiles = true;
	        	smallIconId = R.drawable.stat_sys_download;
	        }
        
        }
         // For a multi-file sender, filename becomes the first list entry, and the tap intent
         // below carries it.
         if(issender && hasMultipleFiles && filenames != null)
        	filename = (String)filenames.get(index);

        // The manager and builder are recreated on each call, so nothing from an earlier builder
        // carries over into this notice.
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Builder(context);
        // Tapping reopens SmartBeamProgressActivity with maxvalue, the names and the flags.
        // Request code 300 with FLAG_UPDATE_CURRENT makes later calls update the extras of that
        // same pending intent.
        Intent intent = new Intent(context, SmartBeamProgressActivity.class);
        intent.putExtra("intentkind", 401);
        intent.putExtra("maxvalue", totalBytes);
        intent.putExtra("filename", filename);
        intent.putExtra("filename_multi", filenames);
        intent.putExtra("filesize", Long.valueOf(0));
        intent.putExtra("iscomplete", false);
        intent.putExtra("issender", issender);
        intent.putExtra("isconneting", false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 300, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        // The cancel action fires a broadcast. FLAG_CANCEL_CURRENT drops any earlier pending
        // intent for that broadcast before making a new one.
        Intent cancel_intent = new Intent("CANCEL_SMARTBEAM_NOTIFICATION");
        PendingIntent clearIntent = PendingIntent.getBroadcast(context, 300, cancel_intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // setOngoing(true) keeps the notice from being swiped away while it is showing.
        builder.setContentIntent(contentIntent).setSmallIcon(smallIconId).setLargeIcon(largeIconBitmap)
        .setTicker(title).setContentTitle(title).setContentText(contentText)
        .setWhen(System.currentTimeMillis()).setOngoing(true)
        .addAction(R.drawable.pt_ic_clear_default, context.getResources().getString(R.string.cancel), clearIntent);
        notification = builder.build();
        postNotification(300);

    }

    public void showTransferComplete(boolean issender, int receivedCount)
    {
    	Cursor cursor = null;
        // success starts as receivedCount and fail as 0. Only the receiving paths may add the
        // stored totals to them.
        int success = receivedCount;
        int fail = 0;
        String result = null;
        int smallIconId;
        Intent intent;
        PendingIntent contentIntent;
        int notiId = -1;
        if (issender)
        {
            title = context.getString(R.string.app_name) + " : "
                    + context.getString(R.string.file_send_complete);
            smallIconId = R.drawable.stat_sys_upload_done_static;
            notiId = 303;
        } else
        {
            title = context.getString(R.string.app_name) + " : "
                    + context.getString(R.string.file_receive_complete);
            smallIconId = R.drawable.stat_sys_download_done_static;
            notiId = 301;
            // Only the receiver queries the result provider. Its row count chooses between the
            // result list and the single-file tap action.
            cursor = context.getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
        }

        // The id-300 notice is removed before the final notice is posted under notiId.
        cancelNotification();
        sentBytes = 0L;
        builder = new Builder(context);
        // A receivedCount above 1 takes the multi-file path on both sides.
        if(receivedCount > 1)
        {
            if(issender)
            {
                intent = new Intent(context, SmartBeamCompleteActivity.class);
            } else
            {
            	intent = new Intent(context, SmartBeamTransferResultActivity.class);
            	success = receivedCount;
            	// Stored totals are added only when the provider has more than one row. With
            	// receivedCount 2, stored success 3 and stored fail 1, the result is 5 successful
            	// and 1 failed. With zero or one row the stored values are overwritten with 2 and
            	// 0.
            	if (cursor != null && cursor.getCount() > 1)
            	{
            	   	// -1 means the preference has not been stored yet
            	   	int saveSuccess = SmartBeamUtil.getIntPref(context, "pref_noti_success");
            	   	fail = SmartBeamUtil.getIntPref(context, "pref_noti_fail");
            	   	if(saveSuccess != -1)
            	   		success += saveSuccess;
            	   	if(fail == -1)
            	   		fail = 0;
            	}
            	// The totals are stored here so that a later completion or cancel can add to them.
            	SmartBeamUtil.putIntPref(context, "pref_noti_success", success);
            	SmartBeamUtil.putIntPref(context, "pref_noti_fail", fail);
            }
            intent.putExtra("ismulti", true);
            intent.putExtra("totalNum", success);
            intent.putExtra("intentkind", 401);
            intent.putExtra("iscomplete", true);
            intent.putExtra("issender", issender);
            contentIntent = PendingIntent.getActivity(context, notiId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (issender)
        {
            // Single-file sender: tapping opens SmartBeamCompleteActivity with the file name.
            intent = new Intent(context, SmartBeamCompleteActivity.class);
            intent.putExtra("ismulti", false);
            intent.putExtra("filename", filename);
            intent.putExtra("iscomplete", true);
            intent.putExtra("issender", true);
            intent.putExtra("intentkind", 401);
            contentIntent = PendingIntent.getActivity(context, notiId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else
        {
            LogUtil.logDebug("SmartBeam", "MultiFile Received");
            // Single-file receiver: with more than one provider row, the tap opens the result list
            // and the stored totals are added as above. Otherwise the tap sends a "File_Play"
            // broadcast and the stored totals become receivedCount and 0.
            if(cursor != null && cursor.getCount() > 1)
            {
                intent = new Intent(context, SmartBeamTransferResultActivity.class);
                contentIntent = PendingIntent.getActivity(context, notiId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            	success = receivedCount;
            	int saveSuccess = SmartBeamUtil.getIntPref(context, "pref_noti_success");
            	fail = SmartBeamUtil.getIntPref(context, "pref_noti_fail");
            	if(saveSuccess != -1)
            		success += saveSuccess;
            	if(fail == -1)
            		fail = 0;
            } else
            {
            	success = receivedCount;
            	contentIntent = PendingIntent.getBroadcast(context, 0, new Intent("File_Play"), 0);
            }
        	SmartBeamUtil.putIntPref(context, "pref_noti_success", success);
        	SmartBeamUtil.putIntPref(context, "pref_noti_fail", fail);
        }

        result = success + " " + context.getString(R.string.successful) + " , "
                + fail + " " + context.getString(R.string.failed);
        builder.setContentIntent(contentIntent).setSmallIcon(smallIconId).setLargeIcon(largeIcon)
        .setTicker(title).setContentTitle(title).setContentText(result)
        .setWhen(System.currentTimeMillis()).setOngoing(false)
        		.setDeleteIntent(createDeleteIntent(notiId));
        // Auto-cancel is set only for a receiver with exactly one success, so tapping that notice
        // dismisses it. Other final notices stay until swiped, which fires the delete intent.
        if(success == 1 && !issender)
        	builder.setAutoCancel(true);
        notification = builder.build();
        postNotification(notiId);
        // The cursor stays open until every count read is done. For the sender it is null.
        if(cursor!=null)
    		cursor.close();
    		
    }
    /**
     * Reuses id 300, so a later progress notification replaces this one. With isConnecting the
     * text is "connecting" and a ticker is set; otherwise it is "preparing" with no ticker.
     */
    public void showConnecting(boolean issender, boolean isConnecting)
    {
        PendingIntent contentIntent;
        Intent intent;
        String result;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Builder(context);
        intent = new Intent(context, SmartBeamProgressActivity.class);
        intent.putExtra("intentkind", 401);
        intent.putExtra("iscomplete", false);
        intent.putExtra("issender", issender);
        intent.putExtra("isconneting", true);
        contentIntent = PendingIntent.getActivity(context, 300, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (isConnecting)
        {
            result = context.getString(R.string.app_name) + " : "
                    + context.getString(R.string.connecting);
            builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.stat_sys_smartbeam).setTicker(result)
            .setContentTitle(context.getString(R.string.app_name)).setContentText(result)
            .setWhen(System.currentTimeMillis()).setOngoing(true);
        } else
        {
            result = context.getString(R.string.app_name) + " : "
                + context.getString(R.string.preparing);
            builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.stat_sys_smartbeam)
            .setContentTitle(context.getString(R.string.app_name)).setContentText(result)
            .setWhen(System.currentTimeMillis()).setOngoing(true);
        }
        notification = builder.build();
        postNotification(300);
    }
    public void showTransferCancelled(boolean multi, boolean issender, int complete, int total)
    {
    	int smallIconId = 0;
    	Cursor cursor = null;
        Intent intent;
        String result;
        int fail = 0;
        int success = 0;
        int notiId = -1;
        // Only the first call on an instance posts anything, since the shown code never clears the
        // flag.
        if(cancelled)
        	return;
        cancelled = true;
        if(issender)
        {
            title = this.context.getString(R.string.app_name) + " : "
                    + this.context.getString(R.string.file_send_canceled);
            notiId = 303;
        } else
        {
            title = context.getString(R.string.app_name) + " : "
                    + context.getString(R.string.file_receive_canceled);
            notiId = 301;
            cursor = context.getContentResolver().query(SmartBeamResultProvider.contentUri, null, null, null, null);
        }
        // Both sides use the cancel icon, and largeIcon is overwritten with it for this notice.
        smallIconId = R.drawable.stat_cancel_share;
        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_cancel_share);
        cancelNotification();

        sentBytes = 0L;
        builder = new Builder(context);
        if(multi)
        {
            if(!issender)
            {
                // A receiver with no provider rows and nothing completed goes to
                // SmartBeamCompleteActivity and starts fresh totals: total 3 with complete 0
                // stores 0 successful and 3 failed.
                if(cursor != null && cursor.getCount() == 0 && complete == 0)
                {
                	intent = new Intent(context, SmartBeamCompleteActivity.class);
                	intent.putExtra("issender", issender);
                	intent.putExtra("iscancel", true);
                	intent.putExtra("ismulti", multi);
                	intent.putExtra("totalNum", total);
                	intent.putExtra("count", complete);
                	success = complete;
                	fail = total - complete;
                	SmartBeamUtil.putIntPref(context, "pref_noti_success", success);
                	SmartBeamUtil.putIntPref(context, "pref_noti_fail", fail);
                }
                else
                {
                	intent = new Intent(context, SmartBeamTransferResultActivity.class);
            	// Stored totals are merged only when there is more than one row. For example,
            	// total 4, complete 1, stored success 2 and stored fail 1 give success 1+2 = 3 and
            	// fail 3+1 = 4.
            	if (cursor != null && cursor.getCount() > 1)
            	{
            		fail = total - complete;
	                int prefSuccess = SmartBeamUtil.getIntPref(context, "pref_noti_success");
	                int prefFail = SmartBeamUtil.getIntPref(context, "pref_noti_fail");
	
	                if(prefSuccess != -1)
	                {
	                    success = complete + prefSuccess;
	                } else
	                {
	                    success = complete;
	                }  
	                
	                // With no stored fail count, fail is recomputed from the merged success: total
	                // 4, complete 1 and stored success 2 give fail 4-3 = 1.
	                if(prefFail != -1)
	                {
	                	fail += prefFail;	
	                } else
	                {
	                	fail = total - success;
	                }  
            	}
            	else
            	{
            		success = complete;
            		fail = total - complete;
            	}
	            	SmartBeamUtil.putIntPref(context, "pref_noti_success", success);
	            	SmartBeamUtil.putIntPref(context, "pref_noti_fail", fail);
                }
            } else
            {
                // The sender never reads the stored totals. Its counts come only from the
                // arguments, and this branch stores nothing.
                intent = new Intent(context, SmartBeamCompleteActivity.class);
                intent.putExtra("issender", issender);
                intent.putExtra("iscancel", true);
                intent.putExtra("ismulti", multi);
                intent.putExtra("totalNum", total);
                intent.putExtra("count", complete);
                success = complete;
                fail = total - complete;
            }
           // The text is built after the branches, so it shows any merged counts.
           result = success + " " + this.context.getString(R.string.successful) + " , "
                    + fail + " " + this.context.getString(R.string.failed);
        } else
        {
        	// The single-file path starts from the raw counts on both sides. The cursor is null
        	// for a sender, so a sender always takes the SmartBeamCompleteActivity branch.
        	success = complete;
            fail = total - complete;
            if (cursor != null && cursor.getCount() > 1)
        	{     					
                int prefSuccess = SmartBeamUtil.getIntPref(context, "pref_noti_success");
                int prefFail = SmartBeamUtil.getIntPref(context, "pref_noti_fail");

                intent = new Intent(context, SmartBeamTransferResultActivity.class);
                if(prefSuccess != -1)
                {
                    success = prefSuccess + complete;
                } else
                {
                    success = complete;
                }  
                
                if(prefFail != -1)
                {
                	fail += prefFail;	
                } else
                {
                	// With no stored fail count, fail falls back to total - complete here, which
                	// differs from the multi-file branch, where it comes from the merged success.
                	fail = total - complete;
                }   
        	}
            else
            {
	            intent = new Intent(context, SmartBeamCompleteActivity.class);
	            intent.putExtra("issender", issender);
	            intent.putExtra("iscancel", true);
	            intent.putExtra("filename", filename);
	            fail = total - complete;
            }
            // Single-file cancels store their totals for the sender as well as the receiver.
            SmartBeamUtil.putIntPref(context, "pref_noti_success", success);
            SmartBeamUtil.putIntPref(context, "pref_noti_fail", fail);
            result = success + " " + this.context.getString(R.string.successful) + " , "
                    + fail + " " + this.context.getString(R.string.failed);
        }
        // Every branch's intent gets the same intentkind. Using notiId as the request code keeps
        // the sender's and receiver's pending intents separate.
        intent.putExtra("intentkind", 401);
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, notiId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent).setSmallIcon(smallIconId).setLargeIcon(largeIcon)
        .setTicker(title).setContentTitle(title).setContentText(result)
        .setWhen(System.currentTimeMillis()).setOngoing(false)
        		.setDeleteIntent(createDeleteIntent(notiId));
        notification = builder.build();
        postNotification(notiId);
    	if(cursor!=null)
    		cursor.close();
    }

}
