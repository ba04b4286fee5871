/*
 * Keeps one shared list of UploadFile objects with no equal elements and relays UploadListener
 * callbacks to a single listener set by setUploadListener. onDuplication, endUpload and
 * uploadProgress forward only when a listener is set. stopUpload and onStartUpload do nothing.
 */
package com.hikvision.videoboxtools.util;

import java.util.ArrayList;
import java.util.List;

public class UploadManager2 implements UploadListener{
	private List<UploadFile> uploadList = new ArrayList<UploadFile>();
	private static UploadManager2 manager;
	private UploadListener listener;
	public static int OVERRIDE_DUPLICATION_FILE = 1;
	public static int SKIP_DUPLICATION_FILE = 2;
	public static int DUPLICATION_OPERATION = -1;
	
	public static UploadManager2 getUploadManager(){
		if(manager == null)
			manager = new UploadManager2();
		return manager;
	}
	private UploadManager2(){
		
	}
	public void setUploadListener(UploadListener listener){
		this.listener = listener;
	}
	/**
	 * Appends each element not already present by equals. Repeats inside the same input list are
	 * also added once, because the first copy is then in uploadList. A null list throws
	 * NullPointerException.
	 */
	public void addUploadFileList(List<UploadFile> list){

		int size = list.size();
		for(int i=0; i<size; i++){
			if(!uploadList.contains(list.get(i))){
				uploadList.add(list.get(i));
			}
		}
	}
	/**
	 * Same equality test as addUploadFile, so adding an equal file twice leaves one entry.
	 */
	public void addUploadFile(UploadFile file){
		if(!uploadList.contains(file))
			uploadList.add(file);
	}
	/**
	 * List.remove drops only the first equal element, which with no duplicates is the only one.
	 */
	public void removeUploadFile(UploadFile file){
		if(uploadList.contains(file))
			uploadList.remove(file);
	}

	@Override
	public void onDuplication() {
		if(listener != null)
			listener.onDuplication();

	}

	@Override
	public void endUpload(int errorCode, int uploadResult, String path,
			String deviceID) {
		if(listener != null)
			listener.endUpload(errorCode, uploadResult, path, deviceID);
		
	}

	@Override
	public void uploadProgress(int progressType, long uploadTransferredSize,
			String path) {
		if(listener != null)
			listener.uploadProgress(progressType, uploadTransferredSize, path);
	}
	@Override
	public void stopUpload() {
		
	}
	@Override
	public void onStartUpload() {
		
	}
	
	public interface ManagerStateListener{
		public void stopUpload();
		public void startUpload();
	}
}
