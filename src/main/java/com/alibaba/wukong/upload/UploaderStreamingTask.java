/*
 * Runs one streaming upload that reports to at most one observer, with no fingerprinting, local
 * match or breakpoints. start launches the uploader with the listener held in a field. It then
 * wraps the returned uploader and that same listener in a controller, which callers fetch
 * afterwards.
 */
package com.alibaba.wukong.upload;

import com.laiwang.protocol.upload.ErrorMsg;
import com.laiwang.protocol.upload.Uploader;
import com.laiwang.protocol.upload.UploaderExtra;

import java.util.Map;

class UploaderStreamingTask extends UploaderTask {

    private UploadController mController = null;
    /**
     * A single slot: addObserver replaces any earlier observer, and removeObserver clears it
     * whatever argument is passed.
     */
    private UploadObserver mObserver = null;

    private final Uploader.OnFileUploadListener mUploadListener = new Uploader.OnFileUploadListener() {
        int progress = 0;

        @Override
        public void onUploadProcess(UploaderExtra info, int totalSize, int finishedSize) {
            // Same rule as the file task: 750 of 1000 bytes gives 75, and only rises are reported.
            int tmp = (int) (finishedSize * 100L / totalSize);
            if (tmp > progress) {
                progress = tmp;
                if (mObserver != null) {
                    mObserver.updateUploadProgress(mRequestID, totalSize, finishedSize, progress);
                }
            }
        }

        @Override
        public void onSuccess(Map<String, String> resMapping) {
            final String value;
            if (resMapping.containsKey("up-hd")) {
                value = resMapping.get("up-hd");
            } else {
                value = resMapping.get("up-uri");
            }
            if (mObserver != null) {
                mObserver.onUploadFinished(mRequestID, value);
            }
        }

        @Override
        public void onFailed(UploaderExtra info, final ErrorMsg.EStatus msg) {
            if (mObserver != null) {
                // A null status falls back to the service's default code and general message.
                mObserver.onUploadFail(mRequestID, msg == null ? UploadService.DefaultErrorCode : msg.code(),
                        msg == null ? UploadService.ErrorDefaultGeneral : msg.reason());
            }
        }

    };

    public UploaderStreamingTask(String requestID, UploaderExtra info) {
        super(requestID, info);
    }

    @Override
    public void start() {
        Uploader uploader = Uploader.uploadFile("lws://upload.example", 30000L,
                true, mInfo, mUploadListener);
        // Built only after uploadFile returns, so getController gives null before start.
        mController = new UploadController(uploader, mUploadListener);
    }

    @Override
    public void addObserver(UploadObserver observer) {
        mObserver = observer;
    }

    @Override
    public void removeObserver(UploadObserver observer) {
        mObserver = null;
    }

    public UploadController getController() {
        return mController;
    }

}
