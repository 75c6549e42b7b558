/*
 * Handles a kick-out request: it logs a one-time trace, tells the AuthProvider, answers the
 * request with OK and then logs out.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.analytics.TraceUtils;
import com.laiwang.protocol.android.LWP;
import com.laiwang.protocol.android.Receive;
import com.laiwang.protocol.core.Constants;
import com.laiwang.protocol.core.Request;
import com.laiwang.protocol.core.Response;
import com.laiwang.protocol.lang.Callback;

public class KickoutListener implements Receive<Request, Response> {

    AuthProvider provider;

    public KickoutListener(AuthProvider provider) {
        this.provider = provider;
    }

    @Override
    public void apply(Request request, Callback<Response> responseCallBack) {
        TraceUtils.infoOnce(
                "[TAG] Auth kick", "[Auth] receive kick", "auth");
        provider.onKicked();
        // The provider is told and the request is answered before logout runs.
        responseCallBack.apply(Response.response(request, Constants.Status.OK).build());
        LWP.logout();
    }
}
