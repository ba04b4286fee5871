package com.hikvision.videoboxtools.util;

/**
 * Batch-level callbacks; file paths are passed as plain strings.
 */
public interface UploadListener {
    void uploadProgress(int progress,long size,String filePath);
    void endUpload(int errorCode,int status,String filePath,String deviceID);
    void onStartUpload();
    void stopUpload();
    void onDuplication();
}
