/*
 * Runs uploads and exception reports on one daemon worker thread, so callers return at once and
 * two uploads never overlap. upload drains the store in chunks of PER_REQUEST, signs each chunk,
 * posts it, and deletes that chunk's rows only when the server answers success. Any failure ends
 * the loop and leaves the remaining rows stored for a later flush. The store arrives through
 * setStore, and a null store, pause, or the soft config's upload switch turn an upload into a
 * no-op.
 */
package com.alibaba.wukong.auth;

import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Uploads stored records to the analytics server in batches (on a full batch, on a force, and
 * when the app goes to the background), and reports exceptions. Uploaded records are deleted
 * once the server answers success.
 */
public class LogUploader {

    /**
     * Rows per request: 120 stored records go out as 50, 50 and 20.
     */
    static final int PER_REQUEST = 50;

    private final SdkRuntime mRuntime;
    /**
     * A single thread runs tasks in the order they were queued; being a daemon, it does not keep
     * the process alive.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ut-upload");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile LogStore mStore;
    /**
     * These flags are read when a queued upload runs, not when it is queued, so a pause after
     * flush still stops it.
     */
    private volatile boolean mPaused;
    private volatile boolean mTrafficReports;

    LogUploader(SdkRuntime runtime) {
        mRuntime = runtime;
    }

    void setStore(LogStore store) {
        mStore = store;
    }

    /** With it on, going to the background also records the traffic since the last time. */
    void setTrafficReports(boolean on) {
        mTrafficReports = on;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void flush() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    /** The app went to the background from page. */
    public void onBackground(String page) {
        if (mTrafficReports) {
            mRuntime.getTrafficTracker().reportTrafficStats(page);
        }
        flush();
    }

    public void reportException(final Throwable error) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                Map<String, Object> body = new HashMap<String, Object>();
                // The credentials are read on the worker when the report runs.
                body.put("ak", UploadManager.getInstance().getCredentials().appKey);
                body.put("e", trace.toString());
                HttpRequester.request(3, mRuntime.getConfig().getErrorUrl(), body, true);
            }
        });
    }

    private void upload() {
        LogStore store = mStore;
        // Checked once per flush; the loop below does not re-check pause or the switch between
        // chunks.
        if (store == null || mPaused || mRuntime.getSoftConfig().isUploadDisabled()) {
            return;
        }
        AppCredentials credentials = UploadManager.getInstance().getCredentials();
        while (true) {
            List<Long> ids = new ArrayList<Long>();
            List<String> logs = store.take(PER_REQUEST, ids);
            if (logs.isEmpty()) {
                return;
            }
            // Records go out newline-separated, one per line.
            String data = TextUtils.join("\n", logs);
            Map<String, Object> body = new HashMap<String, Object>();
            body.put("ak", credentials.appKey);
            body.put("ch", UploadManager.getInstance().getChannel());
            body.put("data", data);
            // The sign is the MD5 hex of appKey, data and appSecret joined with nothing between
            // them, e.g. key "k", data "a\nb", secret "s" hash "ka\nbs".
            body.put("sign", md5(credentials.appKey + data + credentials.appSecret));
            byte[] answer = HttpRequester.request(3, mRuntime.getConfig().getUploadUrl(), body, true);
            // On no answer or a non-success answer the loop stops with the rows still stored; they
            // are sent again on the next flush.
            if (answer == null || !ResponseChecker.isSuccessResponse(ByteStringConverter.bytesToUtf8String(answer))) {
                return;
            }
            // Deleting the sent ids makes the next take return the following rows; without it the
            // same chunk would be sent again on every pass.
            store.delete(ids);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // A negative byte is formatted as its unsigned value, so -1 gives "ff" and every
                // byte gives two hex digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // On any failure the sign is the empty string.
            return "";
        }
    }
}
