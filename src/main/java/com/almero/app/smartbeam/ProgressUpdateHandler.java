/*
 * Redraws the byte text, the bar and the percentage on every message. It reads
 * activity.transferredBytes and maxSize rather than the message, so senders must set
 * transferredBytes before posting.
 */
package com.almero.app.smartbeam;

import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

class ProgressUpdateHandler extends Handler
{

    final SmartBeamProgressActivity activity;

    ProgressUpdateHandler(SmartBeamProgressActivity activity)
    {
        this.activity = activity;
    }

    public void handleMessage(Message message)
    {
        super.handleMessage(message);
        activity.currentValueView.setText(Formatter.formatFileSize(activity.getApplicationContext(), activity.transferredBytes.longValue()));
        // The cast truncates, so 995 or 999 of 1000 bytes both give 99, which is then shown as
        // 100.
        activity.progressPercent = (int)((double)activity.transferredBytes.longValue() / (double)activity.maxSize.longValue() * 100D);
        if(activity.progressPercent == 99)
            activity.progressPercent = 100;
        activity.progressBar.setProgress(activity.progressPercent);
        activity.percentView.setText(String.valueOf(activity.progressPercent));
    }
}
