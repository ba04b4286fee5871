/*
 * Uploads one UploadFile to an FTP server on its own thread with Apache Commons Net FTPClient and
 * reports progress and the result to an UploadListener. run connects, logs in, creates and enters
 * the working directory, and checks for a remote file of the same name. Going by
 * FTPUploadService.duplicationOperation, it then overwrites, skips, or waits in duplication until
 * continueUpload wakes it. It makes up to three attempts when server info is missing or a transfer
 * breaks partway. Other outcomes end after one endUpload. interruptUpload cancels the stream,
 * after which run deletes the partial remote file.
 */
package com.hikvision.videoboxtools.util;

import android.util.Log;

import com.hikvision.videoboxtools.service.FTPUploadService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class UploadThread extends Thread implements ReadLisenter {
	/**
	 * Codes passed as endUpload's errorCode.
	 */
	public final static int NO_ERROR = 0;
	public final static int ERROR_FILE_NAME_EXIST = -1;
	public final static int ERROR_FILE_IOEXCEPTION_BUT_UPLOAD_SIZE_QEUAL_FILE_SIZE = -12;
	public final static int ERROR_FILE_NAME_EXIST_SKIP = -11;
	public final static int ERROR_CHANGE_WORKDIR_FAIL = -2;
	public final static int ERROR_CREATE_WORKDIR_FAIL = -3;
	public final static int ERROR_DEELTE_EXIST_FILE_FAIL = -4;
	public final static int ERROR_UPLOAD_FILE_NOT_EXIST = -5;
	public final static int ERROR_SOCKET_CREATE_ERROR = -6;
	public final static int ERROR_INTERNET_ERROR = -7;
	public final static int ERROR_SERVER_INFO_CHECK_ERROR = -8;
	public final static int ERROR_SERVER_REFUSE_CONNECT = -9;
	public final static int ERROR_SERVER_LOGIN_FAIL = -10;
	public final static int ERROR_UNKNOW = 0x1013;

	private final String TAG = "upload_thread";
	private UploadFile uploadFile = null;
	private UploadListener listener = null;
	/**
	 * Set by endUpload and reset at the start of run.
	 */
	private boolean isFinished = false;
	private FTPClient ftpClient = null;
	private FtpServerInfo serverInfo;
	private FileTransferInputStream fis;
	private int errorType;
	/**
	 * True while run is blocked in duplication; continueUpload clears it after waking run.
	 */
	private boolean isWait;
	/**
	 * Set once uploadFile opens the local stream. On later attempts it skips the user prompt, and
	 * a remote file found with that name is deleted and replaced.
	 */
	private boolean isFileCreated;

	public UploadThread(UploadFile file, UploadListener listener,
			FtpServerInfo serverInfo) {
		uploadFile = file;
		this.listener = listener;
		this.serverInfo = serverInfo;
		errorType = NO_ERROR;
	}

	public void setUploadListener(UploadListener listener) {
		this.listener = listener;
	}

	public String getFileName() {
		return uploadFile.file.getName();
	}

	public boolean isFinished() {
		return isFinished;
	}

	/**
	 * run holds this object's monitor throughout, so the synchronized continueUpload can only get
	 * in while run waits in duplication, which releases it.
	 */
	public synchronized void run() {
		boolean result = false;
		isFinished = false;
		int count = 0;
		// Only missing server info and a broken transfer with unequal sizes take another pass;
		// every other path returns.
		while (count < 3) {
			Log.i(TAG, "try upload count");
			count++;
			// With no server info no connection is tried, and failure is reported only on the
			// third pass.
			if (serverInfo == null) {
				MLogTool.e(TAG,
						"upload fail internet error " + uploadFile.file.getPath());
				if (count == 3){
					endUpload(ERROR_INTERNET_ERROR, UploadFile.UPLOAD_FAILED);
				}
				continue;
			}
			Log.i(TAG, "start upload file " + uploadFile.path);
			ftpClient = new FTPClient();
			ftpClient.setDefaultTimeout(3000);
			try {
				ftpClient.connect(serverInfo.IP, serverInfo.PORT);
				int reply = ftpClient.getReplyCode();
				// A greeting that is not a positive completion ends the thread without a retry.
				if (FTPReply.isPositiveCompletion(reply)) {
					Log.i(TAG, "connect to server success");
				} else {
					endUpload(ERROR_SERVER_REFUSE_CONNECT, UploadFile.UPLOAD_FAILED);
					return;
				}
				result = ftpClient.login(serverInfo.userName, serverInfo.pwd);
				if (result) {
					Log.i(TAG, "login success");
				} else {
					endUpload(ERROR_SERVER_LOGIN_FAIL, UploadFile.UPLOAD_FAILED);
					return;
				}
				initUpload();
				String remotePath = serverInfo.getFtpWorkDirPath();
				// The parent is made first because makeDirectory creates one level; a false
				// result, as for an existing directory, is not checked here.
				ftpClient.makeDirectory(serverInfo.getFtpWorkDirParentPath());
				boolean make = ftpClient.makeDirectory(remotePath);
				result = ftpClient.changeWorkingDirectory(remotePath);
				fis = null;
				if (result) {
					Log.i(TAG, "enter upload path success");

					// listNames can return null, in which case no clash is recorded.
					String[] names = ftpClient.listNames();
					if (names != null) {
						for (String name : names) {
							if (name.equals(uploadFile.serverName)) {
								errorType = ERROR_FILE_NAME_EXIST;
							}
						}
					}

					// wait for the user to choose override or skip when no choice was made yet
					if (errorType == ERROR_FILE_NAME_EXIST
							&& FTPUploadService.duplicationOperation == -1
							&& !isFileCreated) {
						try {
							duplication();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// No clash uploads directly. Override, or a file created by an earlier
					// attempt, deletes the remote file first. Skip ends as success with
					// ERROR_FILE_NAME_EXIST_SKIP and sends nothing.
					if (errorType == NO_ERROR) {
						Log.e(TAG, "upload file without duplication");
						try {
							uploadFile();
						} catch (FileNotFoundException e) {
							errorType = (ERROR_UPLOAD_FILE_NOT_EXIST);
							endUpload(errorType, UploadFile.UPLOAD_FAILED);
						}
					} else if ((errorType == ERROR_FILE_NAME_EXIST && FTPUploadService.duplicationOperation == FTPUploadService.OVERRIDE_DUPLICATION_FILE)
							|| isFileCreated) {
						Log.e(TAG, "upload file with override");
						// Deletes with the same re-encoded name storeFile uses, so both address
						// one remote file.
						result = ftpClient
								.deleteFile(getName(uploadFile.serverName));
						if (result) {
							errorType = NO_ERROR;
							try {
								uploadFile();

							} catch (FileNotFoundException e) {
								errorType = (ERROR_UPLOAD_FILE_NOT_EXIST);
								endUpload(errorType, UploadFile.UPLOAD_FAILED);
							}
						} else {
							endUpload(ERROR_DEELTE_EXIST_FILE_FAIL, UploadFile.UPLOAD_FAILED);
						}
					} else {
						Log.e(TAG, "upload file with skip " + uploadFile.path);
						endUpload(ERROR_FILE_NAME_EXIST_SKIP, UploadFile.UPLOAD_SUCCESS);
					}
				} else {
					if (!make)
						errorType = (ERROR_CREATE_WORKDIR_FAIL);
					if (!result)
						errorType = (ERROR_CHANGE_WORKDIR_FAIL);
					endUpload(errorType, UploadFile.UPLOAD_FAILED);
				}
				return;
			} catch (SocketException e) {
				e.printStackTrace();
				Log.i(TAG,
						"upload socket error with file " + uploadFile.path);
				endUpload(ERROR_SOCKET_CREATE_ERROR, UploadFile.UPLOAD_FAILED);
				return;
			} catch (IOException e) {
				e.printStackTrace();

				// the stream reports "read interrupted" when the upload was cancelled
				if (e != null
						&& e.getCause() != null
						&& "read interrupted".equals(e.getCause()
								.getLocalizedMessage())) {
					Log.i(TAG,
							"cancel upload file " + uploadFile.path);
					try {
						boolean isDelete = ftpClient
								.deleteFile(getName(uploadFile.serverName));
						if (!isDelete) {
							Log.e(TAG,
									"cancel upload delete file fail : "
											+ uploadFile.file.getPath());
						}

					} catch (IOException e1) {
						Log.e(TAG,
								"cancel upload delete file fail IOException: "
										+ uploadFile.file.getPath());
					}
					errorType = 3;
					endUpload(errorType, UploadFile.UPLOAD_FAILED);
					return;
				} else {
					// A partial transfer deletes the remote remnant and retries, reporting
					// ERROR_INTERNET_ERROR on the third failure. If every byte was counted before
					// the exception, the upload is reported as a success.
					if (uploadFile.fileSize != uploadFile.uploadSize) {
						try {
							boolean isDelete = ftpClient
									.deleteFile(getName(uploadFile.serverName));
							if (!isDelete) {
								MLogTool.e(
										TAG,
										"upload internet error size not equal delete file fail : "
												+ uploadFile.file.getPath());
							}

						} catch (IOException e1) {
							MLogTool.e(
									TAG,
									"upload internet error size not equal delete file fail IOException: "
											+ uploadFile.file.getPath());
						}
						MLogTool.e(TAG, "upload fail internet error "
								+ uploadFile.file.getPath());
						if (count == 3)
							endUpload(ERROR_INTERNET_ERROR, UploadFile.UPLOAD_FAILED);

						continue;
					} else {
						endUpload(ERROR_FILE_IOEXCEPTION_BUT_UPLOAD_SIZE_QEUAL_FILE_SIZE, UploadFile.UPLOAD_SUCCESS);
						return;
					}

				}
			} finally {
				// Every attempt closes its local file and its control connection, also when logout
				// fails on a broken connection.
				try {
					if (fis != null)
						fis.close();
					if (ftpClient.isConnected())
						ftpClient.logout();
				} catch (IOException e) {
				}
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Runs after login and before any transfer. During a transfer the control connection is kept
	 * alive every 3 seconds with a 3000 ms reply wait. Passive mode and binary type send the file
	 * bytes unchanged.
	 */
	private void initUpload() throws IOException {
		ftpClient.setControlKeepAliveReplyTimeout(3000);
		ftpClient.setControlKeepAliveTimeout(3);
		// buffer size in KB, rounded and kept between 1 and 512
		int bufferSize = (int) ((uploadFile.file.length() + 512) / Constants.FTP_DEFAULT_BUFFER_SIZE_UNIT_KB);
		if(bufferSize>Constants.FTP_MAX_BUFFER_SIZE_COUNT){
			bufferSize = Constants.FTP_MAX_BUFFER_SIZE_COUNT;
		}else if(bufferSize<=0){
			bufferSize = Constants.FTP_DEFAULT_BUFFER_SIZE_COUNT;
		}
		ftpClient.setBufferSize(Constants.FTP_DEFAULT_BUFFER_SIZE_UNIT_KB * bufferSize);
		ftpClient.setControlEncoding("UTF-8");
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
	}

	/**
	 * Reads the local file from offset 0 with this as read listener, so readSize reports progress.
	 * storeFile blocks until the transfer ends, and an interrupted stream reaches run as an
	 * IOException. isFileCreated is set before storeFile, so even a failed attempt counts.
	 */
	private void uploadFile() throws FileNotFoundException, IOException {
		fis = new FileTransferInputStream(uploadFile.path, 0);
		fis.setReadLisenter(this);
		isFileCreated = true;
		boolean result = ftpClient.storeFile(getName(uploadFile.serverName),
				fis);
		synchronized (this) {
			if (result) {
				errorType = UploadFile.UPLOAD_SUCCESS;

			} else {
				errorType = UploadFile.UPLOAD_FAILED;
			}
		}
		// errorType 4 means storeFile succeeded and 3 means it failed; the result is the same.
		endUpload(errorType, errorType);
	}

	/**
	 * A call made before run reaches wait, or before a choice is set, does nothing and must be
	 * repeated once both hold.
	 */
	public synchronized void continueUpload() {
		Log.i(TAG, "continue download file " + uploadFile.path);
		// notify() only when run is waiting in duplication and the user has chosen. The flag is
		// cleared under the same monitor.
		if (isWait && FTPUploadService.duplicationOperation != -1) {
			notify();
			isWait = false;
		}
	}

	public boolean isWait() {
		return isWait;
	}

	/**
	 * isFinished is set before the listener is told, so a listener that checks it sees true.
	 */
	private void endUpload(int errorCode, int uploadResult) {
		this.isFinished = true;
		if (listener != null)
			listener.endUpload(errorCode, uploadResult, uploadFile.path,
					uploadFile.deviceID);

	}

	/**
	 * The caller must hold this monitor, which run does. After waking, run reads
	 * duplicationOperation again to choose override or skip.
	 */
	private void duplication() throws InterruptedException {
		Log.i(TAG, "duplication file exist,wait for user choose");
		isWait = true;
		if (listener != null)
			listener.onDuplication();

		this.wait();
	}

	/**
	 * Called from another thread to interrupt the stream; run then deletes the partial file.
	 */
	public void interruptUpload() {
		if (fis != null)
			fis.interrupt();
	}

	public boolean isUploadFile(String path) {
		return uploadFile.path.equals(path);
	}

	/**
	 * Maps each UTF-8 byte of the name to one ISO-8859-1 char, so "é" becomes two chars. Both
	 * charsets are required on every Java platform.
	 */
	private String getName(String name) {
		String toName = null;
		try {
			toName = new String(name.getBytes("UTF-8"), "iso-8859-1");
		} catch (UnsupportedEncodingException e) {

		}
		return toName;
	}

	/**
	 * Passes transferSize with progress type 0; the per-read size is not passed on.
	 */
	@Override
	public void readSize(int readType, long transferSize, long size) {
		if (listener != null) {
			listener.uploadProgress(0, transferSize,
					uploadFile.path);
		}
	}
}
