// Stand-in for the update library's file downloader (com.taobao.update): not the real library.
package com.taobao.update;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a URL into a file on its own thread and tells the listener how it ended. */
public class Downloader {

    /** Told of the downloaded file, or of the error. */
    public interface OnDownloaderListener {
        void onDownloadFinish(String url, String filePath);

        void onDownloadError(String url, int code, String msg);
    }

    public static void download(final String url, final String filePath, final OnDownloaderListener listener) {
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                if (status != 200) {
                    listener.onDownloadError(url, status, connection.getResponseMessage());
                    return;
                }
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(filePath)) {
                    in.transferTo(out);
                }
                listener.onDownloadFinish(url, filePath);
            } catch (Exception e) {
                listener.onDownloadError(url, -1, String.valueOf(e));
            }
        }, "downloader");
        thread.setDaemon(true);
        thread.start();
    }
}
