/*
 * Uploads one local file to an FTP server, making up to three attempts, and reports progress and
 * outcome to a manager through state inherited from UploadFile (uploadState, errorNum, serverName,
 * uploadSize). Each attempt connects, logs in, sizes the buffer, enters the work directory and
 * settles any clash with an existing remote name. It then asks the user, overwrites, renames or
 * skips, according to Constants.SAME_NAME_OPERATE, and streams the file through
 * FileTransferInputStream. State changes happen under this object's monitor, so that cancelUpload
 * and continueUpload can interrupt the stream or wake an attempt waiting for a choice. endUpload
 * records the result and calls the manager's uploadEnd.
 */
package com.hikvision.videoboxtools.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploadFile extends UploadFile{
	/**
	 * Result codes: endUpload stores them in errorNum, and getErrorString turns them into text.
	 */
	public static final int NO_ERROR = 0x0000;
	public static final int ERROR_FILE_NAME_EXI = 0x1001;
	public static final int ERROR_CHANGE_WORKDIR_FAIL= 0x1002;
	public static final int ERROR_CREATE_WORKDIR_FAIL= 0x1003;
	public static final int ERROR_DEELTE_EXIT_FILE_NAME_FAIL = 0x1004;
	public static final int ERROR_UPLOAD_FILE_NOT_EXIT = 0x1005;
	public static final int ERROR_SOCKET_CREATE_ERROR = 0x1006;
	public static final int ERROR_INTERNET_ERROR = 0x1007;
	public static final int ERROR_SERVER_INFO_CHECK_ERROR = 0x1008;
	public static final int ERROR_SERVER_REFUSE_CONNECT = 0x1009;
	public static final int ERROR_SERVER_LOGIN_FAIL = 0x1010;
	public static final int ERROR_FILE_NAME_EXI_SKIP = 0x1011;
	public static final int ERROR_FILE_IOEXCEPTION_BUT_UPLOAD_SIZE_QEUAL_FILE_SIZE = 0x1012;
	public static final int ERROR_UNKNOW = 0x1013;
	public static final int METHOD_DEELTE_FILE = 0x00;
	public static final int METHOD_KEEP_FILE = 0x01;
	public static final int SKIP_FILE = 0x0B;
	
	/**
	 * Stream of the current attempt: cancelUpload interrupts it and the finally block closes it.
	 */
	private FileTransferInputStream fis = null;
	/**
	 * A new client is made for each attempt, and the finally block disconnects it and sets it back
	 * to null.
	 */
	private FTPClient ftpClient = null;
	private FtpServerInfo serverInfo = null;
	
	public FtpUploadFile(String path) throws FileNotFoundException {
		super(path);
	}

	public void setFtpServerInfo(FtpServerInfo info){
		serverInfo = info;
	}

	/**
	 * 上传文件，网络出错时最多尝试三次
	 */
	public void upload() {
		int tryCount = 0;
		// A network IOException on attempts one and two falls through to the next pass, and only
		// the third reports ERROR_INTERNET_ERROR; every other outcome returns at once.
		while(tryCount<3){
			tryCount++;
			if(Constants.DEBUG){
				MLogTool.e("upload", "try " +file.getPath() +" " + tryCount+" time");
			}
			// On the first attempt a waiting upload becomes PREPARE, while a pending cancel ends
			// the upload before connecting, as long as a manager is set.
			if(tryCount == 1){
				synchronized (this) {
					if (uploadState == UPLOAD_WAITTING_UPLOAD) {
						uploadState = UPLOAD_UPLOAD_PREPARE;
						if (manager != null) {
							manager.uploadBegin(this);
						}
					}
					if (uploadState == UPLOAD_WAIT_CANCEL) {
						uploadState = UPLOAD_CANCEL;
						if (manager != null) {
							manager.uploadEnd(this);
							return;
						}
					}
				}
			}else{
				synchronized (this) {
					if(uploadState == UPLOAD_WAIT_CANCEL){
						uploadState = UPLOAD_CANCEL;
						if (manager != null) {
							manager.uploadEnd(this);
							return;
						}
					}else {
						// A retry takes back the bytes counted by the failed attempt; if 4000
						// bytes had been read, the manager gets -4000 and its total less 4000. The
						// name then goes back to clientName, so rename suffixes do not pile up.
						if (manager != null) {
							manager.readSize(RECOVER_SIZE, manager.uploadFilesTransferredSize - uploadSize, 0-uploadSize);
						}
						uploadSize = 0;
						serverName = clientName;
						percent = -1;
						oldPercent = -1;
						uploadState = UPLOAD_UPLOAD_PREPARE;
						if (manager != null) {
							manager.uploadBegin(this);
						}
					}
				}
					
			}
			if(serverInfo!=null  && serverInfo.checkServerInfo() ){
				ftpClient = new FTPClient();
				ftpClient.setDefaultTimeout(3000);
				try {
					ftpClient.connect(serverInfo.IP, serverInfo.PORT);
					int returnCode = ftpClient.getReplyCode();
					if(FTPReply.isPositiveCompletion(returnCode)){
						boolean loginResult = ftpClient.login(serverInfo.userName,serverInfo.pwd);
						if(loginResult){
							ftpClient.setControlKeepAliveReplyTimeout(3000);
							ftpClient.setControlKeepAliveTimeout(3);
							// Buffer units are (file length + 512) / unit, rounded down, so a file
							// of 3 units plus a few bytes gives 3. The count is capped at the
							// maximum, and a result of zero, for files shorter than one unit less
							// 512 bytes, takes the default count.
							int bufferK = (int)((file.length()+512)/Constants.FTP_DEFAULT_BUFFER_SIZE_UNIT_KB);
							if(bufferK > Constants.FTP_MAX_BUFFER_SIZE_COUNT){
								bufferK = Constants.FTP_MAX_BUFFER_SIZE_COUNT;
							}else if( bufferK <= 0){
								bufferK = Constants.FTP_DEFAULT_BUFFER_SIZE_COUNT;
							}
							ftpClient.setBufferSize(bufferK*Constants.FTP_DEFAULT_BUFFER_SIZE_UNIT_KB);
							ftpClient.setControlEncoding("UTF-8");
							ftpClient.enterLocalPassiveMode();
							ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
							String remotePath = serverInfo.getFtpWorkDirPath();
							// The parent is created first so that the work directory can be made
							// beneath it. Its result is ignored, since the directory may already
							// exist.
							ftpClient.makeDirectory(serverInfo.getFtpWorkDirParentPath());
							boolean make = ftpClient.makeDirectory(remotePath);
							boolean change = ftpClient.changeWorkingDirectory(remotePath);
							fis = null;
							if(change){
								// A null listing becomes an empty array, so the name checks below
								// and the rename search still run.
								String[] files =  ftpClient.listNames() ;
								if(files == null){
									files = new String[0];
								}
								for(String f : files){
									if(f.equals(serverName)){
										errorNum = ERROR_FILE_NAME_EXI;
										break;
									}
								}
								// In user-choice mode the manager is told of the clash and the
								// thread waits on this object. It loops on each wake until a
								// cancel is pending or the setting has left USR_CHOOSE, because
								// notify from continueUpload or cancelUpload may come before the
								// choice is made.
								if(errorNum == ERROR_FILE_NAME_EXI && Constants.SAME_NAME_OPERATE == Constants.USR_CHOOSE){
									synchronized (this) {
										if(uploadState != UPLOAD_WAIT_CANCEL){
											while(true){
												if(manager!=null){
													manager.uploadError(this);
												}
												try{
													wait();
												}catch (InterruptedException e) {
												}
												if(uploadState == UPLOAD_WAIT_CANCEL || Constants.SAME_NAME_OPERATE != Constants.USR_CHOOSE){
													if(Constants.SAME_NAME_OPERATE == Constants.SKIP){
														if(Constants.DEBUG){
															MLogTool.e("uploadfile ", "do skip when file already exits");
														}
													}else{
														if(Constants.DEBUG){
															MLogTool.e("uploadfile ", "do overide when file already exits");
														}
													}
														
													break;
												}else{
													if(Constants.DEBUG){
														MLogTool.e("uploadfile","wait user to choose how to do when file already exits");
													}
												}
											}
										}else{
											uploadState = UPLOAD_CANCEL;
											endUpload(errorNum, uploadState);
											return;
										}
										// A cancel that arrived together with the choice still
										// wins over the transfer.
										if(uploadState == UPLOAD_WAIT_CANCEL){
											uploadState = UPLOAD_CANCEL;
											endUpload(errorNum, uploadState);
											return;
										}
									}
								}
								// Overwrite deletes the remote file first. If the delete fails,
								// the upload ends without sending anything, and on success the
								// clash is cleared.
								if(errorNum == ERROR_FILE_NAME_EXI && Constants.SAME_NAME_OPERATE == Constants.OVERIDE){
									if(Constants.DEBUG){
										MLogTool.e("uploadfile","excute overdie " + file.getPath());
									}
									boolean delete = ftpClient.deleteFile( getName(serverName));
									if(!delete){
										endUpload(ERROR_DEELTE_EXIT_FILE_NAME_FAIL, UPLOAD_FAILED);
										return;
									}else{
										errorNum = NO_ERROR;
									}
								}
								int nameIndex = 0;
								String beforeName = getBaseName(serverName);
								String afterFix = getExtension(serverName);
								// Rename tries base(n)ext for n = 1, 2, … against the listing. For
								// "a.b.txt" with "a.b.txt" and "a.b(1).txt" present, (1) is taken
								// and "a.b(2).txt" is chosen.
								if(errorNum == ERROR_FILE_NAME_EXI && Constants.SAME_NAME_OPERATE == Constants.RENAME){
									nameIndex = 0;
									while(true){
										nameIndex++;
										String newName = beforeName+"("+nameIndex+")"+afterFix;
										boolean isContinue = false;
										for(String f : files){
											if(f.equals(newName)){
												isContinue = true;
												break;
											}
										}
										if(isContinue){
											continue;
										}else{
											serverName = newName;
											if(Constants.DEBUG){
												MLogTool.e("uploadfile","excute rename " + file.getPath() + "   " + newName);
											}
											break;
										}
									}
								}
								if(manager!=null){
									String finalNewName = serverName;
									// Under nameLock, the name is also checked against the
									// manager's other uploads. nameIndex continues from the
									// listing-based rename, so both checks move forward together,
									// and a new name is kept only when the listing lacks it too.
									synchronized (manager.nameLock) {
										while(true){
											if(!manager.isNameAcceptable(finalNewName, this)
													|| !finalNewName.equals(serverName) && Arrays.asList(files).contains(finalNewName)){
												nameIndex++;
												finalNewName = beforeName+"("+nameIndex+")"+afterFix;
											}else{
												if(!finalNewName.equals(serverName)){
													serverName = finalNewName;
													MLogTool.e("uploadfile","excute rename again " + file.getPath() + "   " + finalNewName);
												}
												break;
											}
										}
									}
								}
								try {
									synchronized (this) {
										// Any state other than PREPARE at this point means a
										// cancel came in, so nothing is sent. Once UPLOADING is
										// set, a later cancel acts through fis.interrupt().
										if (uploadState != UPLOAD_UPLOAD_PREPARE) {
											uploadState = UPLOAD_CANCEL;
											endUpload(errorNum, uploadState);
											return ;
										}
										uploadState = UPLOAD_UPLOADING;
									}
									// Skip is checked only after the state check, so a skipped
									// file ends as FAILED with ERROR_FILE_NAME_EXI_SKIP rather
									// than as cancelled.
									if(errorNum == ERROR_FILE_NAME_EXI && Constants.SAME_NAME_OPERATE == Constants.SKIP){
										MLogTool.e("uploadfile","excute skip " + file.getPath());
										synchronized (this) {
											uploadState = UPLOAD_FAILED;
										}
										errorNum = ERROR_FILE_NAME_EXI_SKIP;
										endUpload(errorNum, uploadState);
										return;
									}
									// This object receives the stream's read callbacks. skipSize
									// comes from the superclass.
									fis = new FileTransferInputStream(path, skipSize);
									fis.setReadLisenter(this);
									// A false result from storeFile is stored as ERROR_UNKNOW.
									boolean result = ftpClient.storeFile( getName(serverName), fis);
									synchronized (this) {
										if(result){
											uploadState = UPLOAD_SUCCESS;
										}else{
											uploadState = UPLOAD_FAILED;
											errorNum = ERROR_UNKNOW;
										}
									}
									endUpload(errorNum, uploadState);
									return ;
								} catch (FileNotFoundException e) {
									endUpload(ERROR_UPLOAD_FILE_NOT_EXIT, UPLOAD_FAILED);
									return ;
								}
							}
							if(!make){
								errorNum = ERROR_CREATE_WORKDIR_FAIL; 
							}
							if(!change){
								errorNum = ERROR_CHANGE_WORKDIR_FAIL;
							}
							endUpload(errorNum, UPLOAD_FAILED);
							return ;
						}else{
							endUpload(ERROR_SERVER_LOGIN_FAIL, UPLOAD_FAILED);
							return ;
						}
					}else{
						endUpload(ERROR_SERVER_REFUSE_CONNECT, UPLOAD_FAILED);
						return;
					}
				} catch (SocketException e) {
					endUpload(ERROR_SOCKET_CREATE_ERROR, UPLOAD_FAILED);
					return ;
				} catch (IOException e) {
					// An IOException whose cause reads "read interrupted" is treated as a cancel:
					// the partial remote file is deleted and the upload ends as CANCEL.
					if(e!=null && e.getCause()!=null &&  "read interrupted".equals(e.getCause().getLocalizedMessage())){
						try {
							boolean isDelete = ftpClient.deleteFile( getName(serverName));
							if (!isDelete) {
								MLogTool.e("uploadfile ",
										"cancel upload delete file fail : "
												+ file.getPath());
							}

						} catch (IOException e2) {
							MLogTool.e("uploadfile ",
									"cancel upload delete file fail IOException: "
											+ file.getPath());
						}
						uploadState = UPLOAD_CANCEL;
						endUpload(errorNum, uploadState);
						return ;
					}else{
						if(uploadState == UPLOAD_WAIT_CANCEL){
							uploadState = UPLOAD_CANCEL;
							endUpload(errorNum, uploadState);
							return;
						}
					}
					
					// If every byte was counted before the error, the upload is reported as a
					// success with its own code, and the remote file is kept.
					if(fileSize == uploadSize){
						endUpload(ERROR_FILE_IOEXCEPTION_BUT_UPLOAD_SIZE_QEUAL_FILE_SIZE, UPLOAD_SUCCESS);
						return;
					}
					// Otherwise the partial remote file is removed before the next attempt or the
					// final failure.
					try {
						boolean isDelete = ftpClient.deleteFile( getName(serverName));
						if (!isDelete) {
							MLogTool.e("uploadfile ",
									"upload internet error size not equal delete file fail : "
											+ file.getPath());
						}

					} catch (IOException e2) {
						MLogTool.e("uploadfile ",
								"upload internet error size not equal delete file fail IOException: "
										+ file.getPath());
					}
					MLogTool.e("uploadfile", "upload fail internet error " + file.getPath());
					if(tryCount == 3){
						endUpload(ERROR_INTERNET_ERROR, UPLOAD_FAILED);
					}
				}finally{
					// Runs after every attempt, including early returns. Cleanup errors are
					// swallowed so they cannot mask the result already reported; a failed logout
					// still leaves the disconnect and the close to run.
					try {
						if(ftpClient!=null){
							ftpClient.setBufferSize(0);
							try {
								ftpClient.logout();
							} catch (IOException e) {
							}
							ftpClient.disconnect();
							ftpClient = null;
						}
						if(fis != null){
							fis.close();
						}
							
					} catch (Exception e) {
					}
				}
			}else{
				// If the server info is invalid while still in PREPARE, the upload fails at once.
				// In any other state the loop moves on to its next attempt.
				synchronized (this) {
					if(uploadState != UPLOAD_UPLOAD_PREPARE){
						continue;
					}
					endUpload(ERROR_SERVER_INFO_CHECK_ERROR, UPLOAD_FAILED);
				}
				return ;
			}
		}
	}
	
	/**
	 * Returns the part before the last dot, e.g. "a.b.txt" gives "a.b". Returns the whole name when
	 * there is no dot.
	 */
	private String getBaseName(String str){
		// Both helpers split at the last dot, so base + extension always rebuilds the name; they
		// return null and "" for null input.
		if(str!=null && str.lastIndexOf(".")!=-1){
			return str.substring(0, str.lastIndexOf("."));
		}
		return str;
	}
	/**
	 * Returns the last dot and what follows, e.g. "a.b.txt" gives ".txt". Returns "" when there
	 * is no dot.
	 */
	private String getExtension(String str){
		if(str!=null && str.lastIndexOf(".")!=-1){
			return str.substring(str.lastIndexOf("."), str.length());
		}
		return "";
	}
	/**
	 * Turns the UTF-8 bytes of the name into a String with one char per byte under ISO-8859-1.
	 * Every Java platform supports both charsets, so the catch does not run and s is set.
	 */
	private String getName(String fileName){
		String s = null;
		try {
			s = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}
	/**
	 * The result is written under the lock, while the manager is called outside it.
	 */
	private void endUpload(int error,int state){
		synchronized (this) {
			errorNum = error;
			uploadState = state;
		}
		if (manager != null) {
			manager.uploadEnd(this);
		}
	}
	/**
	 * Wakes the attempt waiting in the same-name prompt so it can re-read the setting.
	 */
	public void continueUpload() {
		synchronized (this) {
			notify();
		}
	}
	public void suspendUpload() {
	}

	public String getErrorString() {
		String errorString = "";
		// Codes without a case fall to the default, so ERROR_UNKNOW (0x1013) gives "unknow error
		// 4115".
		switch (errorNum) {
		case NO_ERROR:
			errorString = "no error";
			break;
		case ERROR_FILE_NAME_EXI:
			errorString = "file name exit";
			break;
		case ERROR_CHANGE_WORKDIR_FAIL:
			errorString = "change workdir fail";
			break;
		case ERROR_CREATE_WORKDIR_FAIL:
			errorString = "make workdir fail";
			break;
		case ERROR_DEELTE_EXIT_FILE_NAME_FAIL:
			errorString = "delete file fail";
			break;
		case ERROR_UPLOAD_FILE_NOT_EXIT:
			errorString = "srcfile not exit";
			break;
		case ERROR_SOCKET_CREATE_ERROR:
			errorString = "socket create error";
			break;
		case ERROR_INTERNET_ERROR:
			errorString = "internet error";
			break;
		case ERROR_SERVER_INFO_CHECK_ERROR:
			errorString = "server info invalid ";
			break;
		case ERROR_SERVER_REFUSE_CONNECT:
			errorString = "server refuse connect";
			break;
		case ERROR_SERVER_LOGIN_FAIL:
			errorString = "server login fail";
			break;
		case ERROR_FILE_NAME_EXI_SKIP:
			errorString = "file name exit skip";
			break;
		case ERROR_FILE_IOEXCEPTION_BUT_UPLOAD_SIZE_QEUAL_FILE_SIZE:
			errorString = "IOException upload size equal file size";
			break;
		default:
			errorString = "unknow error "+errorNum;
			break;
		}
		return errorString;
	}

	@Override
	public void cancelUpload(int exitFile) {
		synchronized (this) {
				uploadState = UPLOAD_WAIT_CANCEL;
				if(fis != null){
					fis.interrupt();
				}
				notify();
		}
	}

}
