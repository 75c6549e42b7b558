package com.alibaba.wukong.auth;

import com.taobao.update.Downloader;

/**
 * Keeps the group, version, md5 and callback given at construction.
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

}
