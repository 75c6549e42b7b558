// Stand-in for the IDL library's RPC handler (com.laiwang.idl): not the real library.
package com.laiwang.idl.client;

import com.laiwang.idl.service.ResultError;
import com.laiwang.protocol.core.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the outcome of one RPC: onSuccess with the decoded reply, or caught with the error,
 * exactly once. Before-filters run when the request is sent.
 */
public abstract class BaseRequestHandler<T> {

    private final List<RequestFilter> filters = new ArrayList<RequestFilter>();
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private volatile Request.Builder builder;
    private boolean done;

    public void addBeforeFiler(RequestFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    /** A header sent with the request, e.g. "mid". */
    public void put(String name, String value) {
        values.put(name, value);
        if (builder != null) {
            builder.header(name, value);
        }
    }

    /** The request being sent; null until it is. */
    public Request.Builder getRequestBuilder() {
        return builder;
    }

    public abstract void onSuccess(T result);

    public abstract void caught(ResultError error, Throwable t);

    /** Builds the request for uri and body, then runs the before-filters on it. */
    Request prepare(String uri, Object body) {
        Request.Builder b = Request.request(uri).headers(values).body(body);
        builder = b;
        RequestContext context = new RequestContext(b);
        for (RequestFilter filter : new ArrayList<RequestFilter>(filters)) {
            filter.filter(context);
        }
        return b.build();
    }

    /** True the first time only, so one outcome reaches the handler. */
    synchronized boolean finish() {
        if (done) {
            return false;
        }
        done = true;
        return true;
    }
}
