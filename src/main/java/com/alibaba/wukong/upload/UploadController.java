package com.alibaba.wukong.upload;

import com.laiwang.protocol.upload.Uploader;

/**
 * The caller's handle on a streaming upload: the file keeps growing until finish(), after which
 * the rest is sent and the observer hears the media id; cancel() ends it with a failure.
 */
public class UploadController {

    private final Uploader mUploader;
    private final Uploader.OnFileUploadListener mListener;

    public UploadController(Uploader uploader, Uploader.OnFileUploadListener listener) {
        mUploader = uploader;
        mListener = listener;
    }

    /** The file is complete. */
    public void finish() {
        mUploader.finish();
    }

    public void cancel() {
        mUploader.cancel();
    }
}
