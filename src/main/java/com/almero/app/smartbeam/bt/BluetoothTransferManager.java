/*
 * Holds the settings of one Bluetooth transfer and owns its worker threads. A sender calls
 * startTransfer, which checks the file, sets state 2 and starts an AcceptThread; setRemoteAddress
 * starts a ConnectThread in state 3. Whichever worker connects calls onConnected, which cancels
 * the other workers, sets state 4 and starts either a FileSendThread or a ReceiveThread depending
 * on the sender flag. resetState cancels every worker and may turn Bluetooth off. Errors reach the
 * handler as what -1 with a text.
 */
package com.almero.app.smartbeam.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.almero.app.smartbeam.LogUtil;
import com.almero.app.smartbeam.SmartBeamUtil;
import com.almero.app.smartbeam.TransferController;

import java.io.File;
import java.util.ArrayList;

/**
 * State values: 0 is set by resetState, 1 by onBluetoothOn, 2 by startTransfer (listening), 3
 * by setRemoteAddress (connecting) and 4 by onConnected. Methods touching threads or state lock
 * this manager.
 */
public class BluetoothTransferManager implements TransferController {

	/**
	 * Files expected in one receive session; ReceiveThread loops this many times.
	 */
	int fileCount;
	Handler handler;
	BluetoothAdapter adapter = null;

	private Context context;
	private String sendKey;
	private AcceptThread acceptThread;
	ConnectThread connectThread;
	private ReceiveThread receiveThread;
	private FileSendThread sendThread;
	/**
	 * Paths of received files, appended by saveReceivedFile.
	 */
	ArrayList fileList;
	String filePath;
	/**
	 * Next insertion position in fileList.
	 */
	private int fileIndex;
	/**
	 * Written by ReceiveThread: true while more files of the session remain.
	 */
	boolean hasNext;
	int state;
	boolean isSender;
	private boolean isMultiSelect;
	
	public BluetoothTransferManager(Handler handler, Context context) {
		this.handler = handler;
		state = 0;
		adapter = BluetoothAdapter.getDefaultAdapter();
		this.context = context;
	}

	@Override
	public synchronized void startTransfer() {
		LogUtil.logDebug("SmartBeamTransferBT", "start");
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (receiveThread != null) {
			receiveThread.cancel();
			receiveThread = null;
		}
		if (sendThread != null) {
			sendThread.close();
			sendThread = null;
		}

		// With no path or a path that is not a regular file, the handler gets what -1 and the
		// state stays unchanged.
		if (filePath == null) {
			handler.obtainMessage(-1,
					"it doesnt have filename").sendToTarget();
			return;
		}
		File f = new File(filePath);
		if (!f.isFile()) {
			handler.obtainMessage(-1, "f is not file")
					.sendToTarget();
			return;
		}
		setState(2);
		if (acceptThread == null || !acceptThread.isAlive()) {
			acceptThread = new AcceptThread(this);
			acceptThread.start();
		}
	}

	@Override
	public void setFileNum(int count) {
		// 0 and 1 both give 1, so a receive reads at least one file; a negative count leaves the
		// old value.
		if (count == 1 || count == 0) {
			fileCount = 1;
		}
		if (count > 1) {
			fileCount = count;
		}
	}
	

	/**
	 * start connectedThread 
	 * 
	 * called by acceptThread or connectThread
	 * 
	 * @param socket
	 *            do connect channel opened
	 * @param device
	 *            destination info
	 */

    public synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device, boolean sender) {
        
    	LogUtil.logDebug("SmartBeamTransferBT", "connected");
        
    	if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    	if (receiveThread != null) {
    	    receiveThread.cancel();
    	    receiveThread = null;
    	}
    	if (acceptThread != null) {
    		acceptThread.cancel();
    		acceptThread = null;
    	}
    	// The handler gets what 4 (the new state), with arg1 20 for a sender and 21 for a
    	// receiver, before the worker starts.
    	setState(4);
        
    	if (!sender) {
    		receiveThread = new ReceiveThread(this, socket);    	
    		handler.obtainMessage(state, 21, -1).sendToTarget();
    		receiveThread.start();

    	} else {
    		sendThread = new FileSendThread(this, socket, filePath, sendKey);
			handler.obtainMessage(state, 20, -1).sendToTarget();
    		sendThread.start();

    	}
    }

	@Override
	public synchronized void setRemoteAddress(String address) { // clientDevice
		LogUtil.logDebug("SmartBeamTransferBT", "connect()");
		// connect to device

	    	BluetoothDevice device = adapter.getRemoteDevice(address);
	
	            //cancel previous attempt
        	if (state == 3) {
	            if (connectThread != null) {
	            	connectThread.cancel();
	            	connectThread = null;
	            }
	        }
	        if (receiveThread != null) {
	            receiveThread.cancel();
	            receiveThread = null;
	        }
	
	        if (sendThread != null) {
	            sendThread.close();
	            sendThread = null;
	        }
        	connectThread = new ConnectThread(this, device);
            connectThread.start();
            setState(3);
	}

	@Override
	public synchronized void setFileList(ArrayList arr) {
		this.fileList = arr;
	}

	@Override
	public synchronized void setSender(boolean sender) {
		// Both worker threads pass isSender on to onConnected.
		this.isSender = sender;
	}

	@Override
	public synchronized void resetState() {
		LogUtil.logDebug("SmartBeamTransferBT", "stop");
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		if (sendThread != null) {
			sendThread.close();
			sendThread = null;
		}
		if (receiveThread != null) {
			receiveThread.cancel();
			receiveThread = null;
		}
		// A missing adapter counts as off, so nothing is disabled.
		int bluetoothState = adapter != null ? adapter.getState() : BluetoothAdapter.STATE_OFF;
		LogUtil.logDebug("SmartBeamTransferBT", "bluetoothState : "
				+ bluetoothState);
		// The service writes Pref_bluetooth as 0 when it had to enable Bluetooth itself, so
		// Bluetooth is turned off again only in that case.
		if (adapter != null
				&& (bluetoothState == BluetoothAdapter.STATE_ON || bluetoothState == BluetoothAdapter.STATE_TURNING_ON)
				&& SmartBeamUtil.getIntPref(context,
						"Pref_bluetooth") == 0) {
			LogUtil.logDebug("SmartBeamTransferBT", "mBluetoothAdapter.disable()");
			try{
			    Thread.sleep(500);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			SmartBeamUtil.putIntPref(context,
					"Pref_bluetooth", 0);
			adapter.disable();
		}
		setState(0);
	}

	@Override
	public synchronized  void setState(int state) {
		
		LogUtil.logDebug("SmartBeamTransferBT", "setState()" + this.state + " -> " + state);
		this.state = state;
	}

	@Override
	public synchronized  void setFileName(String name) {
		filePath = name;
	}

	@Override
	public synchronized void setMultiSelect(boolean isMultiSelect) {
		this.isMultiSelect = isMultiSelect;	
	}

	@Override
	public synchronized String getFileName() {
		return filePath;
	}

	@Override
	public synchronized void setCaptionName(String name) {
		sendKey = name;

	}

	/**
	 * File.length gives 0 when the file does not exist.
	 */
	@Override
	public synchronized long getFileSize() {
		File file = new File(this.filePath);
		return file.length();
	}

	@Override
	public void setDestination(String ip) {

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
	public void listen() {
	}
	
	/**
	 * Creates the list on first use and inserts filePath at fileIndex, then advances. Example:
	 * starting with no list, p1 gives [p1] and index 1, then p2 gives [p1, p2].
	 */
	public synchronized void saveReceivedFile() {
		LogUtil.logDebug("SmartBeamCompleteActivity", "fileRecv_Save");
		if (fileList == null) {
			fileList = new ArrayList();
			fileIndex = 0;
		}
		
		fileList.add(fileIndex, filePath);
		LogUtil.logDebug("SmartBeamTransferBT", "fileRecv_Next()" + fileIndex);
		fileList.get(fileIndex);
		fileIndex++;

	}
}
