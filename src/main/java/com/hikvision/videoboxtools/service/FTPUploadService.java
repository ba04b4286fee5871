/*
 * Queues files for FTP upload inside an Android service and runs at most two UploadThread workers,
 * each taking the first file still waiting in the queue. A client binds through LocalBinder, sets
 * the server info and a listener, then adds files. startUpload marks a queued file as in progress
 * and gives it to a free worker. Workers report back through the UploadListener callbacks, and
 * endUpload records the final state in the "uploadlog" table and starts the next file. The static
 * duplicationOperation decides whether files with the same clientName are skipped or overridden,
 * and when addUploadFile finds duplicates it opens DuplicationActivity.
 */
package com.hikvision.videoboxtools.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.hikvision.videoboxtools.DuplicationActivity;
import com.hikvision.videoboxtools.util.CommonUtil;
import com.hikvision.videoboxtools.util.DBOperator;
import com.hikvision.videoboxtools.util.FtpServerInfo;
import com.hikvision.videoboxtools.util.UploadFile;
import com.hikvision.videoboxtools.util.UploadListener;
import com.hikvision.videoboxtools.util.UploadThread;

import java.util.ArrayList;
import java.util.List;

public class FTPUploadService extends Service implements UploadListener {

	/**
	 * Values for duplicationOperation; validateUploadFile acts only on these two and does nothing
	 * for any other value, including the initial -1.
	 */
	public static final int OVERRIDE_DUPLICATION_FILE = 1;
	public static final int SKIP_DUPLICATION_FILE = 2;

	private static final String TAG = "upload_service";

	private static final int THREAD_COUNT = 2; //上传线程数量

	private IBinder mBinder = null; //服务绑定器

	private UploadListener listener; //上传回调接口

	private List<UploadFile> uploadList; //待上传文件list

	private UploadThread thread1; //上传线程1
	private UploadThread thread2; //上传线程2

	private boolean isBinded; //服务绑定标识
	private FtpServerInfo serverInfo; //ftp 服务器信息

	/**
	 * Static, so the chosen policy is shared by every instance and is kept after the service is
	 * destroyed, as long as the process lives.
	 */
	public static int duplicationOperation = -1; //文件重名操作标识

	private DBOperator database; //database 操作符

	/**
	 * Returned from onBind so in-process clients can call the service's public methods directly.
	 */
	public class LocalBinder extends Binder {
		public FTPUploadService getService() {
			return FTPUploadService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new LocalBinder();
		uploadList = new ArrayList<UploadFile>();
		// Opens the "uploadlog" table, the same table that ClearThread, saveUploadedFileInfo and
		// checkFileUploaded use.
		database = new DBOperator(this, "uploadlog");

		// Runs the cleanup off the calling thread; it deletes log rows whose status is not
		// UPLOAD_SUCCESS, so only successful uploads still count in checkFileUploaded.
		new ClearThread().start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		isBinded = true;
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		isBinded = false;
		// Because && binds tighter than ||, this reads as an empty list, or both thread fields
		// null; a list with queued files but no thread objects still lets the service stop here.
		if (uploadList.size() == 0 || thread1 == null && thread2 == null) {
			Log.i(TAG, "stop upload service in unbind");
			stopSelf();
		}
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "start command");
		// With START_NOT_STICKY the system does not recreate the service after killing it, so
		// files held only in uploadList are lost then.
		return START_NOT_STICKY;
	}

	/**
	 * 添加上传列表
	 * @param uploadFiles 文件list
	 */
	public void addUploadFileList(List<UploadFile> uploadFiles) {
		// Path de-duplication runs on each file first, then the duplicate-name policy runs over
		// the whole merged list, then workers start, so newly added files are covered by the
		// policy before any upload begins.
		for (int i = 0; i < uploadFiles.size(); i++) {
			addUploadFileClearDuplication(uploadFiles.get(i));
		}

		validateUploadFile();

		startUpload();
	}

	private void validateUploadFile() {
		switch (duplicationOperation) {
		case OVERRIDE_DUPLICATION_FILE:
			overrideDuplicationFile();
			break;

		case SKIP_DUPLICATION_FILE:
			skipDuplicationFile();
			break;

		default:
			break;
		}
	}

	// 需要跳过重名文件的情况下，设置文件状态
	private void skipDuplicationFile() {
		// For each entry, every later entry with the same clientName that is not yet finished is
		// marked UPLOAD_SUCCESS, logged and reported as skipped, so the earliest entry is the one
		// uploaded. Example: names A, B, A → the third entry is marked done and only the first A
		// is uploaded.
		for (int i = 0; i < uploadList.size(); i++) {
			UploadFile file = uploadList.get(i);
			for (int j = i + 1; j < uploadList.size(); j++) {
				UploadFile tmpFile = uploadList.get(j);
				if (tmpFile.uploadState != UploadFile.UPLOAD_SUCCESS
						&& tmpFile.uploadState != UploadFile.UPLOAD_FAILED) {
					if (tmpFile.clientName.equals(file.clientName)) {
						Log.i(TAG, "skip file " + tmpFile.path + " with duplication name");
						tmpFile.uploadState = UploadFile.UPLOAD_SUCCESS;
						// Reads serverInfo.deviceID, so setServerInfo must have been called before
						// a skip policy is applied.
						tmpFile.deviceID = serverInfo.deviceID;
						saveUploadedFileInfo(tmpFile);
						if (listener != null) {
							listener.endUpload(UploadThread.ERROR_FILE_NAME_EXIST_SKIP, UploadFile.UPLOAD_SUCCESS, tmpFile.path, serverInfo.deviceID);
						}
					}
				}
			}
		}
	}

	// 需要覆盖重名文件的情况下，设置文件状态
	private void overrideDuplicationFile() {
		// Walks from the end. Earlier unfinished entries with the same clientName are marked done,
		// so the last-added entry of a name is the one uploaded. Example: A, B, A → the first A is
		// marked done and the third is uploaded.
		for (int i = uploadList.size() - 1; i >= 0; i--) {
			UploadFile file = uploadList.get(i);
			for (int j = i - 1; j >= 0; j--) {
				UploadFile tmpFile = uploadList.get(j);
				if (tmpFile.uploadState != UploadFile.UPLOAD_SUCCESS
						&& tmpFile.uploadState != UploadFile.UPLOAD_FAILED) {
					if (tmpFile.clientName.equals(file.clientName)) {
						tmpFile.uploadState = UploadFile.UPLOAD_SUCCESS;
						tmpFile.deviceID = serverInfo.deviceID;
						saveUploadedFileInfo(tmpFile);
						if (listener != null) {
							listener.endUpload(UploadThread.ERROR_FILE_NAME_EXIST_SKIP, UploadFile.UPLOAD_SUCCESS, tmpFile.path, serverInfo.deviceID);
						}
					}
				}
			}
		}
	}

	// 该方法保证uploadList中文件路径唯一
	private void addUploadFileClearDuplication(UploadFile file) {
		// If the path is already in the list, the old entry is kept and the new file dropped. The
		// exception is an old entry whose attempt failed: it is removed and the new file appended
		// at the end, so a failed file can be retried.
		if (uploadList.size() != 0) {
			for (int i = 0; i < uploadList.size(); i++) {
				UploadFile tmpFile = uploadList.get(i);
				if (tmpFile.path.equals(file.path)) {
					if (tmpFile.uploadState == UploadFile.UPLOAD_FAILED) {
						uploadList.remove(i);
						uploadList.add(file);
					}
					// Returning right after the removal keeps the loop from going on over the
					// changed list.
					return;
				}
			}
			uploadList.add(file);
		} else {
			uploadList.add(file);
		}
	}

	/**
	 * Returns false when the path is already queued in any state other than failed, or when the
	 * log has a row for this path and deviceID. Otherwise it adds the file and runs
	 * checkDuplication, which either opens the duplication screen or starts uploading.
	 */
	public boolean addUploadFile(UploadFile file) {
		for (int i = 0; i < uploadList.size(); i++) {
			if (file.path.equals(uploadList.get(i).path) && uploadList.get(i).uploadState != UploadFile.UPLOAD_FAILED) {
				return false;
			}
		}
		if (checkFileUploaded(file)) {
			return false;
		} else {
			addUploadFileClearDuplication(file);
			checkDuplication();
			return true;
		}
	}

	/**
	 * Returns the service's own list object, so changes made by the caller change the queue
	 * itself.
	 */
	public List<UploadFile> getUploadList() {
		return uploadList;
	}

	/**
	 * 移除上传任务，若上传线程正在处理，会停止该线程
	 * @param file
	 */
	public void removeUploadFile(UploadFile file) {
		// Takes the same lock as getUnUploadFile, so a removal cannot interleave with a worker
		// slot choosing its next file. Only a worker currently on this path is interrupted.
		synchronized (uploadList) {
			if (uploadList.indexOf(file) != -1)
				uploadList.remove(file);
			stopUploadThread(thread1, file.path, false);
			stopUploadThread(thread2, file.path, false);
		}
	}

	/**
	 * True only when the list is not empty and at least one worker exists and has not finished.
	 */
	public boolean isUpload() {
		boolean isUpload = false;
		if (uploadList.size() != 0) {
			if (checkThreadExist(thread1) || checkThreadExist(thread2)) {
				isUpload = true;
				Log.i(TAG, "in upload mode");
			} else {
				Log.i(TAG, "not in upload mode");
			}
		}
		return isUpload;
	}

	/**
	 * 停止上传线程
	 * @param thread
	 * @param filePath
	 * @param forceStop 参数为true则无论该上传线程是否上传指定文件，都会被停止
	 */
	private void stopUploadThread(UploadThread thread, String filePath, boolean forceStop) {
		// Absent or finished threads are ignored. With forceStop the thread is interrupted
		// whatever it uploads; otherwise only when its current file matches filePath.
		if (thread != null && !thread.isFinished()) {
			if (forceStop)
				thread.interruptUpload();
			else if (thread.isUploadFile(filePath))
				thread.interruptUpload();
		}
	}

	/**
	 * 设置ftp 服务器信息
	 * @param serverInfo
	 */
	public void setServerInfo(FtpServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * 设置重复文件处理策略
	 * @param operation FTPUploadService.OVERRIDE_DUPLICATION_FILE or
	 *            FTPUploadService.SKIP_DUPLICATION_FILE
	 */
	public void setDuplicationOperation(int operation) {
		// Stores the policy, then resumes any worker that is alive and in the waiting state.
		duplicationOperation = operation;

		if (thread1 != null && thread1.isAlive() && thread1.isWait()) {
			thread1.continueUpload();
		}
		continueUpload(thread1);
		continueUpload(thread2);
	}

	private void continueUpload(UploadThread thread) {
		if (thread != null && thread.isAlive() && thread.isWait()) {
			thread.continueUpload();
		}
	}

	/**
	 * Counts entries whose fileType is 2, whatever their upload state.
	 */
	public int getUploadImageCount() {
		int imageCount = 0;
		for (int i = 0; i < uploadList.size(); i++) {
			if (uploadList.get(i).fileType == 2) {
				imageCount++;
			}
		}
		return imageCount;
	}

	public int getUploadVideoCount() {
		int videoCount = 0;
		for (int i = 0; i < uploadList.size(); i++) {
			if (uploadList.get(i).fileType == 3) {
				videoCount++;
			}
		}
		return videoCount;
	}

	// 该方法获取当前上传列表中包括已上传的文件个数
	public int getUploadCount() {
		return uploadList.size();
	}

	// 该方法返回当前上传列表中已经完成上传的个数
	public int getUploadedCount() {
		// Counts both successful and failed entries, the same entries isAllTaskFinish treats as
		// finished.
		int uploadedCount = 0;
		for (int i = 0; i < uploadList.size(); i++) {
			if (uploadList.get(i).uploadState == UploadFile.UPLOAD_SUCCESS
					|| uploadList.get(i).uploadState == UploadFile.UPLOAD_FAILED) {
				uploadedCount++;
			}
		}
		return uploadedCount;
	}

	public void setUploadListener(UploadListener listener) {
		this.listener = listener;
	}

	/**
	 * 开始上传，开启两个上传线程来处理
	 */
	public void startUpload() {
		// An empty list counts as all finished. The service stops here only if no client is bound
		// as well.
		if (isAllTaskFinish() && !checkThreadExist(thread1) && !checkThreadExist(thread2)) {
			Log.i(TAG, "task is all finished!");
			if (!isBinded) {
				Log.i(TAG, "stop upload service in startUpload");
				stopSelf();
			}
			return;
		}

		// Without server info no worker is created, and queued files stay UPLOAD_IN_QUEUE until
		// startUpload is called again.
		if (serverInfo == null) {
			Log.e(TAG, "no ftp server info exist, stop upload");
			return;
		}

		// Each index is one worker slot; a slot whose thread is running and not waiting is left
		// alone.
		for (int i = 0; i < THREAD_COUNT; i++) {
			startUpload(i);
		}
	}

	@Override
	public void onStartUpload() {
		if (listener != null) {
			listener.onStartUpload();
		}
	}

	@Override
	public void stopUpload() {
		stopUploadThread(thread1, null, true);
		stopUploadThread(thread2, null, true);
		thread1 = null;
		thread2 = null;
	}

	public void clearUploadTask() {
		Log.i(TAG, "clear upload task");
		// Workers are stopped before the list is emptied.
		stopUpload();
		uploadList.clear();
	}

	private boolean isAllTaskFinish() {
		boolean isAllFinish = true;
		// Stops at the first entry that is neither successful nor failed; an empty list returns
		// true.
		for (int i = 0; i < uploadList.size(); i++) {
			if ((uploadList.get(i).uploadState == UploadFile.UPLOAD_FAILED)
					|| (uploadList.get(i).uploadState == UploadFile.UPLOAD_SUCCESS)) {
			} else {
				isAllFinish = false;
				break;
			}
		}
		return isAllFinish;
	}

	private boolean checkThreadExist(UploadThread thread) {
		return thread != null && !thread.isFinished();
	}

	/**
	 * A slot gets a new thread only if it has none or its thread finished. The file is marked
	 * UPLOAD_IN_UPLOAD before the thread starts, so the other slot's lookup skips it. Example: two
	 * queued files and two empty slots → slot 0 takes the first file, slot 1 the second.
	 */
	private void startUpload(int threadIndex) {
		switch (threadIndex) {
		case 0:
			if (thread1 == null || thread1.isFinished()) {
				UploadFile file = getUnUploadFile();
				if (file != null) {
					Log.i(TAG, "start upload new task " + file.path);
					file.uploadState = UploadFile.UPLOAD_IN_UPLOAD;
					file.deviceID = this.serverInfo.deviceID;
					thread1 = new UploadThread(file, this, serverInfo);
					thread1.start();
				}
			} else if (thread1.isWait()) {
				thread1.continueUpload();
			}
			break;

		case 1:
			if (thread2 == null || thread2.isFinished()) {
				UploadFile file = getUnUploadFile();
				if (file != null) {
					Log.i(TAG, "start upload new task " + file.path);
					file.uploadState = UploadFile.UPLOAD_IN_UPLOAD;
					file.deviceID = this.serverInfo.deviceID;
					thread2 = new UploadThread(file, this, serverInfo);
					thread2.start();
				}
			} else if (thread2.isWait()) {
				thread2.continueUpload();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the first UPLOAD_IN_QUEUE entry in list order, or null when none is left.
	 */
	private UploadFile getUnUploadFile() {
		UploadFile file = null;
		synchronized (uploadList) {
			for (int i = 0; i < uploadList.size(); i++) {
				if (uploadList.get(i).uploadState == UploadFile.UPLOAD_IN_QUEUE) {
					file = uploadList.get(i);
					break;
				}
			}
		}
		return file;
	}

	/**
	 * Returns the first entry with the given path, or null.
	 */
	private UploadFile getFileWithPath(String path) {
		UploadFile file = null;
		for (int i = 0; i < uploadList.size(); i++) {
			if (uploadList.get(i).path.equals(path)) {
				file = uploadList.get(i);
				break;
			}
		}
		return file;
	}

	/**
	 * Counts duplicates in the current list, passing an empty second list. A positive count opens
	 * the duplication screen, and startUpload is not called from here in that case.
	 */
	private void checkDuplication() {
		int duplicationCount = CommonUtil.getDuplicationCount(uploadList,
				new ArrayList<UploadFile>());
		if (duplicationCount > 0) {
			showDuplication(duplicationCount);
		} else {
			startUpload();
		}
	}

	/*
	 * jump to duplication activity
	 */
	private void showDuplication(int duplicationCount) {
		Intent it = new Intent(this, DuplicationActivity.class);
		it.putExtra("duplication_count", duplicationCount);
		// Needed because a Service context has no activity task of its own to launch into.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}

	@Override
	public void onDuplication() {
		showDuplication(1);
	}

	@Override
	public void endUpload(int errorCode, int status, String filePath, String deviceID) {
		Log.e(TAG, "end upload, errorCode is " + errorCode + " status is " + status);

		Log.e(TAG, "end upload file " + filePath);

		for (int i = 0; i < uploadList.size(); i++) {
			if (uploadList.get(i).path.equals(filePath)) {
				uploadList.get(i).uploadState = status;
				saveUploadedFileInfo(uploadList.get(i));
				break;
			}
		}

		startUpload();
		if (listener != null) {
			listener.endUpload(errorCode, status, filePath, deviceID);
		}
	}

	/**
	 * Inserts a new row on every call and does not update earlier ones, so one path can have
	 * several rows; checkFileUploaded matches any of them.
	 */
	private void saveUploadedFileInfo(UploadFile file) {
		ContentValues values = new ContentValues();
		values.put("deviceId", file.deviceID);
		values.put("path", file.path);
		values.put("status", file.uploadState);
		long result = database.insert("uploadlog", values);

		Log.i(TAG, "save file info id is " + result);
	}

	/**
	 * Scans the whole log and deletes, by _id, each row whose status is not UPLOAD_SUCCESS.
	 */
	class ClearThread extends Thread {
		@Override
		public void run() {
			Cursor cursor = database.rawQuery("select * from uploadlog", null);
			if (cursor != null) {
				// On an empty table isAfterLast is already true after moveToFirst, so the loop
				// body never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int status = cursor.getInt(cursor.getColumnIndex("status"));
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String filePath = cursor.getString(cursor.getColumnIndex("path"));
					if (status != UploadFile.UPLOAD_SUCCESS) {
						int result = database.delete("_id =  \'" + id + "\'", null);
						Log.i(TAG, "delete record result is " + result + " with file " + filePath + " and status is " + status);
					}
					cursor.moveToNext();
				}
			}
			database.close(cursor);
		}
	}

	@Override
	public void uploadProgress(int percent, long uploadSize, String uploadFilePath) {
		UploadFile file = getFileWithPath(uploadFilePath);
		Log.i(TAG, "get upload progress " + uploadSize + " with  " + uploadFilePath);

		if (file != null) {
			file.uploadSize = uploadSize;

			if (listener != null) {
				listener.uploadProgress((int) (file.uploadSize * 100 / file.fileSize), uploadSize, uploadFilePath);
			}
		}
	}

	/**
	 * True when the log holds at least one row for both this path and deviceID. String.valueOf
	 * turns a null field into the text "null" instead of throwing.
	 */
	private boolean checkFileUploaded(UploadFile file) {
		// quotes are doubled so the values stay inside the SQL string literals
		String sql = "select * from uploadlog where path = \'"
				+ String.valueOf(file.path).replace("'", "''") + "\'" + " and deviceId = \'"
				+ String.valueOf(file.deviceID).replace("'", "''") + "\'";
		Cursor cursor = database.rawQuery(sql, null);
		return cursor != null && cursor.getCount() > 0;
	}

}
