/*
 * Shows a short toast with the androidbeam_noti_transfer_x string for every message, whatever it
 * holds, using the activity's themeContext as the toast's context.
 */
package com.almero.app.smartbeam;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class HelpActivityHandler extends Handler
{

    final SmartBeamNFCHelpActivity activity;

    HelpActivityHandler(SmartBeamNFCHelpActivity activity)
    {
        this.activity = activity;
    }

    public void handleMessage(Message message)
    {
        Toast.makeText(activity.themeContext, activity.getResources().getString(R.string.androidbeam_noti_transfer_x), Toast.LENGTH_SHORT).show();
    }
}
