/*
 * Wraps an Apache Commons Net FTPClient for remote file transfer. configure stores the host,
 * credentials, port and context, and connect then opens a session and logs in. directoryExists,
 * createDirectory, download and startUpload all work through the shared ftpClient field, so
 * connect has to succeed before they are called. download and startUpload each start a new thread
 * and report their outcome through the FtpListener given to setListener. disconnect logs out and
 * drops the client object, so the next connect builds a fresh one.
 */
package com.zalveren.creditbook.net;

import android.content.Context;

import app.log.Logger;

import app.util.MessageUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class FtpClient {

	/**
	 * Created by connect when null and set back to null by disconnect; every other method expects
	 * it to be set.
	 */
	public FTPClient ftpClient = null;
	String host = null;
	String username = null;
	String password = null;
	/**
	 * connect rejects only negative ports, so the default 0 passes that check.
	 */
	int port = 0;
	
	Context context = null;

	/**
	 * Splits off the last path segment, lists the parent directory, and looks for a directory
	 * entry with that name, ignoring case. It returns false for null or empty input and when
	 * listing throws IOException.
	 */
	public  boolean directoryExists(String dirPath) {
		Logger.enqueue((byte) 0, "Checking directory existence, Directory : " + dirPath);
		boolean result = false;
		String parentPath = "";

		if(dirPath != null && dirPath.length() > 0) {
			if(dirPath.contains("/")){
				// The trailing slash is dropped so lastIndexOf finds the separator before the
				// final name: "a/b/" gives parent "a" and name "b", while "/logs" gives an empty
				// parent.
				if(dirPath.endsWith("/"))
					dirPath = dirPath.substring(0, dirPath.length() - 1);

				//extract the last directory name from path
				parentPath = dirPath.substring(0, dirPath.lastIndexOf("/"));
				dirPath = dirPath.substring(dirPath.lastIndexOf("/") + 1, dirPath.length());
			}else{
				// A bare name such as "logs" is looked up in the server's current working
				// directory.
				parentPath = "";
			}

			try {
				FTPFile[] dirs = null;

				if(parentPath.equals("")){
					dirs = ftpClient.listFiles();
				}else{
					dirs = ftpClient.listFiles(parentPath);
				}

				for (FTPFile dir : dirs) {
					if(dir.isDirectory()){
						// Only directories count, so a plain file with the same name does not
						// match; "Backup" matches "backup".
						if(dir.getName().equalsIgnoreCase(dirPath))
						{
							result = true;
							Logger.enqueue((byte) 0, "Directory Exists");
							break;
						}
					}
				}
			} catch (IOException e) {
				Logger.enqueue((byte) 0, "Failed to check directories presence");
				Logger.logException(e);
			} 
		}

		return result;
	}

	/**
	 * Returns the login outcome, and returns false when parameters are missing or the connect
	 * reply is not 2xx.
	 */
	public  boolean connect() {
		boolean result = false;

		if (host == null || password == null || username == null || port < 0) {
			System.out.println("\t==> Error connection parameters are invalid");
			return false;
		}

		Logger.enqueue((byte) 0, "\t==> Connecting to Host : " + host);
		try {

			if (ftpClient == null)
				ftpClient = new FTPClient();

			ftpClient.connect(host, port);
			Logger.enqueue((byte) 0, "\t\t==> Connected to FTP Server:" + host);

			int replyCode = ftpClient.getReplyCode();

			// Binary type and local passive mode are set after login is attempted, whether or not
			// the login succeeded.
			if (FTPReply.isPositiveCompletion(replyCode))
			{
				result = ftpClient.login(username, password);
				Logger.enqueue((byte) 0, "\t\t==> LOGGED IN to server");
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
			}
		} catch (Exception e) {
			// Any exception here is shown as two alerts on the configured context, carrying the
			// server's last reply text and code.
			MessageUtil.showAlert(context, "Warning", ftpClient.getReplyString());
			MessageUtil.showAlert(context, "Warning", ftpClient.getReplyCode() + "Exception" + e);
			Logger.log((byte) 0, "Error: could not connect to host");
			Logger.logException(e);
		}

		return result;
	}

	/**
	 * Returns true at once if the whole path already exists and false for null or empty input.
	 * Otherwise it walks the path one segment at a time. It returns true only if every segment
	 * either existed or was created.
	 */
	public  boolean createDirectory(String dirPath) {
		Logger.enqueue((byte) 0, "Creating Directory, Path : " + dirPath);

		if(dirPath != null && dirPath.length() > 0){
			if(directoryExists(dirPath)){
				Logger.enqueue((byte) 0, "Directory Already Exists, Path : " + dirPath);
				return true;
			}
		}else{
			return false;
		}

		boolean result = true;

		int count = 0;
		int total =0;


		try {
			// ASCII type is set while folders are made; binary is set again at the end.
			ftpClient.setFileType(FTPClient.ASCII_FILE_TYPE);

			StringTokenizer tok = new StringTokenizer(dirPath,"/");

			String pathToCreate="";
			boolean isCreated = false;

			// create each missing folder along the path, one level at a time
			while (tok.hasMoreElements()) {

				String folder =(String) tok.nextElement();

				if(folder == null || folder.length() ==0)
					continue;

				// StringTokenizer skips empty tokens, so "/a/b" yields "a" then "a/b" and the path
				// is created relative to the working directory.
				pathToCreate = pathToCreate +(pathToCreate.equals("")?"":"/")+folder;

				if(directoryExists(pathToCreate)) {

					isCreated=true;

				} else {

					isCreated = ftpClient.makeDirectory(pathToCreate);

				}

				if(!isCreated)
				{
					Logger.trace((byte) 0, "Permission denied, can not create folder : %s"+pathToCreate);
				}
				else{
					count++;
				}

				total++;
			}


			// With "a/b/c" where "a" exists and "a/b" can't be made, count is 2 of total 3, so the
			// method returns false.
			if(count == total) {
				Logger.log((byte) 0, "=>Directory created Successfully");
			} else {

				Logger.log((byte) 0, "Some of the folders cannot be created, Folders Created : Total Folders -> " + count + " : " + total);
				result = false;
			}
		} catch (IOException e) {
			result = false;
			Logger.log((byte) 0, "Failed to create directory!");
			Logger.logException(e);
			// This return comes before the binary type is set again below.
			return result;
		}

		// A failure to switch back to binary is only logged and does not change result.
		try {

			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

		}catch (IOException e) {

			Logger.log((byte) 0, "Failed to create directory!");
			Logger.logException(e);

		}

		return result;
	}

	/**
	 * Returns true when a client object existed and logout and disconnect did not throw, and false
	 * when there was no client.
	 */
	public  boolean disconnect() {
		boolean result = false;

		Logger.enqueue((byte) 0, "Disconnecting FTP.....");

		try {
			if (ftpClient != null) {
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}

				ftpClient = null;
				result = true;
			}
		} catch (Exception e) {
			Logger.log((byte) 0, "Error while disconnecting FTP!");
			Logger.logException(e);
		}

		return result;
	}
	
	/**
	 * Invoked from the worker threads started by download and startUpload, not from the caller's
	 * thread.
	 */
	FtpListener listener = null;

	/**
	 * Both are reset at the start of each transfer and written by its worker thread.
	 */
	boolean downloadResult = false;
	boolean uploadResult = false;
	
	/**
	 * Returns immediately. The worker creates the local parent folder if needed, retrieves the
	 * remote file into the destination, and passes the result to onDownloadComplete. For example,
	 * destination "/sdcard/cb/data.db" creates "/sdcard/cb" first.
	 */
	public  void download(final String source, final String destination) {

		downloadResult = false;
		Logger.enqueue((byte)0,"\t\t->FTP D/L Source : " + source + " Destination : " + destination);

		try {
			Thread th = new Thread() {
				public void run() {
					BufferedOutputStream outStream = null;
					try {

						File dir = new File(destination);
						dir = new File(dir.getParent());
						if (!dir.exists()) {

							Logger.enqueue((byte)0,"Destination directory doesn't exist, Creating...");
							// downloadResult first holds the mkdirs outcome; on false the listener
							// gets false and the thread ends.
							downloadResult = dir.mkdirs();

							if (!downloadResult) {
								Logger.enqueue((byte)0,"Abort download, unable to create directory");
								if(listener != null)
									listener.onDownloadComplete(downloadResult);
								else
									Logger.log((byte)0,"FTP Callback couldnt be called");
								return;
							}
						}

						Logger.enqueue((byte)0,"\t\t->Downloading file");

						outStream = new BufferedOutputStream(new FileOutputStream(
								destination));

						downloadResult = ftpClient.retrieveFile(source, outStream);

						if (downloadResult)
							Logger.enqueue((byte)0,"\t\t->File DOWNLOADED Successfully");
						else {
							Logger.log((byte)0,"\t\t->DOWNLOADING FAILED!");
						}
						// Flushed and closed even when retrieveFile returned false.
						outStream.flush();
						outStream.close();

						Logger.enqueue((byte)0,"\t\t\t->Connection Closed");
					} catch (IOException e) {
						downloadResult = false;
						Logger.log((byte)0,"Download FAILED");
						Logger.logException(e);
						// Close errors are ignored here so the listener call below still runs.
						try { if (outStream != null) outStream.close(); } catch (IOException ignored) { }
					} 

					if(listener != null)
					{
						listener.onDownloadComplete(downloadResult);
					}else
						Logger.log((byte)0,"FTP Callback couldnt be called");
				}
			};

			th.start();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Only stores values and does not connect; this must come before connect.
	 */
	public void configure(String host, String username, String password, int port, Context context) {
		this.host = host;
		this.password = password;
		this.username = username;
		this.port = port;
		this.context = context;
	}

	public void setListener(FtpListener listener) {
		this.listener = listener;
	}

	/**
	 * The remote path's parent becomes the directory and its last segment the stored file name.
	 * For example, "backup/db/x.db" stores "x.db" under "backup/db".
	 */
	public  void uploadFile(String localPath, String remotePath) {

		String destFileName = new File(localPath).getName();

		File file = new File(remotePath);
		String destOnServer = file.getParent();
		startUpload(localPath, destFileName, destOnServer, file.getName());


	}

	/**
	 * Returns at once. The worker makes sure the directory exists, creating it through
	 * createDirectory, then stores source at directory + "/" + destSubName and reports to
	 * onUploadComplete. The path is built from directory and destSubName only.
	 */
	public void startUpload(final String source, final String destFileName, final String directory, final String destSubName) {

		uploadResult = false;

		Logger.enqueue((byte)0,"Uploading.....");
		Logger.enqueue((byte)0,"Source : "+ source
				+ " Destination : "
				+ directory
				+ "/" + destSubName);

		Thread th = new Thread() {
			public void run() {

				try {

					if (!directoryExists(directory)) {

						Logger.enqueue((byte)0,"Directory doesn't exist, Creating.."+directory);
						// createDirectory switches to ASCII and back, so binary type is in effect
						// again before storeFile.
						uploadResult = createDirectory(directory);

						if (!uploadResult) {
							Logger.enqueue((byte)0,"Abort upload, unable to create directory="+directory);
							if(listener != null)
								listener.onUploadComplete(uploadResult);
							return;
						}

					}

					// try-with-resources closes the local stream even when storeFile throws.
					try (BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(source))) {
						String dest = directory + "/" + destSubName;
						uploadResult = ftpClient.storeFile(dest, buffIn);
					}
					Logger.enqueue((byte)0,"\t__File Upload Result : "+ uploadResult);
					
				} catch (Exception e) {
					// Any exception, such as a missing local file, ends with a false result
					// reported to the listener.
					uploadResult = false;
					Logger.log((byte)0,"Upload Failed!");

					Logger.logException(e);
				}

				if(listener != null)
					listener.onUploadComplete(uploadResult);

			}

		};

		th.start();
	}
}
