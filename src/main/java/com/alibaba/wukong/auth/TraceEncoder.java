package com.alibaba.wukong.auth;

import java.nio.charset.Charset;

/**
 * Encodes trace lines before they go to the log.
 */
public class TraceEncoder {

    public static String encode(String text) {
        return text == null ? null : Base64Util.encode(text.getBytes(Charset.forName("UTF-8")));
    }
}
