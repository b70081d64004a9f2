/*
 * Coordinates one peer-to-peer file transfer: it holds an integer state, at most one accept,
 * connect, send and receive thread, and the file details those threads read and write. listen
 * starts an AcceptThread and sets state 2; setDestination starts a ConnectThread to port 8988 and
 * sets state 3. The socket from either path goes to onConnected, which closes the other threads,
 * sets state 4 and starts a ReceiveThread or SendThread according to isSender, while resetState
 * closes everything and sets 0. Every public method except setFileNum is synchronized on this
 * object, so worker-thread callbacks and outside calls take turns.
 */
package com.almero.app.smartbeam.wfd;

import android.os.Handler;

import com.almero.app.smartbeam.LogUtil;
import com.almero.app.smartbeam.TransferController;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;

public class TransferManager implements TransferController{
    private final SmartBeamTransferServiceWFD service;
    /**
     * Package-visible so ConnectThread can clear it once connected, before calling onConnected.
     */
    ConnectThread connectThread;
    private AcceptThread acceptThread;
    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private String captionPath;
    private int fileIndex;
    private boolean isMultiSelect;
    
    /**
     * Starts at -1; the code uses 0 for none, 2 listening, 3 connecting and 4 connected, and
     * AcceptThread keeps accepting until it reads 4.
     */
    int state;
    /**
     * Number of files the receiving side expects; ReceiveThread uses it as its loop bound.
     */
    int fileCount;
    boolean hasNextFile;
    /**
     * Set by setFileName and passed to SendThread; on the receiving side ReceiveThread overwrites
     * it with each saved path.
     */
    String filePath;
    ArrayList fileList;
    Handler handler;
    boolean isSender;
    
    public TransferManager(Handler hand, SmartBeamTransferServiceWFD svc){
        this.handler = hand;
        this.state = -1;
        this.service = svc;
    }
    
    @Override
    public synchronized void startTransfer() {
        service.discoverPeers();
    }
    
    @Override
    public void setFileNum(int num) {
        // 0 and 1 both give 1 and larger counts are kept, so setFileNum(3) gives 3; a negative
        // value leaves fileCount unchanged.
        if(num == 0 || num == 1)
            fileCount=1;
        if(num>1)
            fileCount=num;
    }
    
    @Override
    public synchronized void setRemoteAddress(String address) {
        // The address is not used; this only restarts peer discovery, as startTransfer does.
        service.discoverPeers();
    }

    public synchronized void onConnected(Socket socket, boolean sender) {
        LogUtil.logDebug("SmartBeamTransferWD", "connected");

        // ConnectThread nulls this field before calling in, so when it is the caller its own
        // socket is not closed here.
        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }

        if (receiveThread != null) {
            receiveThread.closeConnection();
            receiveThread = null;
        }
        
        if (acceptThread != null) {
            // When AcceptThread is the caller this closes its own server socket; with state 4 set
            // below, its accept loop ends.
            acceptThread.closeServer();
            acceptThread = null;
        }
        
        // connected
        setState(4);
        if (!sender) {
            receiveThread = new ReceiveThread(this, socket);
            // The message's what is the new state 4, and arg1 is 21 for receiving or 20 for
            // sending.
            handler.obtainMessage(this.getState(), 21, -1).sendToTarget();
            
            receiveThread.start();
        } else {
            sendThread = new SendThread(this, socket, this.filePath, this.captionPath);
            handler.obtainMessage(this.getState(), 20, -1).sendToTarget();
            sendThread.start();
        }
    }

    @Override
    public synchronized void setFileList(ArrayList _fileList) {
        this.fileList = _fileList;
    }

    @Override
    public synchronized void setSender(boolean sender) {
        isSender = sender;
    }

    
    @Override
    public synchronized void resetState() {
        LogUtil.logDebug("SmartBeamTransferWD", "stop");

        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }


        if (acceptThread != null) {
            acceptThread.closeServer();
            acceptThread = null;
        }
        

        if (sendThread != null) {
            sendThread.closeConnection();
            sendThread = null;
        }

        if (receiveThread != null) {
            receiveThread.closeConnection();
            receiveThread = null;
        }
        // none
        setState(0);
    }

    @Override
    public synchronized void setState(int state) {
        LogUtil.logDebug("SmartBeamTransferWD", "setState()" + this.state + " -> "
                + state);
        this.state = state;
    }

    @Override
    public synchronized void setFileName(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public synchronized void setMultiSelect(boolean toggle) {
        isMultiSelect = toggle;
        
    }

    @Override
    public synchronized String getFileName() {
        return this.filePath;
    }

    @Override
    public synchronized void setCaptionName(String captionName) {
        this.captionPath = captionName;
    }

    @Override
    public synchronized long getFileSize() {
        // File.length gives 0 when the path does not exist.
        return (new File(filePath)).length();
    }

    @Override
    public synchronized void setDestination(String destination) {
        
        LogUtil.logDebug("SmartBeamTransferWD", "connect() " + destination);
        
        // connecting
        if (getState() == 3) {
            // An earlier connect attempt is cancelled only while the state is still connecting.
            if (connectThread != null) {
                connectThread.closeSocket();
                connectThread = null;
            }
        }

        if (receiveThread != null) {
            receiveThread.closeConnection();
            receiveThread = null;
        }

        if (sendThread != null) {
            sendThread.closeConnection();
            sendThread = null;
        }

        // Port 8988 is the one AcceptThread listens on. setState(3) runs after start, but
        // onConnected is synchronized on this object, so a connection that completes at once
        // cannot have its state 4 overwritten by this 3.
        connectThread = new ConnectThread(this, destination, 8988);
        connectThread.start();
        setState(3);
        
    }

    @Override
    public synchronized ArrayList getFileList() {
        return fileList;
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    @Override
    public synchronized void listen() {
        LogUtil.logDebug("SmartBeamTransferWD", "listen()");

        if (connectThread != null) {
            connectThread.closeSocket();
            connectThread = null;
        }

        if (receiveThread != null) {
            receiveThread.closeConnection();
            receiveThread = null;
        }      

        if (sendThread != null) {
            sendThread.closeConnection();
            sendThread = null;
        }      

        // listening
        setState(2);

        // An AcceptThread that is already running is kept, so repeated listen calls open only one
        // server socket.
        if (acceptThread == null) {
            acceptThread = new AcceptThread(this);
            acceptThread.start();
        }
    }

    /**
     * When the list is created here, each call inserts the current filePath at fileIndex and
     * advances it, so three received files land at indices 0, 1 and 2 in arrival order.
     */
    public synchronized void addReceivedFile() {
        if(fileList == null){
            fileList = new ArrayList();
            fileIndex = 0;
        }
        fileList.add(fileIndex, filePath);
        
        LogUtil.logDebug("SmartBeamTransferWD", "fileRecv_Next() : " + fileIndex);
        fileList.get(fileIndex);
    
        fileIndex++;
    }

}
