/*
 * Gives each thread its own UTF-8 decoder and reusable char buffer, so callers need no locking
 * around the stateful decoder.
 */
package com.alibaba.wukong.auth;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Per-thread UTF-8 decoder and char buffer.
 */
public class DecoderPool {

    private static final ThreadLocal<CharsetDecoder> UTF8 = new ThreadLocal<CharsetDecoder>() {
        @Override
        protected CharsetDecoder initialValue() {
            // Bad or unmappable bytes become replacement characters instead of throwing.
            return Charset.forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
        }
    };

    private static final ThreadLocal<char[]> CHARS = new ThreadLocal<char[]>();

    public static CharsetDecoder getUTF8Decoder() {
        return UTF8.get();
    }

    public static char[] getChars(int minLen) {
        char[] chars = CHARS.get();
        if (chars == null || chars.length < minLen) {
            // At least 1024 chars; a request for 3000 allocates 3000, kept for this thread's later
            // calls.
            chars = new char[Math.max(minLen, 1024)];
            CHARS.set(chars);
        }
        return chars;
    }
}
