package com.almero.app.smartbeam;

import android.view.View;

/**
 * Click listener that only finishes the help activity passed in.
 */
class FinishClickListener
    implements android.view.View.OnClickListener
{

    final SmartBeamNFCHelpActivity activity;

    FinishClickListener(SmartBeamNFCHelpActivity smartbeamnfchelpactivity)
    {
        activity = smartbeamnfchelpactivity;
    }

    public void onClick(View view)
    {
        activity.finish();
    }
}
