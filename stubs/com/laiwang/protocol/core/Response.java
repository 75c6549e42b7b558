// Stand-in for the long-connection library's response (com.laiwang.protocol): not the real library.
package com.laiwang.protocol.core;

import java.util.Arrays;
import java.util.List;

public class Response {

    private final int status;
    private final String mid;
    private final Object body;

    public Response(int status, String mid, Object body) {
        this.status = status;
        this.mid = mid;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getMid() {
        return mid;
    }

    public Object getBody() {
        return body;
    }

    /** The Data payload form: [1, status, mid, body]. */
    public List<Object> toWire() {
        return Arrays.asList(1, status, mid, body);
    }

    public static Response fromWire(List<?> wire) {
        return new Response(((Number) wire.get(1)).intValue(), (String) wire.get(2), wire.get(3));
    }

    public static Builder response(Request request, Constants.Status status) {
        return new Builder(request.getMid(), status.code);
    }

    public static class Builder {
        private final String mid;
        private final int status;
        private Object body;

        Builder(String mid, int status) {
            this.mid = mid;
            this.status = status;
        }

        public Builder body(Object value) {
            body = value;
            return this;
        }

        public Response build() {
            return new Response(status, mid, body);
        }
    }
}
