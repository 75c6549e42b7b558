/*
 * A data packet body is a run of attribute entries followed by the payload. With a cipher the
 * whole body is AES-encrypted; without one it is padded through ByteUtils. toBytes builds this
 * body and decode reverses it. For version above 0, toBytes first adds a SEQ_CHECKSUM attribute
 * carrying the sequence and the payload checksum, which reassemblePayload later checks.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.auth.AttributeMap.AttrType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class DataPacket extends Packet {
    /**
     * Starts as an empty array so getLength and toBytes work before any payload is set.
     */
    byte[] payload = new byte[0];
    public DataPacket(CryptoContext cipher, int version){
        super(cipher, version);
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int getLength() {
        return payload.length + this.attributes.length();
    }

    @Override
    public void load(byte[] in) {
        // Decodes with an attribute count of 0, so no attributes are parsed and the whole
        // decrypted body becomes the payload.
        this.decode(in, 0);
    }

    @Override
    public void decode(byte[] in, int attCounter) {
        byte[] deData;

        if(cipher != null){
            try {
                deData = this.cipher.aesDecrypt(in);
            }catch(GeneralSecurityException e){
                throw new RuntimeException(e);
            }
        }else {
            deData = ByteUtils.removePadding(in);
        }

        // populate attrs
        this.attributes.parseAttrs(deData, attCounter);//n个头部字段全部读入
        final byte[] seqCheckSum = this.attributes.getBytesAttr(AttrType.SEQ_CHECKSUM);

        if(seqCheckSum != null){
            // The raw SEQ_CHECKSUM value goes to the inherited applySeqCheckSum; getSequence and
            // getCheckSum are read afterwards in reassemblePayload.
            this.applySeqCheckSum(seqCheckSum);
        }

        // populate payload
        int offset = this.attributes.length();
        int available = (deData.length
                - this.attributes.length());

        this.payload = new byte[available];
        System.arraycopy(deData, offset, this.payload, 0, available);
    }

    @Override
    public byte[] toBytes() {
        if(this.version > 0){
            // Runs before getLength so the SEQ_CHECKSUM entry is counted in the buffer size;
            // setBytesAttr replaces any earlier entry, so repeated calls do not add duplicates.
            this.setCheckSum(ByteUtils.checksum(this.payload));
            this.attributes.setBytesAttr(AttrType.SEQ_CHECKSUM, this.serializeSeqCheckSum());
        }

        // Sized exactly to hold the attribute entries plus the payload.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(this.getLength());

        // write attributes
        this.attributes.writeAttrs(byteBuffer);
        byteBuffer.put(this.payload);
        ((Buffer) byteBuffer).flip();

        final byte[] buffer2 = ByteUtils.toByteArray(byteBuffer);

        final byte[] finalBuffer;

        if(cipher != null){
            try {
                finalBuffer = this.cipher.aesEncrypt(buffer2);
            }catch(GeneralSecurityException e){
                throw new RuntimeException(e);
            }
        }else{
            finalBuffer = ByteUtils.addPadding(buffer2, 0, buffer2.length);
        }

        return finalBuffer;
    }

    @Override
    public void setSequence(int sequence){
        this.sequence = sequence;
    }

    @Override
    public void setCheckSum(int checkSum){
        this.checkSum = checkSum;
    }

    @Override
    protected void decryptSeqCheckSum(byte[] bytes){
        this.applySeqCheckSum(bytes);
    }

    @Override
    public void updateSeqCheckSum(int seq, int checkSum){
        this.sequence = seq;
        this.checkSum = checkSum;
    }

    @Override
    public int getCheckSum(){
        return this.checkSum;
    }

    @Override
    public int getSequence(){
        return this.sequence;
    }
}
