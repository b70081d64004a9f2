/*
 * Click handler bound to one progress screen when it is built: each click logs the press and then
 * finishes that screen, and does nothing more.
 */
package com.almero.app.smartbeam;

import android.view.View;

class ProgressHideClickListener
    implements View.OnClickListener
{

    final SmartBeamProgressActivity activity;

    ProgressHideClickListener(SmartBeamProgressActivity activity)
    {
        this.activity = activity;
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
