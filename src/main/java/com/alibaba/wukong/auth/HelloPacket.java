/*
 * Packet whose whole state is its attributes: user agent, SNI, session id and key. setKey
 * RSA-encrypts the key through the context, or only pads it when there is no context. toBytes
 * writes the attributes with no header.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class HelloPacket extends Packet {
    public HelloPacket(CryptoContext cipher, int version) {
        super(cipher, version);
    }

    public void setUserAgent(String value) {
        attributes.setStringAttr(AttributeMap.AttrType.USER_AGENT, value);
    }

    public void setSni(String value) {
        attributes.setStringAttr(AttributeMap.AttrType.SNI, value);
    }

    public void setSessionId(byte[] sid) {
        attributes.setBytesAttr(AttributeMap.AttrType.SESSION_ID, sid);
    }

    public byte[] getSessionId() {
        return attributes.getBytesAttr(AttributeMap.AttrType.SESSION_ID);
    }

    public void setKey(byte[] value) {
        try {
            // Without a context the key is stored padded but not encrypted.
            if (cipher != null) {
                attributes.setBytesAttr(AttributeMap.AttrType.KEY, cipher.rsaEncrypt(value));
            } else {
                attributes.setBytesAttr(AttributeMap.AttrType.KEY, ByteUtils.addPadding(value, 0, value.length));
            }
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown unchecked, so callers of the setter need not
            // handle them.
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer bb = ByteBuffer.allocate(getLength());
        attributes.writeAttrs(bb);
        bb.flip();

        return ByteUtils.toByteArray(bb);
    }
}
