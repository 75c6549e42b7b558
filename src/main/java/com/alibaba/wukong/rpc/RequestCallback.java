/*
 * Base RPC handler that hands results and errors to a caller's Callback and then logs each outcome
 * with the request URL. The constructor adds the auth filter before any request is sent. The
 * mainThread flag chooses between delivery through CallbackUtils and calling the callback directly
 * on the current thread. getMid attaches a message id to the request on demand.
 */
package com.alibaba.wukong.rpc;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.analytics.TraceUtils;
import com.alibaba.wukong.auth.AuthFilterProvider;
import com.laiwang.idl.client.BaseRequestHandler;
import com.laiwang.idl.service.ResultError;
import com.laiwang.protocol.core.MessageID;
import com.laiwang.protocol.core.Request;

public abstract class RequestCallback<T> extends BaseRequestHandler<T> {

    protected Callback<T> mCallback;

    private boolean mMainThread = false;

    protected String mMid;

    public RequestCallback(Callback<T> cb) {
        this(cb, false);
    }

    public RequestCallback(Callback<T> cb, boolean mainThread) {
        addBeforeFiler(AuthFilterProvider.getFilter());
        mCallback = cb;
        mMainThread = mainThread;
    }

    @Override
    public void onSuccess(T t) {
        // Callback first, then logging; logging is skipped when no request builder is available.
        if (mMainThread) {
            CallbackUtils.onSuccess(mCallback, t);
        } else {
            if (null != mCallback) {
                mCallback.onSuccess(t);
            }
        }

        Request.Builder builder = getRequestBuilder();
        if (null != builder) {
            String url = builder.url();
            Log.v("WKLog", "rpc succ " + url);
            TraceUtils.infoOnce("[TAG] Rpc succ", "[RPC] succ " + url, "base");
        }
    }

    @Override
    public void caught(ResultError resultError, Throwable throwable) {
        // A missing ResultError maps to the generic unknown error; the throwable itself is not
        // forwarded to the callback.
        if (null != resultError) {
            onException(resultError.code, resultError.reason);
        } else {
            onException("101001", "UNKNOWN_ERR");
        }
    }

    public void onException(String code, String reason) {
        if (mMainThread) {
            CallbackUtils.onException(mCallback, code, reason);
        } else {
            if (null != mCallback) {
                mCallback.onException(code, reason);
            }
        }

        Request.Builder builder = getRequestBuilder();
        if (null != builder) {
            String url = builder.url();
            Log.w("WKLog", "rpc err " + url + " " + code + " " + reason);
            TraceUtils.errorOnce("[TAG] Rpc err", "[RPC] err " + url + " " + code + " " + reason, "base");
        }
    }

    public String getMid() {
        // The id is made once, kept in mMid and stored as the "mid" entry via put, so later calls
        // return the same id; null or empty counts as unset.
        if (TextUtils.isEmpty(mMid)) {
            mMid = MessageID.genMid();
            put("mid", mMid);
        }

        return mMid;
    }
}
