/*
 * Callbacks for the start, progress and completion of one UploadTaskManager's whole workload.
 */
package com.hikvision.videoboxtools.util;

public interface UploadProgressLisenter {
	 void uploadProgress(UploadTaskManager manager);

	 void uploadBegin(UploadTaskManager uploadTaskManager);

	 void uploadAllWorkDone(UploadTaskManager manager);
}
