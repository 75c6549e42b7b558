package com.alibaba.wukong.im.message;

import com.alibaba.wukong.im.AudioStreamController;
import com.alibaba.wukong.upload.UploadController;

/**
 * An audio message being recorded: state 0 while recording (it is sent as a stream upload),
 * 1 once the recording is finished.
 */
public class AudioStreamControllerImpl implements AudioStreamController {

    private volatile int mState;
    private UploadController mUpload;

    public int getState() {
        return mState;
    }

    /** The stream upload of this recording, once the message is being sent. */
    synchronized void attach(UploadController upload) {
        mUpload = upload;
        if (mState == 1 && upload != null) {
            upload.finish();
        }
    }

    @Override
    public synchronized void finish() {
        mState = 1;
        if (mUpload != null) {
            mUpload.finish();
        }
    }
}
