package com.alibaba.wukong.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the URL of a POST to the analytics server: the query parameters, the app key and a
 * timestamp appended. The body goes with HttpRequester.
 */
public class HttpPostHelper {

    public static String post(String url, Map<String, Object> query, Map<String, Object> data) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        sb.append("ak=").append(URLEncoder.encode(UploadManager.getInstance().getCredentials().appKey, "UTF-8"));
        sb.append("&t=").append(System.currentTimeMillis());
        if (query != null) {
            for (Map.Entry<String, Object> e : query.entrySet()) {
                sb.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
