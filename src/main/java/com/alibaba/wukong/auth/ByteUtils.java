/*
 * Static helpers for the packet code: big-endian conversions between integers and byte arrays, a
 * padding scheme with a one-byte header that sizes data to whole 16-byte AES blocks, a 16-bit
 * one's-complement checksum and a random 16-bit value. addPadding and removePadding are inverses,
 * and CryptoContext calls them around its AES ciphers.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.util.Random;

public class ByteUtils {
    static byte[] longToBytes(long value, int size) {
        byte[] bs = new byte[size];
        for (int i = 0; i < bs.length; i++) {
            // The output is big-endian, so byte 0 takes the highest of the size bytes: value
            // 0x1234 with size 2 gives {0x12, 0x34}, and any higher bytes of value are dropped.
            int bit = (bs.length - 1 - i) * 8;
            bs[i] = (byte) (value >> bit);
        }

        return bs;
    }

    static long bytesToLong(byte[] value) {
        // we should consider value.length > 8 case
        long r = 0;
        for (int i = 0; i < value.length; i++) {
            int bit = (value.length - 1 - i) * 8;
            // The mask drops the sign extension from the byte cast, so {0xFF, 0x01} gives 0xFF01
            // and not a negative value.
            r |= ((long) value[i] << bit) & (0xFFL << bit);
        }

        return r;
    }

    public static byte[] addPadding(byte[] data, int offset, int length) {
        // padding 16 for aes
        int padCount = (16 - (length + 1) % 16) % 16;
        byte[] enData = new byte[length + padCount + 1];
        enData[0] = (byte) padCount;
        System.arraycopy(data, offset, enData, 1, length);
        for (int i = length + 1; i < enData.length; i++) {
            enData[i] = '{';
        }
        return enData;
    }

    public static byte[] removePadding(byte[] deData) {
        // addPadding only ever stores 0..15 here, so this signed byte read is not negative for its
        // output.
        int padCount = deData[0];
        int origDataLength = deData.length - 1 - padCount;
        byte[] outData = new byte[origDataLength];
        System.arraycopy(deData, 1, outData, 0, origDataLength);
        return outData;
    }

    public static short readShort(byte[] bytes, int offset, int length) {
        if (length != 2 || offset + length > bytes.length)
            throw new IllegalArgumentException("byte array length error, " + length + ", " + offset);
        return (short) (bytes[offset] << 8 | bytes[offset + 1] & 0xFF);
    }

    public static int readUnsignedShort(byte[] bytes, int offset, int length) {
        if (length != 2 || offset + length > bytes.length)

            throw new IllegalArgumentException("byte array length error, " + length + ", " + offset);
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    public static int readInt(byte[] bytes, int offset, int length) {
        if (length != 4 || offset + length > bytes.length)
            throw new IllegalArgumentException("byte array length error, " + length + ", " + offset);

        int n = 0;
        for (int i = offset; i < (offset + length); i++) {
            n <<= 8;
            // XOR works as OR here because the shift by 8 has just left the low byte zero.
            n ^= bytes[i] & 0xFF;
        }

        return n;
    }

    public static byte[] toByteArray(ByteBuffer bb) {
        int length = bb.limit();
        byte[] result = new byte[length];
        // The copy runs from the start of the backing array up to the limit and ignores position,
        // so callers must fill the buffer from position 0 and flip it first.
        System.arraycopy(bb.array(), bb.arrayOffset(), result, 0, length);
        return result;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static int checksum(byte[] words) {
        int sum = 0;
        int len = words.length;
        for (int i = 0; i < len; i += 2) {
            int i1 = words[i] & 0xFF;
            // Bytes pair little-endian: the first byte is the low half and the second is the high
            // half, and a final odd byte pairs with zero.
            int i2 = (i + 1) >= len ? 0 : ((words[i + 1] << 8) & 0xFF00);
            sum += i1 + i2;
            // The carry folds back into the low 16 bits. For example {0x01, 0x02} sums to 0x0201,
            // and the method returns ~0x0201 & 0xFFFF = 0xFDFE.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        return ~sum & 0xFFFF;
    }

    public static int generateRandomShort() {
        Random random = new Random();
        return random.nextInt() & 0xFFFF;
    }
}
