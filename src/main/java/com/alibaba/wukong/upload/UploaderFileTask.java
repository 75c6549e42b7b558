/*
 * Uploads one file for every caller sharing a content fingerprint, passing progress, success and
 * failure to each observer added before it ends. Progress steps and failures save the upload state
 * as a breakpoint under the fingerprint, so a later task can resume. Success stores the
 * fingerprint-to-id match and drops the breakpoint. Either end goes through the channel, which
 * untracks the task and then runs the final observer callbacks, after which the observer set is
 * emptied.
 */
package com.alibaba.wukong.upload;

import com.alibaba.wukong.im.ImLogger;
import com.laiwang.protocol.upload.ErrorMsg;
import com.laiwang.protocol.upload.Uploader;
import com.laiwang.protocol.upload.UploaderExtra;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class UploaderFileTask extends UploaderTask {
    private final UploadTaskChannel mChannel;
    /**
     * A set, so adding the same observer twice still gives one callback. Copy-on-write, as the
     * caller, uploader and executor threads all touch it.
     */
    private final Set<UploadObserver> mListeners = new CopyOnWriteArraySet<UploadObserver>();
    /**
     * The content fingerprint: key for the breakpoint and match stores and for the owner's
     * running-task map.
     */
    private final String mKey; // track UploaderExtra's status

    /**
     * Created by the service under its task-map lock, with info either fresh or restored from a
     * breakpoint.
     */
    public UploaderFileTask(String requestID, String key, UploaderExtra info, UploadTaskChannel channel) {
        super(requestID, info);
        mKey = key;
        mChannel = channel;
    }

    @Override
    public void addObserver(UploadObserver observer) {
        mListeners.add(observer);
    }

    @Override
    public void removeObserver(UploadObserver observer) {
        mListeners.remove(observer);
    }

    @Override
    public void start() {
        Uploader.uploadFile("lws://upload.example", 30000L, false, mInfo,
                new Uploader.OnFileUploadListener() {

                    // Highest whole percent reported so far. It starts at 0, so a first callback
                    // at 0 percent reaches no observer.
                    int progress = 0;

                    @Override
                    public void onSuccess(Map<String, String> resMapping) {
                        final String value;
                        // The hd entry wins over the plain uri. If neither is present, value is
                        // null and is still stored and delivered.
                        if (resMapping.containsKey("up-hd")) {
                            value = resMapping.get("up-hd");
                        } else {
                            value = resMapping.get("up-uri");
                        }

                        ImLogger.debug("[TAG] UploadService", "[Upload] uploadFile onSuccess:" + value + " mKey="
                                + mKey);

                        // save match-fingerprint for the next time
                        LocalMatcher.instance().saveLocalMatchInfo(mKey, value);

                        // remove the breakPoint
                        LocalMatcher.instance().removeBreakpoint(mKey);

                        // remove task tracking when onSuccess called
                        mChannel.onUploadFinished(mKey, new Runnable() {

                            @Override
                            public void run() {
                                // Runs on the executor after the task is untracked. Clearing
                                // afterwards drops the observers once each has been told.
                                Iterator<UploadObserver> iter = mListeners.iterator();
                                while (iter.hasNext()) {
                                    UploadObserver listener = iter.next();
                                    if (listener != null) {
                                        ImLogger.debug("[TAG] UploadService",
                                                "[Upload] listener.onUploadFinished:" + mRequestID + " " + value);
                                        listener.onUploadFinished(mRequestID, value);
                                    }
                                }
                                mListeners.clear();
                            }
                        });

                    }

                    @Override
                    public void onUploadProcess(UploaderExtra info, int totalSize, int finishedSize) {
                        // Example: totalSize 2000 and finishedSize 500 give 25. Division
                        // truncates, and observers hear only when the whole percent rises, so
                        // reported progress never goes down. Long arithmetic keeps large files
                        // from overflowing.
                        int tmp = (int) (finishedSize * 100L / totalSize);
                        if (tmp > progress) {
                            progress = tmp;

                            // record breakPoint after progress value changed
                            if (totalSize > finishedSize && isUploaderExtraValid(info)) {
                                // Saved only while bytes remain. At 100 percent there is nothing
                                // to resume, and onSuccess removes the breakpoint.
                                final String status = extra2String(info);
                                LocalMatcher.instance().saveBreakpoint(mKey, status);
                            }

                            // call back with current progress
                            Iterator<UploadObserver> iter = mListeners.iterator();
                            while (iter.hasNext()) {
                                UploadObserver listener = iter.next();
                                if (listener != null) {
                                    // finishedSize is the raw byte count, while progress is the
                                    // truncated percent that passed the rise check.
                                    listener.updateUploadProgress(mRequestID, totalSize, finishedSize,
                                            progress); // percent
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(UploaderExtra info, final ErrorMsg.EStatus msg) {
                        ImLogger.error("[TAG] UploadService", "[Upload] uploadFile onFailed");
                        // The map entry is removed and the failure callbacks handed to the
                        // executor before the breakpoint below is written.
                        mChannel.onUploadFinished(mKey, new Runnable() {
                            @Override
                            public void run() {
                                Iterator<UploadObserver> iter = mListeners.iterator();
                                while (iter.hasNext()) {
                                    UploadObserver listener = iter.next();
                                    if (listener != null) {
                                        ImLogger.error("[TAG] UploadService",
                                                "[Upload] listener.onUploadFail:" + mRequestID + " "
                                                        + msg.code() + " " + msg.reason());
                                        listener.onUploadFail(mRequestID, msg.code(), msg.reason());
                                    }
                                }
                                mListeners.clear();
                            }
                        });

                        // record breakPoint after onFailed
                        if (isUploaderExtraValid(info)) {
                            // upload type get from mInfo;
                            if (null != mInfo) {
                                // Copies the task's media id flag into the failed extra so the
                                // saved breakpoint restores it with the rest of the state.
                                info.setMediaId(mInfo.isMediaId());
                            }
                            final String status = extra2String(info);
                            LocalMatcher.instance().saveBreakpoint(mKey, status);
                            ImLogger.error("[TAG] UploadService", "onFailed status:" + status + " mKey=" + mKey);
                        }
                    }
                });
    }

    /**
     * Lets a task report its end to its owner. The implementer removes the task keyed by
     * md5Fingerprint and then runs command, which delivers the final callbacks.
     */
    public interface UploadTaskChannel {
        public void onUploadFinished(String md5Fingerprint, final Runnable command);
    }

}
