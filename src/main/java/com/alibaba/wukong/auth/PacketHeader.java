/*
 * A four-byte packet header packed as two big-endian shorts; parse reads back what toBytes wrote
 * when version is above zero.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;

public class PacketHeader {
    /*
     * First short: type in the top 4 bits, length in the low 12 bits.
     * Second short: version in the top 2 bits, attribute count in the next 6 bits.
     */

    public int version;
    public int type;
    public int length;
    public int attributesCount;

    public PacketHeader(int version, int type, int length, int attsCount) {
        this.version = version;
        this.type = type;
        this.length = length;
        this.attributesCount = attsCount;
    }
    
    public byte[] toBytes() {
        ByteBuffer out = ByteBuffer.allocate(4);

        // Type must fit in 4 bits and length in 12 (0..4095), or their bits overlap. For example,
        // type 3 with length 20 gives 0x3014.
        short typeLength = (short) (type << 12 | length);
        out.putShort(typeLength);
        // With version 0 the second short stays zero, because allocate zero-fills, so
        // attributesCount is not written.
        if (version > 0) {
            short verAttrs = (short) (version << 14 | attributesCount << 8);
            out.putShort(verAttrs);
        }

        return out.array();
    }

    public static PacketHeader parse(byte[] in) {
        if (in == null || in.length < 4) {
            throw new IllegalArgumentException("header byte array mismatched");
        }

        short part1 = ByteUtils.readShort(in, 0, 2);
        // The masks undo the sign extension from readShort. Bytes 0x30 0x14 0x45 0x00 give type 3,
        // length 20, version 1 and count 5.
        short type = (short) ((part1 & 0xF000) >> 12);
        int length = part1 & 0x0FFF;

        short verAtts = ByteUtils.readShort(in, 2, 2);
        int version = (verAtts >> 14) & 0x3;
        int attsCount = (verAtts >> 8) & 0x3F;

        return new PacketHeader(version, type, length, attsCount);
    }
}
