/*
 * Receives a group's query outcome: a download decision, or a move to the next group.
 */
package com.alibaba.wukong.auth;

public interface HotPatchQueryListener {

    void notifyToDownload(String group, boolean hasUpdate, HotPatchUpdateInfo updateInfo);

    void queryNextGroup(String currentGroup);

}
