/*
 * Encodes and decodes standard Base64 by plugging android.util.Base64 into BlockCodec. Each call
 * makes a fresh Codec, which collects all input and converts it in one pass once told the input
 * has ended. Encoded text has no line breaks and is returned as US-ASCII; for example, the bytes
 * "abc" give "YWJj".
 */
package com.alibaba.wukong.auth;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Base64 on the project's block codec.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        byte[] out = new Codec().encode(data);
        return ByteStringConverter.bytesToString(out, "US-ASCII");
    }

    public static byte[] decode(byte[] data) {
        return new Codec().decode(data);
    }

    /** Input is collected until the end, then converted into the codec's buffer. */
    static class Codec extends BlockCodec {
        private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();

        Codec() {
            // The first two arguments match Base64's grouping of 3 bytes into 4 characters.
            super(3, 4, 0, 0);
        }

        @Override
        protected boolean isInAlphabet(byte octet) {
            // The padding character '=' is not counted as part of the alphabet.
            return (octet >= 'A' && octet <= 'Z') || (octet >= 'a' && octet <= 'z') || (octet >= '0' && octet <= '9')
                    || octet == '+' || octet == '/';
        }

        @Override
        void encodeBytes(byte[] input, int inputOffset, int inputLength) {
            step(input, inputOffset, inputLength, true);
        }

        @Override
        void decodeBytes(byte[] input, int inputOffset, int inputLength) {
            step(input, inputOffset, inputLength, false);
        }

        /** A negative length is the end: everything collected is converted into the buffer. */
        private void step(byte[] input, int offset, int length, boolean encode) {
            if (length >= 0) {
                mInput.write(input, offset, length);
                return;
            }
            eof = true;
            byte[] out = encode ? Base64.encode(mInput.toByteArray(), Base64.NO_WRAP)
                    : Base64.decode(mInput.toByteArray(), Base64.DEFAULT);
            // ensureBufferSize(1) is called before each write, so the inherited buffer has room
            // for the next byte at pos.
            for (byte b : out) {
                ensureBufferSize(1);
                buffer[pos++] = b;
            }
        }
    }
}
