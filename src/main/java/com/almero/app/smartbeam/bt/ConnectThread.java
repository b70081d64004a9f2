package com.almero.app.smartbeam.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.almero.app.smartbeam.BeamConstants;
import com.almero.app.smartbeam.LogUtil;

import java.io.IOException;

/**
 * This thread runs while attempting to make an outgoing connection with a device. 
 * It runs straight through; the connection either succeeds or fails.
 */
class ConnectThread extends Thread {
            
	final BluetoothTransferManager owner;
	private final BluetoothSocket socket;
    private final BluetoothDevice device;

    public ConnectThread(BluetoothTransferManager owner, BluetoothDevice device) {

    	this.owner = owner;
    	this.device = device;
    	BluetoothSocket tmp = null;

        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        try {
            // Uses the same UUID as the AcceptThread listener. If creation fails, socket stays
            // null.
            tmp = device.createInsecureRfcommSocketToServiceRecord(BeamConstants.sppUuid);
        } catch (IOException e) {
        	LogUtil.logError("SmartBeamTransferBT", "create() failed");
            e.printStackTrace();
        }
        socket = tmp;
    }

    public void cancel() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        	LogUtil.logError("SmartBeamTransferBT", "close() of socket failed");
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
    	LogUtil.logInfo("SmartBeamTransferBT", "BEGIN mConnectThread");
        setName("ConnectThread");

        // The socket could not be created, so the connection fails at once.
        if (socket == null) {
            owner.handler.obtainMessage(-1, "connection failed").sendToTarget();
            return;
        }

        // Always cancel discovery because it will slow down a connection
        owner.adapter.cancelDiscovery();

        // Make a connection to the BluetoothSocket
        try {
            // This is a blocking call and will only return on a successful connection or an exception
            try{
    		    // Waits 3 s before connecting. An interrupt only cuts the wait short, and the
    		    // connect still happens.
    		    Thread.sleep(3000);
            }catch(InterruptedException ie){
            	ie.printStackTrace();
            }
            // Blocks until connected or until an IOException. cancel() closing the socket from
            // another thread makes it throw.
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
            	LogUtil.logError("SmartBeamTransferBT", "unable to close()  socket during connection failure");
                e2.printStackTrace();
            }
            
            // Failure is reported as -1, and the thread ends without calling onConnected.
            owner.handler.obtainMessage(-1, "connection failed").sendToTarget();
            e.printStackTrace();
            return;
        }

        // Reset the ConnectThread because we're done
        synchronized (this) {
            // Cleared before onConnected, because onConnected would otherwise cancel this thread
            // and close the very socket being handed over.
            owner.connectThread = null;
        }
        
        owner.onConnected(socket, device, owner.isSender);    
    }

}
