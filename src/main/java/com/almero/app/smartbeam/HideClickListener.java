/*
 * On click, cancels notification 303 when the activity's m_bIsSender is set and 301 otherwise,
 * then finishes that activity.
 */
package com.almero.app.smartbeam;

import android.view.View;

class HideClickListener implements View.OnClickListener {
    final SmartBeamCompleteActivity activity;

    HideClickListener(SmartBeamCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LogUtil.logInfo("SmartBeamCompleteActivity", "pressed hide button ");
        int id = activity.m_bIsSender ? 303 : 301;
        activity.mNotificationManager.cancel(id);
        activity.finish();
    }
}
