/*
 * Declares the operations the service drives on its transfer back end. Callers set the role,
 * files, caption and peer address, start the transfer, and then read back the file name, size,
 * list and state.
 */
package com.almero.app.smartbeam;

import java.util.ArrayList;

public interface TransferController {
	
	public void setSender(boolean isSender);
	public void setMultiSelect(boolean isSel);
	public void setDestination(String addr);
	public void setRemoteAddress(String addr);
	public void setFileName(String name);
	public void setFileList(ArrayList list);
	public void setState(int state);
	public void setFileNum(int nfiles);
	public void setCaptionName(String caption);
	
	public void startTransfer();
	public void listen();
	public String getFileName();
	public long getFileSize();
	public ArrayList getFileList();
	public int getState();
	
	public void resetState();
	
}
