/*
 * Completion callbacks FtpClient invokes from worker threads with a success flag.
 */
package com.zalveren.creditbook.net;

public interface FtpListener {

	public void onUploadComplete(boolean result);
	public void onDownloadComplete(boolean result);
}
