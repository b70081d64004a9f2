package com.almero.app.smartbeam.wfd;

import com.almero.app.smartbeam.LogUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This thread runs while listening for incoming connections. It behaves like a
 * server-side client. It runs until a connection is accepted (or until
 * cancelled).
 */
class AcceptThread extends Thread {
    // The local server socket
    private final ServerSocket serverSocket;
    final TransferManager manager;
    
    public AcceptThread(TransferManager manager) {
        // Create a new listening server socket
        this.manager = manager;
        ServerSocket tmp = null;
        try {
            tmp = new ServerSocket(8988);
        } catch (IOException e) {
            LogUtil.logError("SmartBeamTransferWD", "listen() failed");
            e.printStackTrace();
        }
        serverSocket = tmp;
    }

    public void closeServer() {
        LogUtil.logDebug("SmartBeamTransferWD", "cancel" + this);
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            LogUtil.logError("SmartBeamTransferWD", "close() of server failed");
            e.printStackTrace();
        }
    }

    public void run() {
        LogUtil.logDebug("SmartBeamTransferWD", "BEGIN mAcceptThread" + this);
        setName("AcceptThread");
        Socket socket = null;

        // Listen to the server socket if we're not connected
        while (manager.state != 4) {
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                LogUtil.logDebug("SmartBeamTransferWD", "Running AcceptThread" + this);
                
                // With no listener (the port is taken) there is nothing to accept, so the thread ends.
                if (serverSocket != null)
                    socket = serverSocket.accept();
                else
                    break;
            } catch (IOException e) {
                LogUtil.logError("SmartBeamTransferWD", "accept() failed");
                e.printStackTrace();
                break;
            }

            // If a connection was accepted
            if (socket != null) {
                synchronized (this) {
                    switch (manager.state) {
                        case 2:
                        case 3:
                            // Situation normal. Start the connected thread.
                            manager.onConnected(socket, manager.isSender);
                            break;
                        case 0:
                        case 4:
                            // Either not ready or already connected. Terminate
                            // new socket.
                            try {
                                socket.close();
                            } catch (IOException e) {
                                LogUtil.logError("SmartBeamTransferWD", "Could not close unwanted socket");
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        }
        LogUtil.logDebug("SmartBeamTransferWD", "END mAcceptThread");
    }
}
