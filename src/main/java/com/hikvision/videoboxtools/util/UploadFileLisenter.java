/*
 * Callbacks for one file's upload: begin, progress, end and error. Each receives the UploadFile.
 */
package com.hikvision.videoboxtools.util;

public interface UploadFileLisenter {
    // 上传开始
    void uploadBegin(UploadFile uploadingFile);

    // 正在上传
     void uploadUpdate(UploadFile uploadingFile);

    // 上传结束
    void uploadEnd(UploadFile uploadingFile);

    // 上传失败
    void uploadError(UploadFile uploadingFile);
    
}
