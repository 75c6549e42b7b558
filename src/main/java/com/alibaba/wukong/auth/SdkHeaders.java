package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK headers
 */
public class SdkHeaders {

    /**
     * build sdk headers
     *
     * @return headers map
     */
    public static Map<String, String> buildSdkHeaders() {
        // A new map is built on every call, so callers may add headers to it.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("sdk-version", "1.6.8");
        return headers;
    }
}
