/*
 * Base handler for IDL RPC calls that turns a raw result into the caller's type and delivers at
 * most one outcome to a Callback. Every request gets the shared before-filter; with a positive
 * local timeout a second filter starts a main-thread timer when the request is sent, which fails
 * the call with code "408" if no answer comes first. Success, remote error and timeout all pass
 * through takeListener, which hands the listener out once, and both outcomes log the request URL
 * when a builder is present.
 */
package com.alibaba.wukong.im.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.im.ImLogger;
import com.laiwang.idl.client.BaseRequestHandler;
import com.laiwang.idl.client.RequestContext;
import com.laiwang.idl.client.RequestFilter;
import com.laiwang.idl.service.ResultError;
import com.laiwang.protocol.core.MessageID;
import com.laiwang.protocol.core.Request;

public abstract class RPCRequestHandler<T, V> extends BaseRequestHandler<T> {

    /**
     * {@link MessageID} message id
     */
    protected String mid;

    /**
     * rpc callback
     */
    protected Callback<V> mListener;

    private Runnable mRunnable;

    /**
     * main thread handler
     */
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper());

    public RPCRequestHandler(Callback<V> listener) {
        this(listener, 0);
    }

    /**
     * A localTimeout of 0 or less sets no timer; with 5000, for example, the call fails 5000 ms
     * after the filter runs unless a reply cancels it first.
     */
    public RPCRequestHandler(Callback<V> callback, final long localTimeout) {
        this.mListener = callback;
        addBeforeFiler(RequestBeforeFilter.getBeforeFilter());

        if (localTimeout > 0) {
            addBeforeFiler(new RequestFilter() {

                @Override
                public void filter(RequestContext requestContext) {
                    mRunnable = new Runnable() {
                        public void run() {
                            onException("408", "REQUEST_TIMEOUT_ERR");
                        }
                    };
                    mMainHandler.postDelayed(mRunnable, localTimeout);
                }
            });
        }
    }

    /**
     * Maps the RPC result to the listener's type; called only while a listener is still present.
     */
    public abstract V convertDo(T rpcDo);

    @Override
    public void caught(ResultError rpcError, Throwable t) {
        // A missing ResultError is reported with null code and reason, so listeners must accept
        // nulls.
        if (rpcError != null) {
            onException(rpcError.code, rpcError.reason);
        } else {
            onException(null, null);
        }
    }

    @Override
    public void onSuccess(T rpcDo) {
        // Stops a pending timeout so it cannot fire after the reply.
        mMainHandler.removeCallbacks(mRunnable);

        Callback<V> listener = takeListener();
        if (listener != null) {
            listener.onSuccess(convertDo(rpcDo));
        }

        Request.Builder builder = getRequestBuilder();
        if (builder != null) {
            String cmd = builder.url();
            Log.v("WKLog", "rpc succ " + cmd);
            ImLogger.log("[TAG] Rpc succ", "[RPC] succ " + cmd);
        }
    }

    public void onException(String code, String reason) {
        mMainHandler.removeCallbacks(mRunnable);

        Callback<V> listener = takeListener();
        if (listener != null) {
            listener.onException(code, reason);
        }

        Request.Builder builder = getRequestBuilder();
        if (builder != null) {
            String cmd = builder.url();
            Log.w("WKLog", "rpc err " + cmd + " " + code + " " + reason);
            ImLogger.logError("[TAG] Rpc err", "[RPC] " + cmd + " err " + code + " " + reason);
        }
    }

    /**
     * The listener hears only the first outcome, so an answer after the local timeout reaches no
     * one.
     */
    private synchronized Callback<V> takeListener() {
        Callback<V> listener = mListener;
        mListener = null;
        return listener;
    }

    /**
     * Creates the message id lazily and puts it into the request under "mid", so repeated calls
     * return the same id.
     */
    public String getMid() {
        if (TextUtils.isEmpty(mid)) {
            mid = MessageID.genMid();
            put("mid", mid);
        }
        return mid;
    }
}
