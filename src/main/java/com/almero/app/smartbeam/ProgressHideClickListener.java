package com.almero.app.smartbeam;

import android.view.View;

class ProgressHideClickListener
    implements android.view.View.OnClickListener
{

    final SmartBeamProgressActivity activity;

    ProgressHideClickListener(SmartBeamProgressActivity smartbeamprogressactivity1)
    {
        activity = smartbeamprogressactivity1;
    }

    /**
     * Finishes the screen without calling cancelTransfer on either service.
     */
    public void onClick(View view)
    {
        LogUtil.logInfo("SmartBeamProgressActivity", "pressed hide button");
        activity.finish();
    }
}
