package com.alibaba.wukong.im.base;

import com.alibaba.wukong.Callback;
import com.alibaba.wukong.CallbackUtils;
import com.alibaba.wukong.WKConstants;
import com.alibaba.wukong.auth.AuthService;

import java.util.ArrayList;
import java.util.List;

/**
 * IM helpers.
 */
public class IMUtils {

    /** True when a user is signed in; otherwise the callback (if any) hears not-logged-in. */
    public static boolean isLogin(Callback<?> callback) {
        if (AuthService.getInstance().isLogin()) {
            return true;
        }
        CallbackUtils.onException(callback, WKConstants.ERR_NOT_LOGIN, WKConstants.ERR_NOT_LOGIN_REASON);
        return false;
    }

    /** True for the local id of a message the server has not stored yet (ids up to 0). */
    public static boolean isMessageOffline(long mid) {
        return mid <= 0;
    }

    /** Hands a list of a subtype on as a new list of the caller's element type. */
    public static class ListCallback<T> implements Callback<List<? extends T>> {
        private final Callback<List<T>> mCallback;

        public ListCallback(Callback<List<T>> callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess(List<? extends T> data) {
            if (mCallback != null) {
                mCallback.onSuccess(data == null ? null : new ArrayList<T>(data));
            }
        }

        @Override
        public void onException(String code, String reason) {
            if (mCallback != null) {
                mCallback.onException(code, reason);
            }
        }

        @Override
        public void onProgress(List<? extends T> data, int progress) {
            if (mCallback != null) {
                mCallback.onProgress(data == null ? null : new ArrayList<T>(data), progress);
            }
        }
    }
}
