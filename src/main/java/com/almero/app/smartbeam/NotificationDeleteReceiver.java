/*
 * Handles the result notification being swiped away. It closes the result activity, deletes every
 * stored transfer result row through the provider, and resets the success and fail counters to
 * zero.
 */
package com.almero.app.smartbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NotificationDeleteReceiver extends BroadcastReceiver {
	
	final SmartBeamTransferResultActivity activity;
	
	NotificationDeleteReceiver(SmartBeamTransferResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		// Broadcasts with any other action are ignored.
		if (action.equals("Notification_deleted")) {
			activity.finish();
			activity.getApplicationContext().getContentResolver().delete(SmartBeamResultProvider.contentUri, null, null);
			SmartBeamUtil.putIntPref(activity.getApplicationContext(), "pref_noti_success", 0);
			SmartBeamUtil.putIntPref(activity.getApplicationContext(), "pref_noti_fail", 0);
		}
		
	}

}
