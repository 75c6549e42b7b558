package com.alibaba.wukong.auth;

import org.json.JSONObject;

/**
 * Applies the default channel's session settings after each answer: the "ut_session" entry's
 * content is the session timeout in seconds.
 */
public class DefaultListener implements ConfigListener {

    private final SdkRuntime mRuntime;

    public DefaultListener(SdkRuntime runtime) {
        mRuntime = runtime;
    }

    @Override
    public void onResponse(String response) {
        JSONObject session = mRuntime.getDefaultChannel().getConfiguration().optJSONObject("ut_session");
        int timeout = session == null ? 0 : session.optInt("content");
        if (timeout > 0) {
            mRuntime.getConfig().setSessionTimeout(timeout);
        }
    }
}
