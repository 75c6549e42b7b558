package com.alibaba.wukong.upload;

/**
 * Hears an upload's progress and its end: the media id, or the error.
 */
public interface UploadObserver {

    void updateUploadProgress(String requestID, int totalSize, int finishedSize, int percent);

    void onUploadFinished(String requestID, String mediaId);

    void onUploadFail(String requestID, int code, String reason);
}
