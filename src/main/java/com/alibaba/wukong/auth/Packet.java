/*
 * Base of the four packet kinds: an attribute map, plus a sequence and checksum stored together in
 * the SEQ_CHECKSUM attribute, which is AES-encrypted when a CryptoContext is set.
 * updateSeqCheckSum sets both fields and writes the attribute. getSequence and getCheckSum re-read
 * that attribute on every call, so after load or decode they show the received values. toBytes
 * writes only the attributes, into a buffer of getLength bytes.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public abstract class Packet {
    protected int sequence = 0;
    protected int checkSum = 0;
    protected CryptoContext cipher;

    public final AttributeMap attributes = new AttributeMap();
    public int version;

    public int type() {
        int result;
        Class<? extends Packet> clazz = this.getClass();
        // The checks compare exact classes, so a subclass of these four throws. The codes match
        // those in PacketFactory.createPacket.
        if (clazz == ResponsePacket.class) {
            result = 0;
        } else if (clazz == HelloPacket.class) {
            result = 1;
        } else if (clazz == ControlPacket.class) {
            result = 2;
        } else if (clazz == DataPacket.class) {
            result = 3;
        } else {
            throw new RuntimeException("Unregistered packet type: " + clazz);
        }

        return result;
    }

    public Packet(CryptoContext cipher, int version) {
        this.cipher = cipher;
        this.version = version;
    }

    public void load(byte[] in) {
        // Integer.MAX_VALUE lets parseAttrs read every attribute in the array.
        decode(in, Integer.MAX_VALUE);
    }

    public void decode(byte[] in, int attCount) {
        attributes.parseAttrs(in, attCount);
    }

    public int getSequence() {
        // When the attribute is present, its value overwrites anything set through setSequence.
        loadSeqCheckSum();
        return sequence;
    }

    public int getCheckSum() {
        loadSeqCheckSum();
        return checkSum;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setCheckSum(int checkSum) {
        this.checkSum = checkSum;
    }

    private void loadSeqCheckSum() {
        byte[] seqCheckSum = attributes.getBytesAttr(AttributeMap.AttrType.SEQ_CHECKSUM);
        if (seqCheckSum != null) {
            decryptSeqCheckSum(seqCheckSum);
        }
    }

    protected void decryptSeqCheckSum(byte[] bytes) {
        try {
            if (cipher != null) {
                applySeqCheckSum(cipher.aesDecrypt(bytes));
            } else {
                applySeqCheckSum(ByteUtils.removePadding(bytes));
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public void updateSeqCheckSum(int seq, int checkSum) {
        this.sequence = seq;
        this.checkSum = checkSum;
        try {
            if (cipher != null) {
                attributes.setBytesAttr(AttributeMap.AttrType.SEQ_CHECKSUM, cipher.aesEncrypt(serializeSeqCheckSum()));
            } else {
                attributes.setBytesAttr(AttributeMap.AttrType.SEQ_CHECKSUM, serializeSeqCheckSum());
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] toBytes() {
        // writeAttrs must fit within getLength() bytes, or the ByteBuffer throws an overflow
        // exception.
        ByteBuffer bb = ByteBuffer.allocate(getLength());
        attributes.writeAttrs(bb);
        bb.flip();

        return ByteUtils.toByteArray(bb);
    }

    public int getLength() {
        return attributes.length();
    }

    protected byte[] serializeSeqCheckSum() {
        ByteBuffer out = ByteBuffer.allocate(4);
        // Only the low 16 bits of each value are kept: sequence 70000 is written as 4464, and
        // applySeqCheckSum reads it back in 0..65535.
        out.putShort((short) sequence);
        out.putShort((short) checkSum);

        out.flip();
        return ByteUtils.toByteArray(out);
    }

    protected void applySeqCheckSum(byte[] bytes) {
        // Needs at least 4 plain bytes, with the sequence big-endian in bytes 0-1 and the checksum
        // in bytes 2-3.
        sequence = ByteUtils.readUnsignedShort(bytes, 0, 2);
        checkSum = ByteUtils.readUnsignedShort(bytes, 2, 2);
    }
}
