package com.alibaba.wukong.auth;

import com.laiwang.idl.client.RequestContext;
import com.laiwang.idl.client.RequestFilter;

/**
 * The before-filter that puts the signed-in user's token on an RPC.
 */
public class AuthFilterProvider {

    private static final RequestFilter FILTER = new RequestFilter() {
        @Override
        public void filter(RequestContext requestContext) {
            requestContext.getRequestBuilder().header("token", AuthService.getInstance().getAccessToken());
        }
    };

    public static RequestFilter getFilter() {
        return FILTER;
    }
}
