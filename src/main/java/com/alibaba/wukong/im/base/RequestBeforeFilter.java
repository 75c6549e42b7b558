package com.alibaba.wukong.im.base;

import com.alibaba.wukong.auth.AuthFilterProvider;
import com.laiwang.idl.client.RequestFilter;

/**
 * The IM RPCs' before-filter: the same auth filter the SDK's other RPCs use.
 */
public class RequestBeforeFilter {

    public static RequestFilter getBeforeFilter() {
        return AuthFilterProvider.getFilter();
    }
}
