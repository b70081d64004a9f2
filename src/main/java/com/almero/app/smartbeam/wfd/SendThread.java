/*
 * Sends each path in manager.fileList over a connected socket in the format ReceiveThread reads:
 * UTF name, caption flag, long size, then the bytes. After each file it blocks on one byte from
 * the receiver before going on, and when a caption path is set it then sends the caption's name,
 * size and bytes and waits for byte 2. Progress and completion go to the manager's handler, and
 * closeConnection may be called from another thread to stop it.
 */
package com.almero.app.smartbeam.wfd;

import com.almero.app.smartbeam.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
class SendThread extends Thread {
    DataOutputStream output;
    FileInputStream fileIn;
    BufferedInputStream bufferedIn;
    private final Socket socket;
    private final InputStream inStream;
    private final OutputStream outStream;
    String fileName;
    String captionName;
    /**
     * Bytes of the current file not yet written; closeConnection closes the file streams only
     * while this is nonzero.
     */
    long remainingBytes;
    final TransferManager manager;
    int totalFiles;
    int fileIndex;
    boolean hasCaption;

    public SendThread(TransferManager manager, Socket socket, String fileName, String captionName) {
        this.manager = manager;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpOut = socket.getOutputStream();
            tmpIn = socket.getInputStream();
            // This stream is replaced by a new one at the start of run.
            output = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        outStream = tmpOut;
        inStream = tmpIn;
        this.fileName = fileName;
        this.captionName = captionName;
    }


     /**
      * Closing the socket makes a write or read blocked in run throw, which ends run with message
      * -2.
      */
     public void closeConnection() {

        try {
            if (remainingBytes != 0) {
                try {
                    output.close();
                    bufferedIn.close();
                    fileIn.close();
                } catch (IOException e) {
                    LogUtil.logError("SmartBeamTransferWD", "close() of stream failed");
                    e.printStackTrace();
                }
            }

            socket.close();
        } catch (IOException e) {
            LogUtil.logError("SmartBeamTransferWD", "close() of connect socket failed");
            e.printStackTrace();
        }
    }

    public void run() {
        LogUtil.logDebug("SmartBeamTransferWD", "Start File send");
        int readCount;
        byte[] buffer = new byte[16384];
        try {
            output = new DataOutputStream(outStream);
            for(int i=0;i<manager.fileList.size();i++){
            
            // Each list entry is a path string, used both as the name sent and as the file read.
            fileName = (String)manager.fileList.get(i);
            totalFiles = manager.fileList.size();
            fileIndex = i;
            // hasNextFile is true for every entry but the last: with two files it is true at index
            // 0 and false at index 1.
            if (totalFiles > 0)
                manager.hasNextFile = true;
            if ( fileIndex == totalFiles-1 )
                manager.hasNextFile = false;
            
            // send file name
            output.writeUTF(fileName);
            // The same captionName field applies to every entry in the list.
            if (captionName!=null && captionName.length()!=0) {
                hasCaption = true;
            } else {
                hasCaption = false;
            }
            output.writeBoolean(hasCaption);
            LogUtil.logDebug("SmartBeamTransferWD", "File name send complete: " + fileName);

            File f = new File(fileName);
            // This check comes after the name and flag are written; a path that is not a regular
            // file posts -1 and ends the whole loop, so later entries are not sent.
            if (f.isFile()==false) {
                manager.handler.obtainMessage(-1, "It is not file").sendToTarget();
                return;
            }

            // Send file size
            remainingBytes = f.length();
            output.writeLong(remainingBytes); 
            // Send file
            fileIn = new FileInputStream(f);
            bufferedIn = new BufferedInputStream(fileIn);
            manager.handler.obtainMessage(8, remainingBytes).sendToTarget();

            long oldTime = System.currentTimeMillis();
            long currentTime;
            // Each read returns up to 16 KB; message 9 with the bytes left is posted at most once
            // per 300 ms, as on the receiving side.
            while (remainingBytes != 0) {
                currentTime = System.currentTimeMillis();
                readCount = bufferedIn.read(buffer);
                output.write(buffer, 0, readCount);
                output.flush();
                remainingBytes -= readCount;
                if (currentTime - oldTime >= 300L) {
                    manager.handler.obtainMessage(9, remainingBytes).sendToTarget();
                    oldTime = System.currentTimeMillis();
                }
            }
            
            // wait for the receiver's acknowledgement
            int ack = inStream.read();
            bufferedIn.close();
            fileIn.close();
            // Any byte other than end of stream counts as an acknowledgement; at end of stream
            // nothing is posted for this file.
            if (ack != -1) {
                manager.handler.obtainMessage(30).sendToTarget();
                
                if (hasCaption) {
                    if (captionName!=null && captionName.length()!=0) {
                        // The caption goes out only after the file's acknowledgement, since the
                        // receiver reads the caption name only after writing that byte.
                        output.writeUTF(captionName);
                        File fc = new File(captionName);
                        long remainingBytesCaption = fc.length();
                        output.writeLong(remainingBytesCaption);
                        // Send file
                        fileIn = new FileInputStream(fc);
                        bufferedIn = new BufferedInputStream(fileIn);
                        
                        // file send
                        while (remainingBytesCaption != 0) {
                            readCount = bufferedIn.read(buffer);
                            output.write(buffer, 0, readCount);
                            output.flush();
                            remainingBytesCaption -= readCount;
                        }
                        // Only a reply of 2, sent by the receiver after a full caption, leads to a
                        // report.
                        ack = inStream.read();
                        bufferedIn.close();
                        fileIn.close();
                        // 31 while more files follow; after the last, the output is closed and 10 reported
                        if (ack == 2) {
                            if (!manager.hasNextFile)
                                output.close();
                            manager.handler.obtainMessage(manager.hasNextFile ? 31 : 10, -1).sendToTarget();
                            LogUtil.logDebug("SmartBeamTransferWD", "File send complete: " + fileName + " / " + f.length());
                            LogUtil.logDebug("SmartBeamTransferWD", "Caption file send complete: " + captionName + " / " + f.length());
                        }
                        // Skips the plain report below, so a captioned file is reported once.
                        continue;
                    }
                }
                // Without a caption the report is 31 while entries remain; after the last, output
                // is closed, which also closes the socket stream, and 10 is posted.
                if (manager.hasNextFile) {
                    manager.handler.obtainMessage(31, -1).sendToTarget();
                } else { 
                    output.close();
                    manager.handler.obtainMessage(10, -1).sendToTarget();
                    LogUtil.logDebug("SmartBeamTransferWD", "File send complete: " + fileName + " / " + f.length());
                }
            }
            }

        } catch (IOException e) {
            manager.handler.obtainMessage(-2, "Exception in FileSendThread").sendToTarget();
            e.printStackTrace();
        }
    }
    
}
