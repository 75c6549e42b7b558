/*
 * Reports whether a download finished well or failed, with no details.
 */
package com.alibaba.wukong.auth;

public interface DownloadCallback {
     void onSuccess();
     void onFailure();
}
