/*
 * Handles the cancel button on the progress screen by calling cancelFileTransfer on btService or
 * wfdService, picked by the activity's isWfdShare flag. The activity's answer to
 * queryServiceState("info='is_progress'") only chooses the log line and whether the screen closes:
 * the activity finishes only when that query is false, and stays open otherwise.
 */
package com.almero.app.smartbeam;

import android.view.View;

class CancelClickListener
    implements View.OnClickListener
{

    final SmartBeamProgressActivity activity;

    CancelClickListener(SmartBeamProgressActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        LogUtil.logInfo("SmartBeamProgressActivity", "pressed cancel button");
        if(activity.queryServiceState("info='is_progress'"))
        {
            LogUtil.logDebug("SmartBeamProgressActivity", "Progressing");
            if(!activity.isWfdShare)
            {
                // Each service field is null until the binding connects and again after it drops,
                // so every cancel call is guarded.
                if(activity.btService != null)
                    activity.btService.cancelFileTransfer();
            } else
            {
                if(activity.wfdService != null)
                    activity.wfdService.cancelFileTransfer();
            }
        } else
        {
            LogUtil.logDebug("SmartBeamProgressActivity", "Connecting");
            if(!activity.isWfdShare)
            {
                if(activity.btService != null)
                    activity.btService.cancelFileTransfer();
            } else
            {
                if(activity.wfdService != null)
                    activity.wfdService.cancelFileTransfer();
            }
            activity.finish();
        }
    }
}
