/*
 * A packet that carries either a heartbeat flag or opaque extra data. HEARTBEAT 0 marks a ping and
 * 1 a pong; when the flag is absent it reads as -1, which is neither. Extra data is AES-encrypted
 * with the packet's cipher when one exists and decrypted on read, and crypto failures are rethrown
 * as RuntimeException.
 */
package com.alibaba.wukong.auth;

import com.alibaba.wukong.auth.AttributeMap.AttrType;

import java.security.GeneralSecurityException;

public class ControlPacket extends Packet {  //控制数据包
    public ControlPacket(CryptoContext cipher, int version) {
        super(cipher, version);
    }

    public void markPing() {
        attributes.setIntAttr(AttrType.HEARTBEAT, 0);
    }

    public void markPong() {
        attributes.setIntAttr(AttrType.HEARTBEAT, 1);
    }

    public boolean isPing(){
        return attributes.getIntAttr(AttrType.HEARTBEAT) == 0;
    }

    public boolean isPong(){
        return attributes.getIntAttr(AttrType.HEARTBEAT) == 1;
    }

    /**
     * A null argument is ignored, leaving any extra data set earlier in place.
     */
    public void setExtraData(byte[] extraData){
        if(extraData != null){
            if(cipher != null){
                try {
                    this.attributes.setBytesAttr(AttrType.EXTRA, this.cipher.aesEncrypt(extraData));
                }catch(GeneralSecurityException e){
                    throw new RuntimeException(e);
                }

            }else{
                this.attributes.setBytesAttr(AttrType.EXTRA, extraData);
            }
        }
    }

    public byte[] getExtraData(){
        byte[] deData = this.attributes.getBytesAttr(AttrType.EXTRA);

        if(cipher != null && deData != null){
            try {
                deData = this.cipher.aesDecrypt(deData);
            }catch(GeneralSecurityException e){
                throw new RuntimeException(e);
            }
        }

        return deData;
    }
}
