// Stand-in for the long-connection library's uploader (com.laiwang.protocol): not the real library.
// An "lws://" upload URI is served by the server this connection reaches (the IM server stand-in
// on this machine): the file goes there in chunks over the long connection.
package com.laiwang.protocol.upload;

import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.core.Request;
import com.laiwang.protocol.core.Response;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * One upload on its own thread: begin (or resume from the extra's upload id and offset), chunks,
 * end. A streaming upload keeps sending what the growing file holds until finish() is called.
 */
public class Uploader {

    /** Told of progress, and of the result: the server's answer or the error. */
    public interface OnFileUploadListener {
        void onSuccess(Map<String, String> resMapping);

        void onUploadProcess(UploaderExtra info, int totalSize, int finishedSize);

        void onFailed(UploaderExtra info, ErrorMsg.EStatus status);
    }

    static final int CHUNK = 64 * 1024;

    private final long timeoutMs;
    private final boolean streaming;
    private final UploaderExtra extra;
    private final OnFileUploadListener listener;
    private volatile boolean finished;
    private volatile boolean cancelled;

    private Uploader(long timeoutMs, boolean streaming, UploaderExtra extra, OnFileUploadListener listener) {
        this.timeoutMs = timeoutMs;
        this.streaming = streaming;
        this.extra = extra;
        this.listener = listener;
    }

    public static Uploader uploadFile(String uri, long timeoutMs, boolean streaming, UploaderExtra extra,
                                      OnFileUploadListener listener) {
        final Uploader uploader = new Uploader(timeoutMs, streaming, extra, listener);
        Thread thread = new Thread(uploader::run, "uploader");
        thread.setDaemon(true);
        thread.start();
        return uploader;
    }

    /** A streaming upload's file is complete: what is left is sent and the upload ends. */
    public void finish() {
        finished = true;
    }

    public void cancel() {
        cancelled = true;
    }

    private void run() {
        try (RandomAccessFile file = new RandomAccessFile(new File(extra.getFilePath()), "r")) {
            if (extra.getUploadId() == null) {
                extra.setUploadId((String) call("/upload/begin", extra.getMimeType(), extra.isMediaId(), extra.isHd()));
                extra.setOffset(0);
            }
            byte[] buf = new byte[CHUNK];
            while (true) {
                if (cancelled) {
                    throw new UploadException(-2, "cancelled");
                }
                boolean done = finished;
                long length = file.length();
                if (extra.getOffset() < length) {
                    file.seek(extra.getOffset());
                    int n = file.read(buf, 0, (int) Math.min(CHUNK, length - extra.getOffset()));
                    call("/upload/chunk", extra.getUploadId(), extra.getOffset(), Arrays.copyOf(buf, n));
                    extra.setOffset(extra.getOffset() + n);
                    listener.onUploadProcess(extra, (int) Math.max(length, file.length()), (int) extra.getOffset());
                } else if (streaming && !done) {
                    Thread.sleep(10);
                } else {
                    break;
                }
            }
            @SuppressWarnings("unchecked")
            Map<String, String> result = (Map<String, String>) call("/upload/end", extra.getUploadId(), extra.getOffset());
            listener.onSuccess(result);
        } catch (UploadException e) {
            listener.onFailed(extra, new ErrorMsg.EStatus(e.code, e.getMessage()));
        } catch (Exception e) {
            listener.onFailed(extra, new ErrorMsg.EStatus(-1, String.valueOf(e)));
        }
    }

    private Object call(String uri, Object... args) throws Exception {
        final CompletableFuture<Response> reply = new CompletableFuture<Response>();
        LWP.send(Request.request(uri).header("token", extra.getToken()).body(Arrays.asList(args)).build(), reply::complete);
        Response response = reply.get(timeoutMs, TimeUnit.MILLISECONDS);
        if (response.getStatus() != 200) {
            List<?> error = (List<?>) response.getBody();
            throw new UploadException(response.getStatus(), String.valueOf(error.get(1)));
        }
        return response.getBody();
    }

    private static class UploadException extends Exception {
        final int code;

        UploadException(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }
}
