package com.almero.app.smartbeam.bt;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.almero.app.smartbeam.BeamConstants;
import com.almero.app.smartbeam.LogUtil;

import java.io.IOException;

/**
 * This thread runs while listening for incoming connections. It behaves like a server-side client. 
 * It runs until a connection is accepted (or until cancelled).
 */
class AcceptThread extends Thread {
        
	final BluetoothTransferManager owner;
	private final BluetoothServerSocket serverSocket;

    public AcceptThread(BluetoothTransferManager owner) {
        
    	this.owner = owner;
    	
    	BluetoothServerSocket tmp = null;

        // Create a new listening server socket
        try {
            // Listens on the same UUID that ConnectThread dials. The insecure variant does not
            // require an authenticated link. If listening fails, serverSocket stays null.
            tmp = owner.adapter.listenUsingInsecureRfcommWithServiceRecord("SmartBeamBT", BeamConstants.sppUuid);
        } catch (IOException e) {
        	LogUtil.logError("SmartBeamTransferBT", "listen() failed");
            e.printStackTrace();
        }
        serverSocket = tmp;
    }

    public void cancel() {
    	LogUtil.logDebug("SmartBeamTransferBT", "cancel" + this);
    	
        try {
            // Closing the server socket makes a blocked accept() throw, which breaks out of run().
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
        	LogUtil.logError("SmartBeamTransferBT", "close() of server failed");
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
    	LogUtil.logDebug("SmartBeamTransferBT", "BEGIN mAcceptThread" + this);
        setName("AcceptThread");
        BluetoothSocket socket = null;

        // Listen to the server socket if we're not connected
        while (owner.state != 4) {
            try {
                // This is a blocking call and will only return on a successful connection or an exception
                // With no listener there is nothing to accept, so the thread ends.
                if(serverSocket != null)
                	socket = serverSocket.accept();
                else
                	break;
            } catch (IOException e) {
            	LogUtil.logError("SmartBeamTransferBT", "accept() failed");
                e.printStackTrace();
                break;
            }

            // If a connection was accepted
            if (socket != null) {
                // Locks the manager, so resetState cannot run between the state check and
                // onConnected.
                synchronized (owner) {
                    switch (owner.state) {
                    case 2:
                    case 3:
                        // Situation normal. Start the connected thread.
                        owner.onConnected(socket, socket.getRemoteDevice(), owner.isSender);
                        break;
                    case 0:
                    case 4:
                        // Either not ready or already connected. Terminate new socket.
                        try {
                            socket.close();
                        } catch (IOException e) {
                        	LogUtil.logError("SmartBeamTransferBT", "Could not close unwanted socket");
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
        LogUtil.logDebug("SmartBeamTransferBT", "END mAcceptThread");

    }

}
