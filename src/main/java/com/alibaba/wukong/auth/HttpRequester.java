/*
 * Performs an HTTP GET or form-encoded POST in up to the given number of attempts and returns the
 * first 200 answer's body. Each attempt opens a fresh connection; a non-200 status or any
 * exception moves on to the next attempt, and exceptions are logged.
 */
package com.alibaba.wukong.auth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a request to the analytics server, form-encoded, up to the given number of tries.
 */
public class HttpRequester {

    /** The answer's body; null when every try failed. A GET (post false) sends no body. */
    public static byte[] request(int tries, String url, Map<String, Object> body, boolean post) {
        if (url == null) {
            return null;
        }
        // Zero or negative tries still make one attempt; tries 3 means at most three connections.
        for (int i = 0; i < Math.max(1, tries); i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Each attempt can wait up to ten seconds to connect and ten more per read, so a
                // dead server costs at most that much per try.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (post) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    try {
                        // The body is written before the status is read; a null body sends an
                        // empty form.
                        out.write(form(body).getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
                // Any other status falls through to the next try without reading the body.
                if (connection.getResponseCode() == 200) {
                    InputStream in = connection.getInputStream();
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        return out.toByteArray();
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                Logger.log(2, "HttpRequester", String.valueOf(e));
            }
        }
        return null;
    }

    /**
     * Joins URL-encoded key=value pairs with '&'; values pass through String.valueOf, so a null
     * value becomes the text null, and {q: "a b"} gives q=a+b.
     */
    private static String form(Map<String, Object> body) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (body != null) {
            for (Map.Entry<String, Object> e : body.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
