package com.almero.app.smartbeam.wfd;

import com.almero.app.smartbeam.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This thread runs while attempting to make an outgoing connection with a
 * device. It runs straight through; the connection either succeeds or fails.
 */
class ConnectThread extends Thread {
    private final Socket socket;
    private final String host;
    private final int port;
    final TransferManager manager;
    
    public ConnectThread(TransferManager manager, String host, int port) {
        this.manager = manager;
        this.host = host;
        this.port = port;
        this.socket = new Socket();
        
        LogUtil.logError("SmartBeamTransferWD", host + " / " + port);
    }

    public void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            LogUtil.logError("SmartBeamTransferWD", "close() of socket failed");
            e.printStackTrace();
        }
    }

    public void run() {
        LogUtil.logInfo("SmartBeamTransferWD", "BEGIN mConnectThread");
        setName("ConnectThread");

        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            socket.bind(null);
            socket.connect((new InetSocketAddress(host, port)), 10000);
        } catch (IOException e) {
            // Close the socket
            try {
                socket.close();
            } catch (IOException e2) {
                LogUtil.logError("SmartBeamTransferWD", "unable to close()  socket during connection failure");
                e2.printStackTrace();
            }
            manager.handler.obtainMessage(-1, "connection failed").sendToTarget();
            e.printStackTrace();
            return;
        }

        // Reset the ConnectThread because we're done
        synchronized (this) {
            manager.connectThread = null;
        }

        // Start the connected thread
        manager.onConnected(socket, manager.isSender);
    }
}
