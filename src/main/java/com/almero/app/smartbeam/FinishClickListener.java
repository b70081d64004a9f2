/*
 * Closes the help activity it was built with whenever the view it is attached to is clicked.
 */
package com.almero.app.smartbeam;

import android.view.View;

class FinishClickListener
    implements View.OnClickListener
{

    final SmartBeamNFCHelpActivity activity;

    FinishClickListener(SmartBeamNFCHelpActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(View view)
    {
        activity.finish();
    }
}
