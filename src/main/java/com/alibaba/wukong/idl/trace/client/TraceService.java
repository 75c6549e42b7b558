/*
 * Declares the RPC that uploads one trace string of a given type for a user.
 */
package com.alibaba.wukong.idl.trace.client;

import com.laiwang.idl.client.BaseRequestHandler;

/**
 * Trace upload, served under "/r/TraceService/&lt;method&gt;".
 */
public interface TraceService {

    void upload(String uid, Integer type, String trace, BaseRequestHandler<Void> handler);
}
