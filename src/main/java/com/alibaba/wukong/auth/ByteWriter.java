/*
 * Appends single bytes, big-endian shorts and ints, and length-prefixed ASCII strings to a
 * growable array, and returns itself for chaining. toByteArray copies out only the bytes written
 * so far.
 */
package com.alibaba.wukong.auth;

/*
 * Growable big-endian byte buffer writer.
 */
public class ByteWriter {
    /**
     * Backing buffer; only indexes below length hold written data.
     */
    byte[] data;
    /**
     * Count of bytes written, which is also the next write position.
     */
    int length;

    // Create a byte writer with a small initial capacity
    public ByteWriter() {
        data = new byte[64];
    }

    public ByteWriter(int size) {
        data = new byte[size];
    }

    public ByteWriter writeByte(final int b) {
        int oldCount = length;
        int newCount = oldCount + 1;
        if (newCount > data.length) {
            ensureCapacity(1);
        }
        // The cast keeps only the low 8 bits of b.
        data[oldCount] = (byte) b;
        length = newCount;
        return this;
    }


    ByteWriter writeTwoBytes(final int b1 ,final int b2) {
        int oldCount = length;
        int newCount = oldCount + 2;
        if (newCount > data.length) {
            ensureCapacity(2);
        }
        data[oldCount++] = (byte) b1;
        data[oldCount++] = (byte) b2;
        length = newCount;
        return this;
    }

    public ByteWriter writeShort(final int s) {
        int oldCount = length;
        int newCount = oldCount + 2;
        if (newCount > data.length) {
            ensureCapacity(2);
        }

        // High byte first, so 0x1234 is written as 0x12 then 0x34.
        data[oldCount++] = (byte) (s >>> 8);
        data[oldCount++] = (byte) s;
        length = newCount;
        return this;
    }

    ByteWriter writeByteAndShort(final int b, final int s) {
        int oldCount = length;
        int newCount = oldCount + 3;
        if (newCount > data.length) {
            ensureCapacity(3);
        }

        data[oldCount++] = (byte)b;
        data[oldCount++] = (byte) (s >>> 8);
        data[oldCount++] = (byte) s;
        length = newCount;
        return this;
    }

    public ByteWriter writeInt(final int i) {
        int oldCount = length;
        int newCount = oldCount + 4;
        if (newCount > data.length) {
            ensureCapacity(4);
        }

        // Most significant byte first, so 0x01020304 is written as 01 02 03 04.
        data[oldCount++] = (byte) (i >>> 24);
        data[oldCount++] = (byte) (i >>> 16);
        data[oldCount++] = (byte) (i >>> 8);
        data[oldCount++] = (byte) i;

        length = newCount;
        return this;
    }

    public ByteWriter writeString(String s) {
        int str_size = s.length();
        int oldCount = length;
        int newCount = oldCount + 2 + str_size;
        if (newCount > data.length) {
            ensureCapacity(2 + str_size);
        }

        // A two-byte length prefix comes before the characters, so "ab" becomes 00 02 61 62.
        data[oldCount++] = (byte) (str_size >>> 8);
        data[oldCount++] = (byte) str_size;
        // only ASCII characters 1..127 are supported
        for(int i = 0; i < str_size; i++) {
            int c = s.charAt(i);
            if (c < 1 || c > 127) {
                // Thrown partway through the write, after the buffer may have grown. length is not
                // updated, so the bytes already copied stay outside the written range.
                throw new UnsupportedOperationException();
            }
            data[oldCount++] = (byte) c;
        }

        length = oldCount;
        return this;
    }

    public ByteWriter writeBytes(byte[] b, int off, int len) {
        int newCount = length + len;
        if (newCount > data.length) {
            ensureCapacity(len);
        }

        if(b != null)
        System.arraycopy(b, off, data, length, len);

        length = newCount;
        return this;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        // A new array trimmed to length, so later writes do not change what is returned.
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }

    private void ensureCapacity(int offset) {
        // Grows to double the current size, or to exactly length + offset when doubling is not
        // enough. For example, with 64 bytes, length 60 and 200 more needed, 128 <= 260, so the
        // new size is 260.
        int newCapacity = data.length * 2;
        if (newCapacity <= length + offset)
            newCapacity = length + offset;
        byte[] newData = new byte[newCapacity];
        System.arraycopy(data, 0, newData, 0, length);
        data = newData;
    }
}
