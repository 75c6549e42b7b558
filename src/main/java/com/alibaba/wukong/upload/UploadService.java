/*
 * Uploads a local file and returns a media id through observer callbacks. A regular upload first
 * fingerprints the file and answers at once from a stored match. Otherwise it joins a running task
 * for that fingerprint, or creates and tracks one, resuming a saved breakpoint if there is one.
 * Tasks report back through onUploadFinished, which drops the map entry and runs their final
 * callbacks on the shared executor. Streaming uploads skip fingerprinting, matching and sharing,
 * and return a controller.
 */
package com.alibaba.wukong.upload;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.wukong.im.ImLogger;
import com.alibaba.wukong.im.ImTrace;
import com.alibaba.wukong.im.context.IMContext;
import com.laiwang.protocol.media.MediaIdManager;
import com.laiwang.protocol.upload.UploaderExtra;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadService implements UploaderFileTask.UploadTaskChannel {

    /**
     * Used as the request id by the overloads that take none, and by every early failure callback
     * in place of the caller's id.
     */
    public static final String DefaultRequestID = "000000";
    public static final int DefaultErrorCode = -1;
    public static final String ErrorDefaultGeneral = "default error, such as parameter, out of size limitation, invalid file and so on";

    /**
     * Maps a fingerprint to the one task uploading that content. Its own monitor guards it, both
     * for lookup and insert and when a finished task removes itself.
     */
    private final Map<String, UploaderFileTask> mRunningTasks = new HashMap<String, UploaderFileTask>();
    /**
     * Always null, so every extra built here carries a null token.
     */
    private static final String UploadAccessToken = null;

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation runs that creation once even with concurrent callers.
     */
    static class InstanceHolder {
        public static UploadService sInstance = new UploadService();

        private InstanceHolder() {
        }
    }

    public static UploadService getInstance() {
        return InstanceHolder.sInstance;
    }

    private UploadService() {
    }

    public void doUploadFile(String filePath, UploadObserver listener) {
        doUploadFile(DefaultRequestID, filePath, listener);
    }

    public void doUploadFile(File file, UploadObserver listener) {
        doUploadFile(DefaultRequestID, file, listener);
    }

    public void doUploadFile(String requestID, String filePath, UploadObserver listener) {
        if (filePath == null) {
            if (listener != null) {
                listener.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
            }
            return;
        }
        doUploadFile(requestID, new File(filePath), listener);
    }

    /**
     * Checks run from cheapest to costliest: listener, file, fingerprint, stored match, then
     * running task. A null listener returns with nothing uploaded.
     */
    public void doUploadFile(String requestID, File file, UploadObserver listener) {
        ImTrace trace = null;
        try {
            trace = ImLogger.newTrace("[TAG] UploadService");
            if (listener == null) {
                return;
            }
            if (file == null || !file.exists() || !file.canRead()) {
                trace.error("[Upload] the file is valid");
                listener.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
                return;
            }

            // get the fingerprint for local matching and for identifying
            // running upload tasks and saved breakpoints.
            String md5Fingerprint = LocalMatcher.instance().getFileFingerprint(file, requestID);
            if (TextUtils.isEmpty(md5Fingerprint)) {
                trace.error("[Upload] the file is not able to read");
                listener.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
                return;
            }

            // match mediaIds by md5Fingerprint
            String mediaId = LocalMatcher.instance().localMatchByFingerprint(md5Fingerprint);
            if (!TextUtils.isEmpty(mediaId)) {
                // Example: a 1500-byte match reports 1500 of 1500 at 100 percent before the finish
                // call, so observers see the same sequence as after a real upload.
                int fileLen = (int) (file.length());
                listener.updateUploadProgress(requestID, fileLen, fileLen, 100); // 100%
                listener.onUploadFinished(requestID, mediaId);
                trace.info("[Upload] local match the file");
                return;
            }

            // check if there is an ongoing task using same md5Fingerprint
            UploaderFileTask task = null;
            // Lookup, create, register and start share one lock, so two callers with the same
            // fingerprint cannot both start an upload.
            // The observer is added under the lock and before start, so neither a fast task nor one
            // clearing its observers can finish unseen by it.
            synchronized (mRunningTasks) {
                task = mRunningTasks.get(md5Fingerprint);
                if (task != null) {
                    task.addObserver(listener);
                } else {
                    // The task keeps this caller's request id, so observers who join later receive
                    // this first id in their callbacks, not their own.
                    task = createTask(md5Fingerprint, requestID, file.getAbsolutePath());
                    mRunningTasks.put(md5Fingerprint, task);
                    trace.info("[Upload] createTask:" + md5Fingerprint + " " + requestID + " File:"
                            + file.getPath() + " len=" + file.length());
                    task.addObserver(listener);
                    task.start();
                }
            }
        } finally {
            // Runs on every path, including the early returns.
            ImLogger.release(trace);
        }

    }

    public UploadController doUploadStreamingFile(String filePath, UploadObserver listener) {
        if (filePath == null) {
            if (listener != null) {
                listener.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
            }
            return null;
        }
        return doUploadStreamingFile(new File(filePath), listener);
    }

    /**
     * Each call starts its own task, and the file is not checked for existence here. Returns null
     * when the listener or file is null, else the controller built in start.
     */
    public UploadController doUploadStreamingFile(File file, UploadObserver listener) {
        if (listener == null) {
            return null;
        }
        if (file == null) {
            listener.onUploadFail(DefaultRequestID, DefaultErrorCode, ErrorDefaultGeneral);
            return null;
        }
        UploaderExtra info = createUploaderExtra(file.getAbsolutePath());
        UploaderStreamingTask task = new UploaderStreamingTask(DefaultRequestID, info);
        task.addObserver(listener);
        task.start();
        return task.getController();
    }

    /**
     * Called only under the mRunningTasks lock, right before the task is registered and started.
     */
    private UploaderFileTask createTask(String md5Fingerprint, String requestID, String filePath) {
        // A saved breakpoint for this fingerprint resumes the earlier upload state, reading the
        // file given now (the content the fingerprint names). Otherwise a fresh extra is built
        // from the path.
        final String status = LocalMatcher.instance().getBreakpoint(md5Fingerprint);
        UploaderExtra info = null;
        if (TextUtils.isEmpty(status)) {
            info = createUploaderExtra(filePath);
        } else {
            // Restores the extra saved at a progress step or failure; only the path is replaced.
            info = UploaderFileTask.string2Extra(status);
            info.setFilePath(filePath);
        }
        UploaderFileTask task = new UploaderFileTask(requestID, md5Fingerprint, info, this);
        return task;
    }

    private UploaderExtra createUploaderExtra(String filePath) {
        final UploaderExtra info = new UploaderExtra();
        info.setFilePath(filePath);
        info.setToken(UploadAccessToken);
        // The mime type comes from the path's extension and is null when the extension is unknown.
        info.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(filePath)));
        if (MediaIdManager.isTypeSupported(filePath)) {
            info.setMediaId(true);
        }
        info.setHd(true);
        return info;
    }

    /**
     * Removal takes the same lock as lookup, so a later call with this fingerprint starts a fresh
     * task. On success the match is stored before this, so that call is answered locally instead.
     */
    @Override
    public void onUploadFinished(String md5Fingerprint, final Runnable command) {
        synchronized (mRunningTasks) {
            mRunningTasks.remove(md5Fingerprint);
        }
        IMContext.getInstance().getExecutor().execute(command);
    }

}
