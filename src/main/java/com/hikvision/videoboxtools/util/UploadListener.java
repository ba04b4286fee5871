package com.hikvision.videoboxtools.util;

/**
 * Batch-level callbacks; file names are passed as plain strings.
 */
public interface UploadListener {
    void uploadProgress(int uploadState,long uploadProgress,String currentFinename);
    void endUpload(int uploadResult,int errorNum,String currentFileResult,String currentFilename);
    void onStartUpload();
    void stopUpload();
    void onDuplication();
}
