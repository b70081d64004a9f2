/*
 * Receives files over a connected Bluetooth socket. For each of the manager's fileCount files it
 * reads a UTF name, a caption flag and a length. It then picks primary external storage, or a
 * mounted second storage that has room, and writes the bytes under that root while reporting
 * progress to the handler. A complete file is acknowledged with byte 1 and its caption with byte
 * 2. Any IOException ends the session with what -2.
 */
package com.almero.app.smartbeam.bt;

import android.bluetooth.BluetoothSocket;
import android.os.Environment;

import com.almero.app.smartbeam.HandsetFramework;
import com.almero.app.smartbeam.LogUtil;
import com.almero.app.smartbeam.SmartBeamUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ReceiveThread extends Thread {
    final BluetoothTransferManager owner;
	private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    
    DataInputStream input;
    /**
     * Bytes of the current file still to read; cancel closes the file streams only while this is
     * nonzero.
     */
    long remaining;
    int totalFiles;
    boolean hasCaption;
    String fileName;
    String captionName;
    FileOutputStream fout;
    BufferedOutputStream bo;
    /**
     * Files finished so far, used to clear hasNext on the last one.
     */
    int fileIndex;

    public ReceiveThread(BluetoothTransferManager owner, BluetoothSocket socket) {
    	this.owner = owner;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
        	LogUtil.logError("SmartBeamTransferBT", "Temp sockets not created");
            e.printStackTrace();
        }

        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    /**
     * Canonicalizes both paths and requires the target under the root plus a separator. Example:
     * root /sdcard and target /sdcard/../etc/x canonicalize to /etc/x, which is rejected; the root
     * itself is rejected too. The path is returned as given, not canonicalized.
     */
    private static String requireInside(String base, String path) throws IOException {
        String root = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        if (!target.startsWith(prefix)) {
            throw new IOException("invalid file name: " + path);
        }
        return path;
    }

    /**
     * Closing the socket makes a read blocked in run fail with IOException, which ends the loop.
     */
    public void cancel() {
        try {
        	if (remaining != 0) {
        		try {
            		if (bo != null)
    					bo.close();
            		if (fout != null)
        				fout.close();
            		if (input != null)
            			input.close();
            	} catch (IOException e) {
            		LogUtil.logError("SmartBeamTransferBT", "close() of Stream failed");
            		e.printStackTrace();
            	}
        	}
        	try{
    		    Thread.sleep(500);
            }catch(InterruptedException ie){
				ie.printStackTrace();
			}
            socket.close();
        } catch (IOException e) {
        	LogUtil.logError("SmartBeamTransferBT", "close() of connect socket failed");
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
    	LogUtil.logDebug("SmartBeamTransferBT", "Start File Receive");

        byte[] buffer = new byte[16384];

        input = new DataInputStream(inputStream);

        try {
        	// fileCount is read again on every pass.
        	for(int i = 0; i < owner.fileCount; i++){
        		fileName = input.readUTF();
        		
        		totalFiles = owner.fileCount;
        		
				// Example: with 3 files, hasNext is true for fileIndex 0 and 1 and false for 2;
				// with 1 file it is set false at once.
				if (totalFiles > 1)
	    			owner.hasNext = true;
				if (fileIndex == totalFiles - 1) {
					owner.hasNext = false;
				}
				
				hasCaption = input.readBoolean(); 
				remaining = input.readLong();
	

				String innerMemPath = Environment.getExternalStorageDirectory().getPath();
				String receiveRoot;

				// Primary storage is tried first; when neither storage has room, or the second is
				// not mounted, the handler gets what -3 and the throw also posts -2.
				if(SmartBeamUtil.hasEnoughSpace(innerMemPath, remaining)){
					receiveRoot = Environment.getExternalStorageDirectory().getPath();
					fileName = SmartBeamUtil.resolveReceivePath(receiveRoot, fileName);
				} else {
					if (!HandsetFramework.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						owner.handler.obtainMessage(-3).sendToTarget();
						throw new IOException("memory is not enough");
					}

					if (SmartBeamUtil.hasEnoughSpace(HandsetFramework.get2ndExternalStorageDirectory().getPath(), remaining)) {
						receiveRoot = HandsetFramework.get2ndExternalStorageDirectory().getPath();
						fileName = SmartBeamUtil.resolveReceivePath(receiveRoot, fileName);
					} else {
						owner.handler.obtainMessage(-3).sendToTarget();
						throw new IOException("memory is not enough");
					}
				}
				// Checked again after resolveReceivePath, so a name received from the peer cannot
				// place the file outside the chosen root.
				fileName = requireInside(receiveRoot, fileName);

				File file = new File(fileName);
				fout = new FileOutputStream(file);
				bo = new BufferedOutputStream(fout);
				LogUtil.logDebug("SmartBeamTransferBT", "Create file complete: "	+ fileName);
				owner.filePath = fileName;
				// what 5 carries the total size; what 6 below carries the bytes still remaining.
				owner.handler.obtainMessage(5, Long.valueOf(remaining)).sendToTarget();
				
				int len = 0;

				long current = 0;
				long before = System.currentTimeMillis();

				// Ends when the count reaches zero or the stream ends early, leaving remaining
				// nonzero.
				while (remaining != 0) {
					current = System.currentTimeMillis();
					len = input.read(buffer);
					if (len == (-1)) {
						LogUtil.logDebug("SmartBeamTransferBT", "DataInputStream read error");
				    	break;
				   	}
				    bo.write(buffer, 0, len);
				    bo.flush();
				    remaining -= len;
				    
				    // report progress at most every 300 ms
				    if (current - before >= 300L) {
				    	owner.handler.obtainMessage(6, Long.valueOf(remaining)).sendToTarget();
				    	before = System.currentTimeMillis();
				    }
				}

				
				// The path is recorded even when the loop ended early.
				owner.saveReceivedFile();

				// Only a fully received file is acknowledged and announced as what 33 with its
				// path.
				if(remaining == 0){
					outputStream.write(1);
					owner.handler.obtainMessage(33, owner.filePath)
						.sendToTarget();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bo.close();
					fout.close();
															
						if (hasCaption) {
							captionName = input.readUTF();
							LogUtil.logInfo("SmartBeamTransferBT", "Caption file name : " + captionName);
							
							// The caption takes the received file's base path with an extension
							// taken from the sent caption name.
							captionName = SmartBeamUtil.replaceExtension(owner.filePath, captionName);
							captionName = requireInside(receiveRoot, captionName);
							LogUtil.logInfo("SmartBeamTransferBT", "Fixed caption file name : " + captionName);
							
							File f = new File(captionName);

							fout = new FileOutputStream(f);
							bo = new BufferedOutputStream(fout);
							long cRemaining = input.readLong();
							while (cRemaining != 0) {
								len = input.read(buffer);
								if (len == (-1))
									break;
								bo.write(buffer, 0, len);
								bo.flush();
								cRemaining -= len;
							}
							
							if(cRemaining == 0){
								outputStream.write(2);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							bo.close();
							fout.close();
							// A caption cut short is not kept, and ends the transfer as a failure.
							if (cRemaining != 0) {
								f.delete();
								throw new IOException("caption read error");
							}
						}
					
					// what 32 announces another file; the last one closes the input and posts what
					// 7.
					if (owner.hasNext) { 
						LogUtil.logDebug("SmartBeamTransferBT", "isNext == true): " + fileName + fileIndex);
						owner.handler.obtainMessage(32).sendToTarget();
						fileIndex++;
					} else {
						input.close();
						LogUtil.logDebug("SmartBeamTransferBT", "STATE_FILE_RECEIVED ): " + fileName);
						owner.handler.obtainMessage(7)
								.sendToTarget();
						totalFiles = 0;
				    }
				} 
        	}
            
        } catch (IOException e) {
			if (owner.filePath != null) {
				File errFile = new File(owner.filePath);
				if(remaining != 0 && owner.filePath.equals(fileName)){
					errFile.delete();
				}
			}
        	owner.handler.obtainMessage(-2, "disconnected")
    				.sendToTarget();
            e.printStackTrace();
        
        }
    }

}
