/*
 * Keeps the progress activity's service field in step with the binding. On connect it casts the
 * binder to BtBinder or WfdBinder, chosen by isWfdShare, and stores the service it returns; on
 * disconnect it nulls that same field. isWfdShare must match the bound service whenever a callback
 * arrives.
 */
package com.almero.app.smartbeam;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.almero.app.smartbeam.bt.BtBinder;
import com.almero.app.smartbeam.wfd.WfdBinder;

class ProgressServiceConnection
    implements ServiceConnection
{

    final SmartBeamProgressActivity activity;

    ProgressServiceConnection(SmartBeamProgressActivity activity)
    {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        if(!activity.isWfdShare)
        {
            activity.btService = ((BtBinder)ibinder).getService();
        } else
        {
            activity.wfdService = ((WfdBinder)ibinder).getService();
        }
    }

    public void onServiceDisconnected(ComponentName componentname)
    {
        // Only the field for the current mode is cleared, and the other keeps whatever it held.
        if(!activity.isWfdShare)
            activity.btService = null;
        else
            activity.wfdService = null;
    }
}
