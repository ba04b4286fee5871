/*
 * One local file queued for upload, with its names, size, progress and state code; it is both a
 * ReadLisenter and a WorkTask. Progress and task lifecycle calls are passed on to the
 * UploadTaskManager given through setUploadManager. With no manager they do nothing, except that
 * taskOn still calls upload. readSize records the bytes sent and sends uploadUpdate when the
 * percent has moved by at least Constants.PROGRESS_INTERVAL since the last update. The constructor
 * requires the file to exist.
 */
package com.hikvision.videoboxtools.util;

import com.hikvision.videoboxtools.util.WorkFactory.WorkTask;
import com.hikvision.videoboxtools.util.WorkFactory.WorkerTeam;

import java.io.File;
import java.io.FileNotFoundException;

public  class UploadFile implements ReadLisenter ,WorkTask{
	/**
	 * 等待上传状态
	 */
	public final static int UPLOAD_WAITTING_UPLOAD = 0;
	/**
	 * 准备上传准备
	 */
	public final static int UPLOAD_UPLOAD_PREPARE = 1;

	
	/**
	 * 上传中
	 */
	public final static int UPLOAD_UPLOADING = 2;
	/**
	 * 上传失败
	 */
	public final static int UPLOAD_FAILED = 3;
	
	/**
	 * 上传成功
	 */
	public final static int UPLOAD_SUCCESS = 4;
	
	/**
	 * 等待取消
	 */
	public final static int UPLOAD_WAIT_CANCEL = 5;
	
	
	/**
	 * 已经取消
	 */
	public final static int UPLOAD_CANCEL = 6;
	
	
	/**
	 * 暂停上传
	 */
	public final static int UPLOAD_SUSPEND = 7;
	
	public final static int UPLOAD_WAIT_COMMAND = 8;
	
	public final static int UPLOAD_IN_UPLOAD = 9;
	
	/**
	 * 在上传队列中
	 */
	public final static int UPLOAD_IN_QUEUE = 2;
	/**
	 * 未上传
	 */
	public final static int UPLOAD_NOT_UPLOADED = 0;
	
	public String path = null;//本地路径
	
	public String clientName = null;// 显示在手机上的名字
	
	public String serverName = null;// 服务器端的名字
	
	public String deviceID = "";//设备ID
	
	public File file = null;//原始文件
	
	public String internalName = null;
	

	
	public long fileSize = 0;
	
	
	
	public long uploadSize = 0l;

	
	public int percent = -1;
	
	public int fileType = 99;
	
	public int uploadState = UPLOAD_WAITTING_UPLOAD;
	
	public  long uploadEndTime = 0l;//上传结束时间
	
	public long skipSize = 0l;
	
	public String formatDate = "";
	
	public int errorNum = 0;
	
	public Object tag = null;

	
	
	/**
	 * Starting at -1 lets the first readSize trigger an update. If the interval is 5 and fileSize
	 * is 1000, a transferSize of 40 gives 4 and |-1-4| = 5, so an update is sent; 80 then gives 8
	 * and |4-8| = 4, so none is sent.
	 */
	public int oldPercent = -1;// 用来控制每百分之5 通知一次onupdate

	 /**
	  * UploadFile Constructor.<br/>
	  * @param path
	  * @throws FileNotFoundException
	  */
	 public UploadFile(String path) throws FileNotFoundException{
		 
		 // file is set before the check and cleared again if the file is missing. The exception
		 // means no instance is returned.
		 file = new File(path);
		 if(!file.exists()){
			  file = null;
			  throw new FileNotFoundException(path+" not exit");
			  
		 }else{
			 this.path = path;
			 // Both names start as the file's own name.
			 this.clientName = file.getName();
			 this.serverName = file.getName();
			 this.fileSize = file.length();
			 // UPLOAD_IN_QUEUE has the value 2, the same as UPLOAD_UPLOADING, so getStateString
			 // reports a new instance as "uploading".
			 uploadState = UPLOAD_IN_QUEUE;
		 }
	 }
	 
	 public  long getFileSize(){
		 if(file != null){
			 // This reads the current length. fileSize keeps the length from construction.
			 return file.length();
		 }
		  
		 return 0;
	 }
	 
	 
	/**
	 * Only path changes; file, fileSize and the names stay as they were.
	 */
	public void setUploadPath(String path){
		this.path = path;
	}
	public boolean setUploadOffsetSize(long offSize){
		return false;
	}
	public void setUploadLisenter(UploadFileLisenter listener){
	}
	public void setUploadManager(UploadTaskManager manager){
		this.manager = manager;
	}
	protected  void upload() {

	}
	
	public void continueUpload() {
		
	}
	 
	public void suspendUpload() {
		
	}
	public void cancelUpload(int exitFile) {
		// do-nothing
	}

	
	protected  UploadTaskManager manager = null;
	@Override
	public void readSize(int readType, long transferSize, long size) {
		if(manager != null){
			// uploadSize is updated only when a manager is set, so with no manager
			// getUploadPercent keeps returning its last value.
			manager.readSize(readType, transferSize,size);
			
			uploadSize = transferSize;
		}
		if( manager != null){	
			// getUploadPercent recomputes percent as a side effect, so the assignment below stores
			// the new value.
			if(Math.abs(oldPercent - getUploadPercent()) >= Constants.PROGRESS_INTERVAL){
				manager.uploadUpdate(this);
				oldPercent = percent;
			}
		}
		
	}
	@Override
	public void taskBegin(WorkerTeam operateTeam, WorkTask task) {
		if(manager != null){
			manager.taskBegin(operateTeam, task);
		}
		
	}
	@Override
	public void taskOn(WorkerTeam operater, WorkTask task) {
		if(manager != null){
			manager.taskOn(operater, task);
		}
		// Runs after the manager hears taskOn. upload is protected and empty here, so what it does
		// depends on the runtime class.
		upload();
	}
	@Override
	public void taskEnd(WorkerTeam operater, WorkTask task) {
		if(manager != null){
			manager.taskEnd(operater, task);
		}
	}
	
	 //百分之5通知更新
	public  int getUploadPercent() {
		if(uploadSize >= 0 && fileSize > 0){
			// The long multiply happens before the divide and the result is truncated: 999 of 1000
			// bytes gives 99. With fileSize 0 the last percent is kept.
			percent = (int) ((uploadSize *100)/ fileSize);
		}
		return percent;
	}
	
	public String getErrorString(){
        return "no_error";
	}
	
	public String getStateString(int state){
		String stateStr ="";
		// States 5 (UPLOAD_WAIT_CANCEL) and 9 have no case and return "".
		switch(state){
		case UPLOAD_WAITTING_UPLOAD: stateStr = "wait upload";break;
		case UPLOAD_UPLOAD_PREPARE:stateStr = "upload prepare";break;
		case UPLOAD_UPLOADING:stateStr = "uploading";break;
		case UPLOAD_FAILED:stateStr = "upload fail";break;
		case UPLOAD_SUCCESS:stateStr = "upload success"; break;
		case UPLOAD_CANCEL:stateStr = "upload cancel";break;
		case UPLOAD_SUSPEND:stateStr = "upload suspend";break;
		case UPLOAD_WAIT_COMMAND:stateStr = "upload wait command";break;
		}
		return stateStr;
	}
	
}
