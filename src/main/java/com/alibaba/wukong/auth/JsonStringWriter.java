package com.alibaba.wukong.auth;

/**
 * The text a {@link JsonSerializer} writes. It starts with {@link JsonCodec#defaultSerializeFeatures},
 * which its serializer takes over.
 */
public class JsonStringWriter {

    private StringBuilder buf = new StringBuilder();

    final int features = JsonCodec.defaultSerializeFeatures;

    JsonStringWriter append(CharSequence text) {
        buf.append(text);
        return this;
    }

    JsonStringWriter append(char c) {
        buf.append(c);
        return this;
    }

    @Override
    public String toString() {
        return buf == null ? "" : buf.toString();
    }

    public void close() {
        buf = null;
    }
}
