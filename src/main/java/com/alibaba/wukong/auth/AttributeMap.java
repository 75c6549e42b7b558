/*
 * Stores typed attributes as lists of raw byte arrays, one slot per AttrType ordinal, and converts
 * them to and from a wire form in which each value follows a 2-byte header that packs a 4-bit type
 * and a 12-bit length. Integer values are kept as 2-byte arrays. VIA collects repeated int values,
 * while the other setters replace. parseAttrs fills the map from decoded bytes. length() and
 * getAttrCount() size the encoded form, and writeAttrs emits entries in ordinal order, so a buffer
 * of length() bytes holds them exactly. The nested classes encode the 2-byte header and the 6-byte
 * chunk descriptor.
 */
package com.alibaba.wukong.auth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AttributeMap {
    /**
     * A null slot means the attribute is absent; each non-null list holds byte[] values in
     * insertion order.
     */
    final List[] attributes = new ArrayList[AttrType.values().length];

    /**
     * The value is stored as a 2-byte array. A VIA value is appended when a VIA list already
     * exists; every other type, and the first VIA, gets a fresh single-element list.
     */
    public void setIntAttr(AttrType type, int value){
        // VIA支持多个取值，考虑便利性实现上统一采用List封装
        if(AttrType.VIA.equals(type) && attributes[type.ordinal()] != null){
            attributes[type.ordinal()].add(ByteUtils.longToBytes(value, 2));
        }else{
            List<byte[]> list = new ArrayList<byte[]>();
            list.add(ByteUtils.longToBytes(value, 2));
            attributes[type.ordinal()] = list;
        }
    }

    public int getIntAttr(AttrType type){
        return getIntAttrAt(type, 0);
    }

    /**
     * Returns -1 when the type has no list or an empty one; otherwise index must be within the
     * list's size.
     */
    public int getIntAttrAt(AttrType type, int index){
        List value = attributes[type.ordinal()];
        return value == null || value.size() == 0 ? -1 : (int)ByteUtils.bytesToLong((byte[])value.get(index));
    }

    public void setStringAttr(AttrType type, String value){
        // String.getBytes() encodes with the platform default charset, so the receiver must decode
        // with the same charset.
        this.setBytesAttr(type, value.getBytes());
    }

    public byte[] getBytesAttr(AttrType type){
        return getBytesAttrAt(type, 0);
    }

    public byte[] getBytesAttrAt(AttrType type, int index){
        List value = attributes[type.ordinal()];
        return value == null || value.size() == 0 ? null : (byte[])value.get(index);
    }

    /**
     * Replaces the whole slot, dropping any values accumulated earlier, including repeated VIA
     * values.
     */
    public void setBytesAttr(AttrType type, byte[] value){
        List<byte[]> list = new ArrayList<byte[]>();
        list.add(value);
        attributes[type.ordinal()] = list;
    }

    /**
     * Each value costs its own bytes plus a 2-byte header; for example, values of 3 and 5 bytes
     * give (3+2)+(5+2)=12.
     */
    public int length(){
        int len = 0;

        for(List value : attributes){
            if(value != null){
                for(Object v : value){
                    byte[] body = (byte[])v;
                    // 长度(2个字节) + 内容
                    len += body.length + 2;
                }
            }
        }

        return len;
    }

    public int getAttrCount(){
        int count = 0;

        for(List value : attributes){
            if(value != null){
                count += value.size();
            }
        }

        return count;
    }

    public boolean hasAttr(AttrType type){
        return attributes[type.ordinal()] != null && attributes[type.ordinal()].size() > 0;
    }

    /**
     * Reads header and value pairs from offset 0. Values are appended to existing lists, so a type
     * that repeats in the input, or one already present in the map, accumulates.
     */
    public void parseAttrs(byte[] in, int attrCount){
        for(int i = 0, offset = 0; i < attrCount; ++i){
            AttrHeader h = new AttrHeader();
            byte[] hValue = new byte[2];

            System.arraycopy(in, offset, hValue, 0, 2);
            h.load(hValue);

            // Stops when the declared value would run past the end of the input.
            if(in.length < h.length + 2 + offset){
                break;
            }

            byte[] value = new byte[h.length];
            System.arraycopy(in, offset + 2, value, 0, h.length);

            if(this.attributes[h.type] == null){
                List<byte[]> list = new ArrayList<byte[]>();
                list.add(value);
                this.attributes[h.type] = list;
            }else{
                this.attributes[h.type].add(value);
            }

            // 2 = length(2个字节)
            offset += h.length + 2;

            // Stops once 2 or fewer bytes remain, even if attrCount has not been reached.
            if((in.length - offset) <= 2){
                break;
            }
        }
    }

    /**
     * out must have at least length() bytes remaining; entries are written by ordinal, then in
     * list order.
     */
    public void writeAttrs(ByteBuffer out){
        for(int i = 0; i < attributes.length; ++i){
            List list = attributes[i];

            if(list != null){
                for(Object o : list){
                    byte[] value = (byte[])o;
                    AttrHeader h = new AttrHeader(i, value.length);

                    out.put(h.toBytes());
                    out.put(value);
                }
            }
        }
    }

    /**
     * One big-endian short: type in the top 4 bits, length in the low 12 bits.
     */
    static class AttrHeader {
        public int type;
        public int length;

        public AttrHeader(){
        }

        public AttrHeader(int type, int length){
            this.type = type;
            this.length = length;
        }

        public void load(byte[] in){
            if(in == null || in.length < 2){
                throw new IllegalArgumentException("header byte array mismatched");
            }

            final short part1 = ByteUtils.readShort(in, 0, 2);

            // Example: 0xA005 gives type 10 (VIA) and length 5.
            this.type = (short)((part1 & 0xf000) >> 12);
            this.length = part1 & 0xfff;
        }

        public byte[] toBytes(){
            ByteBuffer out = ByteBuffer.allocate(2);

            // type must stay within 0..15 and length within 0..4095, or the two fields overlap.
            out.putShort((short)((this.type << 12) | this.length));

            return out.array();
        }
    }

    public enum AttrType {
        RESULT,//0 result code
        KEY,//1
        EXPIRE,//2
        SIGN,//3
        USER_AGENT,//4
        SESSION_ID,//5
        SNI,//6
        EXTRA,//7
        KEEPALIVE,//8
        REALIP,//9
        VIA,//10
        CHUNK,//11
        SEQ_CHECKSUM,//12
        HEARTBEAT,//13
    }

    /**
     * Six bytes: an unsigned 16-bit chunk id followed by a 32-bit total payload length.
     */
    static class ChunkAttr {
        public int chunkId;
        public long totalLength;

        public void load(byte[] in){
            this.chunkId = ByteUtils.readUnsignedShort(in, 0, 2);
            this.totalLength = ByteUtils.readInt(in, 2, 4);
        }

        public byte[] toBytes(){
            ByteBuffer out = ByteBuffer.allocate(6);

            out.putShort((short)this.chunkId);
            out.putInt((int)this.totalLength);

            ((Buffer) out).flip();

            // The flip limits the copy to the 6 bytes just written.
            return ByteUtils.toByteArray(out);
        }
    }
}
