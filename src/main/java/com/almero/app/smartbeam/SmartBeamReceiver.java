/*
 * Handles the File_Play broadcast. It opens the file whose URI was saved under received_file_uri,
 * then deletes all transfer results and resets both notification counters.
 */
package com.almero.app.smartbeam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.FileNotFoundException;

public class SmartBeamReceiver extends BroadcastReceiver{
    
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action;
        action = intent.getAction();
        if ("File_Play".equals(action)) {
            LogUtil.logInfo("SmartBeamFlow", "Action : FILE_PLAY");
            String storedUri = SmartBeamUtil.getStringPref(this.context, "received_file_uri");
            // A missing preference yields null; then no file is opened, but the clearing below
            // still runs.
            Uri fileuri = storedUri == null ? null : Uri.parse(storedUri);
            if(fileuri != null){
                ReceivedFile file = null;
                try {
                    file = new ReceivedFile(this.context, fileuri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if(file != null)
                    file.openFile();
            }
            
            // Runs whether or not the file opened; ReceivedFile has already shown its own toast on
            // failure.
            context.getContentResolver().delete(SmartBeamResultProvider.contentUri, null, null);
            SmartBeamUtil.putIntPref(this.context, "pref_noti_success", 0);
            SmartBeamUtil.putIntPref(this.context, "pref_noti_fail", 0);
        }
    }

}
