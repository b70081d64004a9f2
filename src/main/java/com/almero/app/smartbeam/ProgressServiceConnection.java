package com.almero.app.smartbeam;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound service on the activity. isWfdShare decides which binder type the cast expects,
 * so it must not change while bound.
 */
class ProgressServiceConnection
    implements ServiceConnection
{

    final SmartBeamProgressActivity activity;

    ProgressServiceConnection(SmartBeamProgressActivity smartbeamprogressactivity1)
    {
        activity = smartbeamprogressactivity1;
    }

    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        if(!activity.isWfdShare)
        {
            com.almero.app.smartbeam.bt.SmartBeamTransferServiceBT btservice = ((com.almero.app.smartbeam.bt.BtBinder)ibinder).getService();
            activity.btService = btservice;
        } else
        {
            com.almero.app.smartbeam.wfd.SmartBeamTransferServiceWFD wfdservice = ((com.almero.app.smartbeam.wfd.WfdBinder)ibinder).getService();
            activity.wfdService = wfdservice;
        }
    }

    /**
     * Clears only the field that matches isWfdShare.
     */
    public void onServiceDisconnected(ComponentName componentname)
    {
        if(!activity.isWfdShare)
            activity.btService = null;
        else
            activity.wfdService = null;
    }
}
