/*
 * Routes upload operations for a device ID string to one UploadTaskManager per ID. Each manager is
 * created on first use and shares one DBOperator opened on "uploadlog". Most public methods get or
 * create the manager through getMannager and forward the call to it. getTaskMananger only looks up
 * and returns null for an unknown ID. getInstance builds the single instance on its first call,
 * and the Context passed to any later call is not used.
 */
package com.hikvision.videoboxtools.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadManager {
	private static UploadManager uniqueInstance = null;
	private DBOperator database = null;
	/**
	 * Maps device ID to its task manager. Every access synchronizes on this map, so the check and
	 * the put of a new manager happen as one step and two callers cannot create two managers for
	 * one ID.
	 */
	private HashMap<String, UploadTaskManager> uploadTaskMap = new HashMap<String, UploadTaskManager>();

	private UploadManager(Context mcontext) {
		database = new DBOperator(mcontext, "uploadlog");
	}

	/**
	 * Returns the registered manager or creates and registers one, so forwarding methods never get
	 * null. A null ID is a valid HashMap key and gets a manager of its own.
	 */
	private UploadTaskManager getMannager(String deviceID) {
		UploadTaskManager manager = null;

		synchronized (uploadTaskMap) {
			if (!uploadTaskMap.containsKey(deviceID)) {
				manager = new UploadTaskManager(deviceID, database);
				uploadTaskMap.put(deviceID, manager);

			} else {
				manager = uploadTaskMap.get(deviceID);
			}
		}
		return manager;
	}

	public static UploadManager getInstance(Context mContext) {
		if (uniqueInstance == null) {
			uniqueInstance = new UploadManager(mContext);
		}

		return uniqueInstance;
	}

	public void suspendUpload(String deviceID) {
		getMannager(deviceID).suspendUpload();
	}

	public void continueUpload(String deviceID) {
		getMannager(deviceID).continueUpload();
	}

	/**
	 * Uses the same get-or-create step as getMannager, then attaches the listener, replacing any
	 * listener the manager already had.
	 */
	public void createUploadTask(String deviceID,
			UploadTaskManager.UploadManagerTaskLisenter lisenter) {
		UploadTaskManager manager = null;
		synchronized (uploadTaskMap) {
			if (!uploadTaskMap.containsKey(deviceID)) {
				manager = new UploadTaskManager(deviceID, database);
				uploadTaskMap.put(deviceID, manager);

			} else {
				manager = uploadTaskMap.get(deviceID);
			}
		}

		manager.setUploadManagerTaskLisenter(lisenter);
	}

	public void setUploadManagerTaskLisenter(String deviceID,
			UploadTaskManager.UploadManagerTaskLisenter listener) {
		getMannager(deviceID).setUploadManagerTaskLisenter(listener);
	}

	public boolean removeUploadFileInQueue(String deviceID, UploadFile file) {
		return getMannager(deviceID).removeUploadFileInQueue(file);
	}

	public void startUpload(String deviceID) {
		getMannager(deviceID).startUpload();
	}

	public void stopUpload(String deviceID) {
		getMannager(deviceID).stopUpload();
	}

	public ArrayList<UploadFile> getUploadLog(String deviceID) {
		return getMannager(deviceID).getUploadLog();
	}

	public void writeUploadLog(String deviceID, UploadFile file) {
		getMannager(deviceID).writeUploadLog(file);
	}

	public UploadFile addFtpUploadPath(String deviceID, String path,
			FtpServerInfo serinfo, Object tag) throws FileNotFoundException {
		return getMannager(deviceID).addFtpUploadPath(path, serinfo, tag);
	}

	public ArrayList<UploadFile> getUploadFilesInQueue(String deviceID) {
		return getMannager(deviceID).getUploadFilesInQueue();
	}

	public void stopAllUpload() {

	}

	public int uploadPercent(String deviceID) {
		return getMannager(deviceID).uploadPercent();
	}

	public boolean isUploadWorkDone(String deviceID) {
		return getMannager(deviceID).isUploadWorkDone();
	}

	/**
	 * Lookup only: unlike getMannager it returns null for an unknown ID instead of creating a
	 * manager, so callers can test whether an ID has been used.
	 */
	public UploadTaskManager getTaskMananger(String deviceID) {
		synchronized (uploadTaskMap) {
			UploadTaskManager manager = null;
			if (!uploadTaskMap.containsKey(deviceID)) {
				manager = null;
			} else {
				manager = uploadTaskMap.get(deviceID);
			}
			return manager;

		}
	}

	public ArrayList<UploadFile> getUploadLogAndInQueueFiles(String deviceID) {
		return getMannager(deviceID).getUploadLogAndInQueueFiles();
	}
}
