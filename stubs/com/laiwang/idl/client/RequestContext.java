// Stand-in for the IDL library's request context (com.laiwang.idl): not the real library.
package com.laiwang.idl.client;

import com.laiwang.protocol.core.Request;

/** The request being sent, as a before-filter sees it. */
public class RequestContext {

    private final Request.Builder builder;

    RequestContext(Request.Builder builder) {
        this.builder = builder;
    }

    public Request.Builder getRequestBuilder() {
        return builder;
    }
}
