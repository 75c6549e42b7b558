/*
 * Decodes all of in into out as final input, then flushes the decoder. Any result other than
 * underflow, such as an out buffer too small or malformed bytes, is rethrown wrapped in
 * AuthException.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Decodes bytes into a char buffer in one go.
 */
public class CodecUtils {

    public static void decode(CharsetDecoder decoder, ByteBuffer in, CharBuffer out) {
        try {
            CoderResult result = decoder.decode(in, out, true);
            if (!result.isUnderflow()) {
                result.throwException();
            }
            result = decoder.flush(out);
            if (!result.isUnderflow()) {
                result.throwException();
            }
        } catch (CharacterCodingException e) {
            throw new AuthException(e.getMessage(), e);
        }
    }
}
