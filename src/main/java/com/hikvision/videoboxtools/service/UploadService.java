/*
 * Android service that passes upload work to the shared UploadManager and sends its per-device
 * callbacks on to registered listeners. Clients start and bind through bindToUploadService, call
 * createUploadTask for a device, queue files with addFtpUploadPath and call startUpload. The
 * manager reports back through the UploadManagerTaskLisenter methods, which forward to the
 * listener stored for the task's ID and, for progress, begin and all-done events, to one global
 * progress listener. The deviceID field holds the last device given to createUploadTask, and the
 * service stops itself when no client is bound and that device's work is done.
 */
package com.hikvision.videoboxtools.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.hikvision.videoboxtools.util.FtpServerInfo;
import com.hikvision.videoboxtools.util.MLogTool;
import com.hikvision.videoboxtools.util.UploadFile;
import com.hikvision.videoboxtools.util.UploadManager;
import com.hikvision.videoboxtools.util.UploadProgressLisenter;
import com.hikvision.videoboxtools.util.UploadTaskManager;
import com.hikvision.videoboxtools.util.UploadTaskManager.UploadManagerTaskLisenter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadService extends Service implements UploadManagerTaskLisenter {
	
	
	/**
	 * Notification ID cancelled in onDestroy.
	 */
	private static final int UPLOAD_NITIFICATION_ID = 3;
	private static final int SHOW_UPLOAD_NOTIFICATION = 0;
	private static final int UPDATAE_UPLOAD_NOTIFICATION = 1;
	private static final int CANCEL_UPLOAD_NOTIFICATION = 2;
	private int mStartMode = Service.START_NOT_STICKY;
	private IBinder mBinder = null;
	private UploadManager uploadManager = null;
	private int bindedCount = 0; //绑定服务的数量
	private NotificationManager notifymanager = null;
	private RemoteViews view = null;
	boolean isNotificationShow = false;
	/**
	 * Listeners keyed by device ID, which callbacks match against the manager's task ID; a later
	 * put for the same ID replaces the earlier listener.
	 */
	private HashMap<String, UploadManagerTaskLisenter> uploadTaskLisenterMap = new HashMap<String, UploadManagerTaskLisenter>();
	
	/**
	 * Last device passed to createUploadTask; doWhenNoClient and doWhenNoTask only look at this
	 * device when deciding to stop.
	 */
	private String deviceID = "";

	public class LocalBinder extends Binder {
		public UploadService getService() {
			return UploadService.this;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLogTool.e("upload", "uploadservice onStartCommand");
		return mStartMode;
	}
	
	/**
	 * Returns null when no listener is stored for the ID, and every callback checks for that
	 * before forwarding.
	 */
	private UploadManagerTaskLisenter getLisenter(String deviceID) {
		UploadManagerTaskLisenter lisenter = null;
		if(uploadTaskLisenterMap.containsKey(deviceID)) {
			lisenter = uploadTaskLisenterMap.get(deviceID);
		}
		return lisenter;
	}

	@Override
	public void onCreate() {
		notifymanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBinder = new LocalBinder();
		// The manager comes from getInstance, so upload state is held there, not in this service.
		uploadManager = UploadManager.getInstance(this);
	}
	
	/**
	 * Starts the service before binding so it is not destroyed at the last unbind and can decide
	 * for itself when to stop. Returns false without doing anything when either argument is null,
	 * otherwise the result of bindService.
	 */
	public static boolean bindToUploadService(Activity context, ServiceConnection callback) {
		if (context == null || callback == null)
			return false;
		context.startService(new Intent(context, UploadService.class));
		return context.bindService(new Intent().setClass(context, UploadService.class), callback,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Overwrites deviceID and registers this service as the manager's callback for that device.
	 */
	public void createUploadTask(String deviceID) {
		this.deviceID = deviceID;
		if (uploadManager != null) {
			uploadManager.createUploadTask(deviceID,this);
		}
	}
	
	public void setUploadManagerLisenter(String deviceID,UploadManagerTaskLisenter lisenter) {
		uploadTaskLisenterMap.put(deviceID, lisenter);
	}
	
	
	public UploadTaskManager getTaskMananger(String deviceID) {
		return uploadManager.getTaskMananger(deviceID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		MLogTool.e("upload", "uploadservice onBind");
		bindedCount++;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		bindedCount++;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls onUnbind only after every client has unbound, so the count is reset
		// instead of decremented. Returning true makes later binds go through onRebind, where the
		// count rises again.
		bindedCount = 0;
		doWhenNoClient();
		return true;
	}

	private void doWhenNoClient() {
		// Stops only if the manager reports the current device's work as done; otherwise
		// allUploadWorkDone stops the service later.
		if (uploadManager.isUploadWorkDone(deviceID))
			stopSelf();
	}

	public boolean isUploadWorkDone(String deviceID) {
		return uploadManager.isUploadWorkDone(deviceID);
	}

	private void doWhenNoTask(String deviceId) {
		// Stops only when no client is bound and the finished task is the device last set by
		// createUploadTask.
		if (bindedCount == 0 && deviceId.equals(deviceID))
			stopSelf();
	}

	public UploadFile addFtpUploadPath(String deviceID, String path, FtpServerInfo serinfo, Object tag) throws FileNotFoundException {
		return uploadManager.addFtpUploadPath(deviceID, path, serinfo, tag);
	}

	/**
	 * Collects only the paths; a null log from the manager gives an empty list.
	 */
	public ArrayList<String> getUploadLogPath(String deviceID) {
		ArrayList<UploadFile> lists = uploadManager.getUploadLog(deviceID);
		ArrayList<String> results = new ArrayList<String>();
		if (lists != null) {
			for (UploadFile req : lists) {
				results.add(req.path);
			}
		} else {
			return results;
		}
		return results;
	}
	
	public ArrayList<UploadFile> getUploadLogFiles(String deviceID) {
		return uploadManager.getUploadLog(deviceID);
	}

	public ArrayList<UploadFile> getUploadLogAndInQueueFiles(String deviceID) {
		return uploadManager.getUploadLogAndInQueueFiles(deviceID);
	}

	public ArrayList<UploadFile> getUploadFilesInQueue(String deviceID) {
		return uploadManager.getUploadFilesInQueue(deviceID);
	}

	public void startUpload(String deviceID) {
		if (uploadManager != null) {
			uploadManager.startUpload(deviceID);
		}
	}
	
	public void stopUpload(String deviceID){
	    if (uploadManager != null) {
            uploadManager.stopUpload(deviceID);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops every upload in the manager before the service goes away, and removes the upload
		// notification.
		if (uploadManager != null) {
			uploadManager.stopAllUpload();
		}
		if (notifymanager != null) {
			notifymanager.cancel(UPLOAD_NITIFICATION_ID);
		}
		mBinder = null;
		notifymanager = null;
	}

	/**
	 * Single global listener for progress, begin and all-done events of every device, set through
	 * setUploadProgreesLisenter.
	 */
	private UploadProgressLisenter progressLisenter;

	@Override
	public void uploadProgress(UploadTaskManager mananger) {
		// Each callback forwards to the listener stored for the manager's task ID, looking it up
		// again for the call itself.
		if(getLisenter(mananger.getTaskID()) != null) getLisenter(mananger.getTaskID()).uploadProgress(mananger);
		if (progressLisenter != null)
			progressLisenter.uploadProgress(mananger);
	}

	@Override
	public void uploadBegin(UploadTaskManager manager, UploadFile file) {
		if(getLisenter(manager.getTaskID()) != null) getLisenter(manager.getTaskID()).uploadBegin(manager, file);
		if (progressLisenter != null)
			progressLisenter.uploadBegin(manager);
	}

	@Override
	public void uploadUpdate(UploadTaskManager manager, UploadFile file) {
		if(getLisenter(manager.getTaskID()) != null) getLisenter(manager.getTaskID()).uploadUpdate(manager, file);
	}

	@Override
	public void uploadError(UploadTaskManager manager, UploadFile file) {
		if(getLisenter(manager.getTaskID()) != null) getLisenter(manager.getTaskID()).uploadError(manager, file);
	}

	@Override
	public void uploadEnd(UploadTaskManager manager, UploadFile file) {
		if(getLisenter(manager.getTaskID()) != null) getLisenter(manager.getTaskID()).uploadEnd(manager, file);
	}
	
	public void removeUploadManagerTaskLisenter(String deviceID) {
		uploadTaskLisenterMap.remove(deviceID);
	}
	
	/**
	 * Unlike setUploadManagerLisenter, this also registers the service with the manager for that
	 * device, so the manager's callbacks come through here.
	 */
	public void setUploadManagerTaskLisenter(String deviceID,UploadManagerTaskLisenter lisenter) {
		uploadTaskLisenterMap.put(deviceID, lisenter);
		uploadManager.setUploadManagerTaskLisenter(deviceID, this);
	}
	
	@Override
	public void uploadWorkBegin(UploadTaskManager manager) {
		if(getLisenter(manager.getTaskID()) != null) getLisenter(manager.getTaskID()).uploadWorkBegin(manager);
	}

	@Override
	public void allUploadWorkDone(UploadTaskManager manager) {
		if(getLisenter(manager.getTaskID()) != null)  getLisenter(manager.getTaskID()).allUploadWorkDone(manager);
		if (progressLisenter != null)
			progressLisenter.uploadAllWorkDone(manager);
		// Called after forwarding, so listeners hear about completion before the service may stop
		// itself.
		doWhenNoTask(manager.getTaskID());
	}
	
	public int uploadPercent(String deviceID) {
		int percent = uploadManager.uploadPercent(deviceID);
		// Negative values from the manager are reported as 0; other values pass through unchanged.
		if(percent < 0) {
			return 0;
		}
		return percent;
	}
	
	public void setUploadProgreesLisenter(UploadProgressLisenter lisenter) {
		progressLisenter = lisenter;
	}

	public void removeAllUploadManagerTaskLisenter() {
		uploadTaskLisenterMap.clear();
	}
	
}
