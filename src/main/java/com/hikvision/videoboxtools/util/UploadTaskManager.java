/*
 * Runs the upload queue for one task ID, which is the device ID. Files added through
 * addFtpUploadPath join uploadFileQueue and, while started, go to a WorkFactory team of three
 * workers named "ftpupload_" plus the ID. File events arrive through UploadFileLisenter and byte
 * counts through readSize. These feed the counters behind uploadPercent and isUploadWorkDone and
 * are passed on to one UploadManagerTaskLisenter. startUpload must run first, since addUploadFile
 * queues nothing while factory is null. Successful uploads are logged to "uploadlog", and
 * stopUpload cancels everything and resets the counters.
 */
package com.hikvision.videoboxtools.util;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class UploadTaskManager implements com.hikvision.videoboxtools.util.UploadFileLisenter, ReadLisenter {
	/**
	 * Totals for the current batch: adding a file raises the count and size, taskEnd raises the
	 * completed count, readSize adds transferred bytes, and removals and failed ends subtract.
	 */
	public int uploadFilesCount = 0;
	public int uploadFilesCompletedCount = 0;
	public long uploadFilesSize = 0;
	public long uploadFilesTransferredSize = 0;

	private ArrayList<UploadFile> uploadFileQueue = new ArrayList<UploadFile>();

	/**
	 * Minimum change, in percentage points, before another uploadProgress event is sent.
	 */
	private static final double UPLOAD_PROGRESS_EVENT_INTERVALS = 5;
	private static final int FTP_WORKER_COUNT = 3;
	private static final String FTP_WORK_TEAM_ID_PREFIX = "ftpupload_";

	/**
	 * START or STOP; every read and write in this class happens under STATUS_LOCK.
	 */
	private int status = 0;
	private String taskId = "";
	private WorkFactory factory = null;
	private UploadManagerTaskLisenter manageLisenter = null;
	/**
	 * Autoboxed from 0, so this is the cached Integer.valueOf(0), the same object as nameLock and
	 * as STATUS_LOCK in every other instance; all managers therefore lock one shared monitor.
	 */
	private Integer STATUS_LOCK = 0;
	private DBOperator database = null;
	/**
	 * percent holds the last value computed by uploadPercent and is -1 until a size is known;
	 * oldPercent is the percent at the last progress event.
	 */
	private int percent = -1;
	private int oldPercent = -1;
	public Integer nameLock = 0;;
	public static final int START = 1;
	public static final int STOP = 0;

	public static final int WAIT_WORK = 3;
	public static final int SUSPEND_NO_WORK = 4;
	public static final int SUSPEND_HAS_WORK = 5;

	public void setUploadManagerTaskLisenter(
			UploadManagerTaskLisenter lisenter) {
		this.manageLisenter = lisenter;
		MLogTool.e("setUploadManagerTaskLisenter", taskId);

	}

	/**
	 * True once completed tasks reach the added count, which includes the empty case 0 <= 0.
	 */
	public boolean isUploadWorkDone() {
		if (uploadFilesCount <= uploadFilesCompletedCount)
			return true;
		else
			return false;
	}

	public void suspendUpload() {
	}

	public void continueUpload() {
	}

	public UploadTaskManager(String taskId, DBOperator mDatabase) {
		this.taskId = taskId;
		this.database = mDatabase;
	}

	/**
	 * Any uploading file with this server name rejects it. A preparing file with the name rejects
	 * it unless it is fileOriginal, so a file never clashes with itself. A null name throws.
	 */
	public boolean isNameAcceptable(String name, UploadFile fileOriginal) {
		boolean acceptable = true;
		synchronized (uploadFileQueue) {
			for (UploadFile file : uploadFileQueue) {
				synchronized (file) {
					if (file.uploadState == UploadFile.UPLOAD_UPLOADING) {
						if (name.equals(file.serverName)) {
							acceptable = false;
							break;
						}
						continue;
					}
					if (file.uploadState == UploadFile.UPLOAD_UPLOAD_PREPARE
							&& file != fileOriginal
							&& name.equals(file.serverName)) {
						acceptable = false;
						break;
					}
				}
			}
		}
		return acceptable;
	}

	/**
	 * A null path returns null. Otherwise the new file is bound to this manager and server info
	 * and returned, even when addUploadFile did not queue it.
	 */
	public UploadFile addFtpUploadPath(String path, FtpServerInfo serinfo,
			Object tag) throws FileNotFoundException {

		FtpUploadFile file = null;
		if (path != null) {
			file = new FtpUploadFile(path);
			file.deviceID = taskId;
			file.setFtpServerInfo(serinfo);
			file.setUploadManager(this);
			file.tag = tag;
			addUploadFile(file);
		}
		return file;
	}

	/**
	 * Counters change under the queue lock and the hand-off to workers under the status lock.
	 * Returns false in every case.
	 */
	public boolean addUploadFile(UploadFile file) {
		boolean result = false;
		if (file != null && factory != null) {
			synchronized (uploadFileQueue) {
				file.setUploadLisenter(this);
				uploadFileQueue.add(file);
				uploadFilesCount++;
				uploadFilesSize += file.getFileSize();
			}

			synchronized (STATUS_LOCK) {
				if (status != STOP) {
					// After stopUpload the file is queued and counted but reaches workers only
					// when startUpload rescans the queue.
					factory.addWorkTask(FTP_WORK_TEAM_ID_PREFIX + taskId, file);
				}
			}
		}

		return result;
	}

	/**
	 * Subtracts the file's size and uploaded bytes even if the file was not in the queue. A null
	 * file throws. Returns false in every case.
	 */
	public boolean removeUploadFileInQueue(UploadFile file) {
		synchronized (STATUS_LOCK) {
			synchronized (uploadFileQueue) {
				uploadFileQueue.remove(file);
			}
			uploadFilesCount--;
			uploadFilesSize -= file.getFileSize();
			uploadFilesTransferredSize -= file.uploadSize;
			if (status != STOP && factory != null) {
				factory.removeWorkTask(FTP_WORK_TEAM_ID_PREFIX + taskId, file);
			}
		}
		return false;
	}

	/**
	 * Only the first start builds the worker team; factory stays set after stopUpload, so later
	 * starts reuse the team. Calling while already started only sets status again.
	 */
	public void startUpload() {
		synchronized (STATUS_LOCK) {
			if (status == STOP) {
				if (factory == null) {
					factory = WorkFactory.getInstance();
					WorkFactory.WorkerTeam team = factory.assembleTeam(
							FTP_WORK_TEAM_ID_PREFIX + taskId, FTP_WORKER_COUNT);
					team.start();
				}
				synchronized (uploadFileQueue) {
					for (UploadFile task : uploadFileQueue) {
						synchronized (task) {
							// queue only the files still waiting to be uploaded
							if (task.uploadState == UploadFile.UPLOAD_WAIT_COMMAND) {
								factory.addWorkTask(FTP_WORK_TEAM_ID_PREFIX
										+ taskId, task);
							}
						}

					}
				}
			}
			status = START;
		}

	}

	/**
	 * Cancels each queued file with code 0, empties the queue and zeroes all totals. uploadPercent
	 * then returns -1 until new files bring a nonzero size.
	 */
	public void stopUpload() {
		synchronized (STATUS_LOCK) {
			if (status != STOP && factory != null) {
				factory.clearWorkTask(FTP_WORK_TEAM_ID_PREFIX + taskId);
			}

			synchronized (uploadFileQueue) {
				for (UploadFile file : uploadFileQueue) {
					file.cancelUpload(0);
				}
				uploadFileQueue.clear();
			}
			uploadFilesCompletedCount = 0;
			uploadFilesCount = 0;
			uploadFilesSize = 0;
			uploadFilesTransferredSize = 0;
			percent = -1;
			oldPercent = -1;
			status = STOP;

		}
	}

	public ArrayList<UploadFile> getUploadLog() {
		Cursor cursor = null;
		ArrayList<UploadFile> list = new ArrayList<UploadFile>();
		if (database != null)
			cursor = database.rawQuery(
					"select * from uploadlog where deviceId=?;",
					new String[] { taskId });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex("path");
			}
			database.close(cursor);
		}
		return list;
	}

	/**
	 * Writes nothing when the file or its path is null.
	 */
	public void writeUploadLog(UploadFile upload) {
		if (upload != null && upload.path != null) {
			ContentValues values = new ContentValues();
			values.put("deviceId", taskId);
			values.put("path", upload.path);
			database.insert("uploadlog", values);
		}
	}

	/**
	 * Returns the live queue, not a copy; iterate it while synchronized on it, as this class does.
	 */
	public ArrayList<UploadFile> getUploadFilesInQueue() {
		return uploadFileQueue;
	}

	/**
	 * Integer percent of bytes sent, computed in long: 300 of 1200 gives 25. With a total size of
	 * 0 the previous value is kept.
	 */
	public int uploadPercent() {
		if (uploadFilesSize > 0 && uploadFilesTransferredSize >= 0)
			percent = (int) (uploadFilesTransferredSize * 100 / uploadFilesSize);
		return percent;
	}

	@Override
	public void uploadBegin(UploadFile file) {
		if (manageLisenter != null)
			manageLisenter.uploadBegin(this, file);
	}

	@Override
	public void uploadUpdate(UploadFile file) {
		if (manageLisenter != null)
			manageLisenter.uploadUpdate(this, file);
	}

	@Override
	public void uploadError(UploadFile file) {
		if (manageLisenter != null)
			manageLisenter.uploadError(this, file);
	}

	/**
	 * Removing a failed file's bytes, clamped at 0, keeps the percent about the files still going.
	 * A successful file gets an end time and a log row before the listener hears of it.
	 */
	@Override
	public synchronized void uploadEnd(UploadFile file) {
		// a file that did not finish no longer counts toward the totals
		if (file.uploadState != UploadFile.UPLOAD_SUCCESS) {
			uploadFilesSize -= file.fileSize;
			uploadFilesTransferredSize -= file.uploadSize;
		}
		if (uploadFilesSize < 0)
			uploadFilesSize = 0;
		if (uploadFilesTransferredSize < 0)
			uploadFilesTransferredSize = 0;
		if (file.uploadState == UploadFile.UPLOAD_SUCCESS) {
			file.uploadEndTime = System.currentTimeMillis();
			writeUploadLog(file);
		}

		if (manageLisenter != null)
			manageLisenter.uploadEnd(this, file);
	}

	/**
	 * Example: oldPercent -1 and a new percent of 4 differ by 5, so an event is sent. With no
	 * listener, uploadPercent is not called, because the && stops first.
	 */
	@Override
	public synchronized void readSize(int readType, long transferSize, long size) {
		uploadFilesTransferredSize += size;
		if (manageLisenter != null
				&& Math.abs(oldPercent - uploadPercent()) >= UPLOAD_PROGRESS_EVENT_INTERVALS) {
			manageLisenter.uploadProgress(this);
			oldPercent = percent;
		}
	}

	/**
	 * WorkFactory calls this when a worker starts a task; it is forwarded as uploadWorkBegin.
	 */
	public void taskBegin(WorkFactory.WorkerTeam worker, WorkFactory.WorkTask task) {
		if (manageLisenter != null) {
			manageLisenter.uploadWorkBegin(this);
		}
	}

	public void taskOn(WorkFactory.WorkerTeam operater, WorkFactory.WorkTask task) {
	}

	/**
	 * After stopUpload, each task that ends reports all work done again without being counted.
	 */
	public void taskEnd(WorkFactory.WorkerTeam operater, WorkFactory.WorkTask task) {
		synchronized (STATUS_LOCK) {
			if (status == STOP) {
				if (manageLisenter != null)
					manageLisenter.allUploadWorkDone(this);
				return;
			}
			// Counted under the same lock, so workers ending together each count once and only
			// the last one reports all work done.
			uploadFilesCompletedCount++;
			if (uploadFilesCount <= uploadFilesCompletedCount) {
				if (manageLisenter != null)
					manageLisenter.allUploadWorkDone(this);
				percent = -1;
			}
		}

	}

	public String getTaskID() {
		return taskId;
	}

	/**
	 * Nested file-event interface. The class declaration instead implements the package-level
	 * UploadFileLisenter by its full name.
	 */
	public interface UploadFileLisenter {

		void uploadBegin(UploadFile file);

		void uploadUpdate(UploadFile file);

		void uploadError(UploadFile file);

		void uploadEnd(UploadFile file);

	}

	/**
	 * Each callback passes the manager, so one listener can serve several device IDs.
	 */
	public interface UploadManagerTaskLisenter {

		void uploadBegin(UploadTaskManager uploadTaskManager, UploadFile file);

		void uploadUpdate(UploadTaskManager uploadTaskManager, UploadFile file);

		void uploadError(UploadTaskManager uploadTaskManager, UploadFile file);

		void uploadEnd(UploadTaskManager uploadTaskManager, UploadFile file);

		void uploadProgress(UploadTaskManager manager);

		void uploadWorkBegin(UploadTaskManager uploadTaskManager);

		void allUploadWorkDone(UploadTaskManager manager);
	}

	/**
	 * Log entries come first, then queued files not yet in a success, failed or cancel state.
	 */
	public ArrayList<UploadFile> getUploadLogAndInQueueFiles() {
		ArrayList<UploadFile> files = new ArrayList<UploadFile>();
		files.addAll(getUploadLog());
		synchronized (uploadFileQueue) {
			for (UploadFile file : uploadFileQueue) {
				if (file.uploadState != UploadFile.UPLOAD_SUCCESS
						&& file.uploadState != UploadFile.UPLOAD_FAILED
						&& file.uploadState != UploadFile.UPLOAD_CANCEL) {
					files.add(file);
				}
			}
		}
		return files;
	}
}
