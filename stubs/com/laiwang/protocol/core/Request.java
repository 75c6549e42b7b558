// Stand-in for the long-connection library's request (com.laiwang.protocol): not the real library.
// A request is one Data payload: URI, mid, headers and a body packed with the pack codec.
package com.laiwang.protocol.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

    private final String uri;
    private final String mid;
    private final Map<String, String> headers;
    private final Object body;

    Request(String uri, String mid, Map<String, String> headers, Object body) {
        this.uri = uri;
        this.mid = mid;
        this.headers = headers;
        this.body = body;
    }

    public String getUri() {
        return uri;
    }

    public String getMid() {
        return mid;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    /** The Data payload form: [0, uri, mid, headers, body]. */
    public List<Object> toWire() {
        return Arrays.asList(0, uri, mid, headers, body);
    }

    /** A request as it came off the wire, given its payload form. */
    @SuppressWarnings("unchecked")
    public static Request fromWire(List<?> wire) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        if (wire.get(3) != null) {
            headers.putAll((Map<String, String>) wire.get(3));
        }
        return new Request((String) wire.get(1), (String) wire.get(2), headers, wire.get(4));
    }

    public static Builder request(String uri) {
        return new Builder(uri);
    }

    public static class Builder {
        private final String uri;
        private String mid;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();
        private Object body;

        Builder(String uri) {
            this.uri = uri;
        }

        public String url() {
            return uri;
        }

        public Builder header(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }

        public Builder headers(Map<String, String> values) {
            if (values != null) {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    header(e.getKey(), e.getValue());
                }
            }
            return this;
        }

        public Builder body(Object value) {
            body = value;
            return this;
        }

        public Request build() {
            if (mid == null) {
                mid = headers.containsKey("mid") ? headers.get("mid") : MessageID.genMid();
            }
            return new Request(uri, mid, new LinkedHashMap<String, String>(headers), body);
        }
    }
}
