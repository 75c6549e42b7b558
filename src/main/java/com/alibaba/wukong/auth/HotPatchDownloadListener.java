package com.alibaba.wukong.auth;

import com.alibaba.wukong.upload.LocalMatcher;
import com.taobao.update.Downloader;

import java.io.File;

/**
 * Keeps the group, version, md5 and callback given at construction. A downloaded file whose MD5
 * matches succeeds; a mismatch or a failed download fails.
 */
public class HotPatchDownloadListener implements Downloader.OnDownloaderListener {

    private DownloadCallback mDownloadResult;
    private String md5;
    private String version;
    private String mGroup;

    public HotPatchDownloadListener(String group, String version, String md5, DownloadCallback result) {
        this.version = version;
        this.md5 = md5;
        this.mDownloadResult = result;
        this.mGroup = group;
    }

    @Override
    public void onDownloadFinish(String url, String filePath) {
        if (md5 != null && md5.equalsIgnoreCase(LocalMatcher.instance().getFileFingerprint(new File(filePath), mGroup))) {
            mDownloadResult.onSuccess();
        } else {
            mDownloadResult.onFailure();
        }
    }

    @Override
    public void onDownloadError(String url, int code, String msg) {
        mDownloadResult.onFailure();
    }
}
