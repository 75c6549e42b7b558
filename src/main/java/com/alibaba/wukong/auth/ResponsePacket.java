/*
 * Packet that exposes result and expiry as int attributes, plus a signature and session id. Those
 * two are AES-decrypted through the context, or only unpadded when there is no context. Crypto
 * failures are rethrown unchecked.
 */
package com.alibaba.wukong.auth;

import java.security.GeneralSecurityException;

public class ResponsePacket extends Packet {
    public ResponsePacket(CryptoContext cipher, int version) {
        super(cipher, version);
    }

    public int getResult() {
        return attributes.getIntAttr(AttributeMap.AttrType.RESULT);
    }

    public int getExpire() {
        return attributes.getIntAttr(AttributeMap.AttrType.EXPIRE);
    }

    public byte[] sign() {
        byte[] signed;
        try {
            signed = attributes.getBytesAttr(AttributeMap.AttrType.SIGN);
            return cipher != null ? cipher.aesDecrypt(signed) : ByteUtils.removePadding(signed);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getSessionId() {
        try {
            byte[] sid = attributes.getBytesAttr(AttributeMap.AttrType.SESSION_ID);
            // A missing or empty session id returns null instead of being decrypted.
            return sid == null || sid.length == 0 ? null :
                    (cipher != null ? cipher.aesDecrypt(sid) : ByteUtils.removePadding(sid));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
