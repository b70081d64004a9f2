package com.almero.app.smartbeam.bt;

import android.bluetooth.BluetoothSocket;

import com.almero.app.smartbeam.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends every path in owner.fileList over one Bluetooth socket, in list order, with the caption
 * file given at construction sent after each file. Progress and results go to owner.handler as
 * message codes.
 */
class FileSendThread extends Thread {
	DataOutputStream out;
	BufferedInputStream reader;
	FileInputStream fInputStream;
	int fileNameCount;
	int fileIndex;
	long bytesToSend;
	boolean hasCaption;
	String fileName;
	String cFileName;
	private final BluetoothSocket mmSocket;
	private final InputStream mInput;
	private final OutputStream mOutput;
	final BluetoothTransferManager owner;

	/**
	 * Stream setup failures are only printed, and the stream fields are then left null.
	 */
	public FileSendThread(BluetoothTransferManager btTransferManager,
			BluetoothSocket socket, String file, String captionFileName) {
		owner = btTransferManager;
		mmSocket = socket;
		OutputStream tmpOut = null;
		InputStream tmpIn = null;

		try {
			tmpOut = mmSocket.getOutputStream();
			tmpIn = mmSocket.getInputStream();
			out = new DataOutputStream(mmSocket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

		mOutput = tmpOut;
		mInput = tmpIn;

		fileName = file;
		cFileName = captionFileName;
	}

	/**
	 * The file streams are closed only while bytesToSend is nonzero. The socket is still closed if
	 * closing the streams fails, because that exception is caught separately.
	 */
	public void close() {
		try {
			if (bytesToSend != 0) {
				try {
					out.close();
					reader.close();
					fInputStream.close();
				} catch (IOException e) {
					LogUtil.logError("SmartBeamTransferBT",
							"close() of stream failed");
					e.printStackTrace();

				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mmSocket.close();
		} catch (IOException e) {
			LogUtil.logError("SmartBeamTransferBT",
					"close() of connect socket failed");
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		LogUtil.logDebug("SmartBeamTransferBT", "Start File send");

		// Files are sent in 16K chunks with the procedure below
		// 1. File name
		// 2. Whether a caption file follows
		// 3. File length and file content
		// 4. Caption file name, length and content (if there is caption file)

		byte[] buffer = new byte[16384];

		try {
			out = new DataOutputStream(mOutput);

			// hasNext is true for every file but the last. Both branches use it to choose code 31
			// (more files follow) or code 10 (all done).
			for (int i = 0; i < owner.fileList.size(); i++) {
				fileName = (String) owner.fileList.get(i);
				fileNameCount = owner.fileList.size();
				fileIndex = i;
				if (fileIndex == fileNameCount - 1) {
					owner.hasNext = false;
				} else
					owner.hasNext = true;

				// The header order must match the receiver: UTF name, caption flag, then an 8-byte
				// length. writeUTF throws an IOException for names over 65535 encoded bytes, which
				// ends the whole loop through the catch.
				out.writeUTF(fileName);

				if (cFileName == null || cFileName.length() == 0)
					hasCaption = false;
				else
					hasCaption = true;

				out.writeBoolean(hasCaption);
				LogUtil.logDebug("SmartBeamTransferBT",
						"File name send complete: " + fileName);

				// Check if it is actually a file
				File file = new File(fileName);
				// The name and caption flag have already been written when this check fails, so
				// the thread stops without sending a length.
				if (!file.isFile()) {
					owner.handler.obtainMessage(
							-1,
							"It is not file.").sendToTarget();
					return;
				}

				// Get length of file in bytes
				bytesToSend = file.length();

				// Send file length; bytesToSend decreases as data is sent out
				out.writeLong(bytesToSend);

				fInputStream = new FileInputStream(file);
				reader = new BufferedInputStream(fInputStream);
				int byteCount = 0;
				long startTime;

				// Code 8 carries the total size. Code 9 carries the bytes still to send, at most
				// once every 300 ms.
				owner.handler.obtainMessage(
						8,
						bytesToSend).sendToTarget();

				startTime = System.currentTimeMillis();
				// Each chunk is at most 16384 bytes and is flushed right away. For example, a
				// 40000-byte file goes out as 16384 + 16384 + 7232.
				while (bytesToSend != 0) {
					long curTime = System.currentTimeMillis();

					byteCount = reader.read(buffer);
					out.write(buffer, 0, byteCount);
					out.flush();
					bytesToSend -= byteCount;

					if (curTime - startTime >= 300) {
						owner.handler.obtainMessage(
								9,
								bytesToSend).sendToTarget();
						startTime = System.currentTimeMillis();
					}
				}

				// Wait for the receiver's acknowledgement
				int ack = mInput.read();
				reader.close();
				fInputStream.close();
				// If the input stream has ended, completion is not reported and the next file is
				// tried.
				if (ack == -1) {
					continue;
				}

				// Code 30 marks one file's content as acknowledged.
				owner.handler.obtainMessage(
						30)
						.sendToTarget();

				// File has been sent, now send caption file if there is
				if (hasCaption && cFileName != null && cFileName.length() != 0) {
					// Caption file name
					out.writeUTF(cFileName);

					// The same caption is sent after each file in the list, since cFileName never
					// changes inside the loop.
					File captionFile = new File(cFileName);
					// Get length of caption file in bytes
					long captionLength = captionFile.length();

					out.writeLong(captionLength);

					fInputStream = new FileInputStream(captionFile);
					reader = new BufferedInputStream(fInputStream);

					while (captionLength != 0) {
						byteCount = reader.read(buffer);
						out.write(buffer, 0, byteCount);
						out.flush();
						captionLength -= byteCount;
					}

					// Wait for the receiver's acknowledgement of the caption file
					ack = mInput.read();
					reader.close();
					fInputStream.close();

					// Only an acknowledgement of 2 reports the file: code 31 while more files
					// follow, else the output is closed and completion reported with code 10.
					if (ack == 2) {
						if (!owner.hasNext)
							out.close();

						owner.handler
								.obtainMessage(
										owner.hasNext ? 31 : 10,
										-1).sendToTarget();
						LogUtil.logDebug("SmartBeamTransferBT",
								"File send complete: " + fileName + " / "
										+ file.length());
						LogUtil.logDebug("SmartBeamTransferBT",
								"Caption file send complete: " + cFileName
										+ " / " + captionFile.length());
					}
				} else {
					// With no caption, the output is closed only after the last file.
					if(owner.hasNext == true){
						owner.handler.obtainMessage(
								31, -1)
								.sendToTarget();
					}else {
						out.close();
						owner.handler.obtainMessage(
								10,
								-1).sendToTarget();
					}
					
				}
			}// end for
		} catch (IOException e) {
			// Any I/O error drops the remaining files and reports code -2.
			owner.handler.obtainMessage(
					-2,
					"Exception in FileSendThread").sendToTarget();
			e.printStackTrace();
		}

	}
}
