/*
 * Declares the remote sign-in calls; each answers through its handler instead of returning, and
 * Void handlers report only success or failure.
 */
package com.alibaba.wukong.idl.auth.client;

import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.laiwang.idl.client.BaseRequestHandler;

/**
 * The sign-in service, served under "/r/OAuthI/&lt;method&gt;".
 */
public interface OAuthI {

    void login(LoginModel model, BaseRequestHandler<OAuthModel> handler);

    void alogin(LoginModel model, BaseRequestHandler<OAuthModel> handler);

    void sendLoginSms(String domain, String mobile, BaseRequestHandler<Void> handler);

    /**
     * Takes the refreshToken of an earlier OAuthModel and answers with a new OAuthModel.
     */
    void refreshToken(String refreshToken, BaseRequestHandler<OAuthModel> handler);

    void kickout(Integer type, String message, BaseRequestHandler<Void> handler);
}
