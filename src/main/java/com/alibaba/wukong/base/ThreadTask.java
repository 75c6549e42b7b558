/*
 * Subclasses implement onExecuteRpc and may override onAfterRpc; start hands the work to the
 * executor, and the Listener it creates collapses the operation's success or failure into an
 * RPCResult. That result passes through onAfterRpc before the caller's callback sees it, while
 * progress skips both and reaches the callback directly on the reporting thread.
 */
package com.alibaba.wukong.base;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;

import java.util.concurrent.Executor;

/**
 * One SDK operation: onExecuteRpc runs on the executor and reports through its listener; then
 * onAfterRpc sees the outcome (e.g. to update a cache) and the caller's callback gets it. With
 * uiThread set the callback runs on the UI thread, otherwise on the thread that reported.
 */
public abstract class ThreadTask<P, R> {

    /** The outcome of the operation. */
    public class RPCResult {
        /**
         * Stays false for failures, which are told apart by this flag rather than by mErrCode.
         */
        public boolean mIsSuccess;
        public R mRpcResult;
        public String mErrCode;
        public String mErrDesc;
    }

    private final Callback<? super R> mCallback;
    private final boolean mUiThread;
    private final Executor mExecutor;
    private P mParam;

    public ThreadTask(Callback<? super R> callback, boolean uiThread, Executor executor) {
        mCallback = callback;
        mUiThread = uiThread;
        mExecutor = executor;
    }

    public abstract void onExecuteRpc(P param, Callback<R> listener);

    public RPCResult onAfterRpc(RPCResult rpcResult) {
        return rpcResult;
    }

    public void start() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onExecuteRpc(mParam, new Listener());
                } catch (RuntimeException e) {
                    // A RuntimeException thrown by onExecuteRpc becomes failure 101001, with the
                    // exception's text after UNKNOWN_ERR; Errors are not caught.
                    new Listener().onException("101001", "UNKNOWN_ERR " + e);
                }
            }
        });
    }

    /** Turns the operation's report into one result, once. */
    private class Listener implements Callback<R> {
        private boolean mDone;

        @Override
        public void onSuccess(R data) {
            RPCResult result = new RPCResult();
            result.mIsSuccess = true;
            result.mRpcResult = data;
            finish(result);
        }

        @Override
        public void onException(String code, String reason) {
            RPCResult result = new RPCResult();
            result.mErrCode = code;
            result.mErrDesc = reason;
            finish(result);
        }

        @Override
        public void onProgress(R data, int progress) {
            if (mCallback != null) {
                mCallback.onProgress(data, progress);
            }
        }

        private void finish(RPCResult result) {
            // Only the first success or failure passes; the flag is set under the lock, but
            // onAfterRpc and delivery run outside it.
            synchronized (this) {
                if (mDone) {
                    return;
                }
                mDone = true;
            }
            final RPCResult out = onAfterRpc(result);
            // A null callback, or a null result from onAfterRpc, ends here, so onAfterRpc can
            // suppress delivery while still doing its own work.
            if (mCallback == null || out == null) {
                return;
            }
            Runnable deliver = new Runnable() {
                @Override
                public void run() {
                    if (out.mIsSuccess) {
                        mCallback.onSuccess(out.mRpcResult);
                    } else {
                        mCallback.onException(out.mErrCode, out.mErrDesc);
                    }
                }
            };
            if (mUiThread) {
                CallbackUtils.runOnUiThread(deliver);
            } else {
                // Without uiThread the callback runs synchronously on the thread that reported,
                // which may be the executor's.
                deliver.run();
            }
        }
    }
}
