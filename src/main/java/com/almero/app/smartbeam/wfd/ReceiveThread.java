/*
 * Receives a batch of files over an already connected socket, saves them to external storage and
 * reports progress through the manager's handler. For each of manager.fileCount entries it reads a
 * UTF name, a caption flag and a long size, picks a storage root with room, copies exactly that
 * many bytes to disk and answers with byte 1. A caption then follows as name, size and bytes,
 * answered with byte 2. Along the way it updates the manager's filePath, hasNextFile and file
 * list, and closeConnection may be called from another thread to stop it.
 */
package com.almero.app.smartbeam.wfd;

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
import java.net.Socket;

/**
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
class ReceiveThread extends Thread {
    DataInputStream input;
    FileOutputStream fileOut;
    BufferedOutputStream bufferedOut;
    String fileName;
    String captionName;
    /**
     * Bytes still expected for the current file; nonzero means a file is being written, which
     * closeConnection and the error path use to decide whether to close or delete it.
     */
    long remainingBytes;
    private final Socket socket;
    private final InputStream inStream;
    private final OutputStream outStream;
    final TransferManager manager;
    boolean hasCaption;
    int totalFiles;
    /**
     * Position within the batch; compared with totalFiles - 1 to clear hasNextFile on the last
     * file, and reset to 0 after it.
     */
    int fileIndex;

    public ReceiveThread(TransferManager manager, Socket socket) {
        this.manager = manager;
        this.socket = socket;
        // If fetching either stream fails, the error is only logged and the field stays null.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the socket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            LogUtil.logError("SmartBeamTransferWD", "Temp sockets not created");
            e.printStackTrace();
        }

        inStream = tmpIn;
        outStream = tmpOut;

    }

    /**
     * Closing the socket from another thread makes a read blocked in run throw, which sends run
     * into its error path; the file streams are closed first only while a file is mid-transfer.
     */
    public void closeConnection() {

        try {
            if (remainingBytes != 0) {
                try {
                    if (bufferedOut != null)
                        bufferedOut.close();
                    if (fileOut != null)
                        fileOut.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    LogUtil.logError("SmartBeamTransferWD", "close() of Stream failed");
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
        LogUtil.logDebug("SmartBeamTransferWD", "Start File Receive");
        int readCount;
        byte[] buffer = new byte[16384];
        input = new DataInputStream(inStream);
        try {

            // receive loop
            for(int i=0; i<manager.fileCount; i++){
                // receive file name
                fileName = input.readUTF();
                // The count comes from the manager, not the stream, so both sides must agree on it
                // beforehand. With fileCount 3, fileIndex is 0, 1, 2 over the passes and only the
                // third clears hasNextFile; with fileCount 1 the first test is skipped and the
                // second clears it.
                totalFiles = manager.fileCount;
                if (totalFiles > 1)
                    manager.hasNextFile = true;
                if (fileIndex == totalFiles-1)
                    manager.hasNextFile = false;
                
                // The read order of name, flag and size must match SendThread's writeUTF,
                // writeBoolean, writeLong.
                hasCaption = input.readBoolean();
                LogUtil.logDebug("SmartBeamTransferWD", "HasCaptionFile - " + hasCaption);
                // receive file size
                remainingBytes = input.readLong();

                LogUtil.logDebug("SmartBeamTransferWD", "File name receive complete. "
                        + fileName);

                // Check file size;
                String receiveBase;
                // Primary external storage is tried first, then the second storage if it is
                // mounted and has room (posting -5); otherwise -3 is posted and the exception ends
                // the whole batch through the catch below.
                if (!SmartBeamUtil.hasEnoughSpace(Environment.getExternalStorageDirectory().getPath(), remainingBytes) ) {
                    if (HandsetFramework.get2ndExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        if (SmartBeamUtil.hasEnoughSpace(HandsetFramework.get2ndExternalStorageDirectory().getPath(), remainingBytes) == true) {
                            receiveBase = HandsetFramework.get2ndExternalStorageDirectory().getPath();
                            fileName = SmartBeamUtil.resolveReceivePath(receiveBase, fileName);
                            manager.handler.obtainMessage(-5).sendToTarget();
                        } else {
                            // Memory is not enough when use external storage
                            manager.handler.obtainMessage(-3).sendToTarget();
                            throw new IOException("memory is not enough");
                        }
                    } else {
                        // Memory is not enough when use internal storage
                        manager.handler.obtainMessage(-3).sendToTarget();
                        throw new IOException("memory is not enough");
                    }
                } else {
                    receiveBase = Environment.getExternalStorageDirectory().getPath();
                    fileName = SmartBeamUtil.resolveReceivePath(receiveBase, fileName);                        
                }
                // A name that resolves outside the chosen root, for example through '..' parts, is
                // refused before any file is created.
                if (!isInside(receiveBase, fileName)) {
                    throw new IOException("invalid file name");
                }
                File f = new File(fileName);
                fileOut = new FileOutputStream(f);
                bufferedOut = new BufferedOutputStream(fileOut);
                LogUtil.logDebug("SmartBeamTransferWD", "Create file complete: " + fileName);
                // file receive
                manager.filePath = fileName;
                manager.handler.obtainMessage(5, remainingBytes).sendToTarget();

                long oldTime = System.currentTimeMillis();
                long currentTime;
                // read may return less than a full buffer; the loop subtracts whatever arrived. It
                // asks for a full buffer rather than capping at remainingBytes, which relies on
                // the sender writing nothing more until it gets the acknowledgement, as SendThread
                // does.
                while (remainingBytes != 0) {
                    currentTime = System.currentTimeMillis();
                    readCount = input.read(buffer);
                    if (readCount == -1) {
                        LogUtil.logDebug("SmartBeamTransferWD", "DataInputStream read error");
                        throw new IOException("DataInputStream read error");
                    } else {
                        bufferedOut.write(buffer, 0, readCount);
                        bufferedOut.flush();
                        remainingBytes -= readCount;
                        // Message 6 with the bytes left is posted at most once per 300 ms: a chunk
                        // read 120 ms after the last report posts nothing, one read at 310 ms
                        // posts and restarts the window.
                        if (currentTime - oldTime >= 300L) {
                            manager.handler
                                    .obtainMessage(6, remainingBytes)
                                    .sendToTarget();
                            oldTime = System.currentTimeMillis();
                        }
                    }
                }
                manager.addReceivedFile();
                if (remainingBytes == 0) {
                    // acknowledge the received file
                    outStream.write(1);
                    manager.handler.obtainMessage(33, manager.filePath).sendToTarget();
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bufferedOut.close();
                    fileOut.close();
                    
                    if (hasCaption) {
                        captionName = input.readUTF();
                        LogUtil.logInfo("SmartBeamTransferWD", "Caption file name : " + captionName);
                        
                        // The caption path is derived from the saved file's path and the sent
                        // caption name, and must pass the same isInside check as the file.
                        captionName = SmartBeamUtil.replaceExtension(manager.filePath, captionName);
                        LogUtil.logInfo("SmartBeamTransferWD", "Fixed caption file name : " + captionName);
                        if (!isInside(receiveBase, captionName)) {
                            throw new IOException("invalid caption file name");
                        }
                        File fc = new File(captionName);
                        fileOut = new FileOutputStream(fc);
                        bufferedOut = new BufferedOutputStream(fileOut);
                        
                        long remainingBytesCaption = input.readLong();
                        
                        // file receive
                        long remainingBytesLoop = remainingBytesCaption;
                        int readCountCaption;
                        
                        // Unlike the main file, end of stream here leaves the loop instead of
                        // throwing, so a short caption is handled after the streams close.
                        while (remainingBytesLoop != 0) {
                            readCountCaption = input.read(buffer);
                            if (readCountCaption == -1) {
                                break;
                            } else {
                                bufferedOut.write(buffer, 0, readCountCaption);
                                bufferedOut.flush();
                                remainingBytesLoop -= readCountCaption;
                            }
                        }
                        // Byte 2 is the value SendThread waits for before reporting the file done.
                        if (remainingBytesLoop == 0) {
                            // acknowledge the received caption file
                            outStream.write(2);
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        bufferedOut.close();
                        fileOut.close();
                        // a caption cut short is not kept, and ends the transfer as a failure
                        if (remainingBytesLoop != 0) {
                            fc.delete();
                            throw new IOException("caption read error");
                        }
                    }
                    // Message 32 follows a file with more to come and 7 follows the last; closing
                    // input on the last file also closes the socket stream beneath it.
                    if (manager.hasNextFile) {
                        LogUtil.logDebug("SmartBeamTransferWD", "isNext == true): " + fileName + fileIndex);
                    
                        manager.handler.obtainMessage(32).sendToTarget();
                        fileIndex++;
                    } else {
                        input.close();
                        LogUtil.logDebug("SmartBeamTransferWD", "STATE_FILE_RECEIVED ): " + fileName);
                        manager.handler.obtainMessage(7).sendToTarget();
                        totalFiles = 0;
                        fileIndex = 0;
                    }
                }
            }
        } catch (IOException e) {
            // Only a partial file from this pass is deleted: bytes must still be missing and
            // filePath must equal fileName. A failure in the space check leaves filePath at the
            // previous file's path while fileName holds the new name, so an earlier finished file
            // is not removed.
            if (manager.filePath != null) {
                File f = new File(manager.filePath);
                if (remainingBytes != 0 && manager.filePath.equals(fileName)) {
                    f.delete();
                }
            }
            manager.handler.obtainMessage(-2, "disconnected").sendToTarget();
            e.printStackTrace();
        }
    }

    /**
     * Both paths are made canonical, resolving '..' and symbolic links, and the root gets a
     * trailing separator: with root /storage/emulated/0, /storage/emulated/0/a.jpg passes,
     * /storage/emulated/0/../x becomes /storage/emulated/x and fails, and
     * /storage/emulated/01/a.jpg fails on the separator. The root itself also fails.
     */
    private static boolean isInside(String base, String path) throws IOException {
        String root = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return target.startsWith(prefix);
    }
 }
