package com.alibaba.wukong.idl.trace.client;

import com.laiwang.idl.client.BaseRequestHandler;

/**
 * The app's state on the server, under "/r/AppStatusService/&lt;method&gt;".
 */
public interface AppStatusService {

    /** 0: the app is in front (active); 1: it is in the background (silent). */
    void switchTo(Integer appState, BaseRequestHandler<Void> handler);
}
