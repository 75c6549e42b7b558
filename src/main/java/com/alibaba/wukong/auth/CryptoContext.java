/*
 * Holds the crypto state: an RSA public key that encrypts data and verifies MD5withRSA signatures,
 * and an AES key with ECB ciphers for each direction. setPublicKey or loadCertificate must run
 * before rsaEncrypt or verify, and setAesKey or generateAesKey must run before any AES call,
 * because until then the cipher fields are null. The AES methods pad with ByteUtils.addPadding
 * before encrypting and strip the padding with removePadding after decrypting, since the ciphers
 * add no padding of their own.
 */
package com.alibaba.wukong.auth;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoContext {
    private byte[] aesKey;

    public Cipher rsaCipher;
    public Cipher aesEncryptCipher;
    public Cipher aesDecryptCipher;
    public Signature signature;

    public boolean verify(byte[] values, byte[] signature) throws SignatureException {
        // Signature resets itself after verify, so each call checks only the bytes passed in.
        this.signature.update(values);
        return this.signature.verify(signature);
    }

    public byte[] rsaEncrypt(byte[] data) throws GeneralSecurityException {
        return rsaCipher.doFinal(data);
    }

    public byte[] aesEncrypt(byte[] data) throws GeneralSecurityException {
        return aesEncryptPadded(data, 0, data.length);
    }

    public byte[] aesEncryptPadded(byte[] data, int offset, int length) throws GeneralSecurityException {
        // NoPadding accepts only whole 16-byte blocks, which addPadding supplies.
        return aesEncryptCipher.doFinal(ByteUtils.addPadding(data, offset, length));
    }

    public byte[] aesDecrypt(byte[] data) throws GeneralSecurityException {
        byte[] deData = aesDecryptCipher.doFinal(data);
        return ByteUtils.removePadding(deData);
    }

    public void setAesKey(byte[] key) throws Exception {
        this.aesKey = key;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        // Both ciphers are replaced, so a new key applies to every later AES call.
        aesDecryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
        aesDecryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

        aesEncryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
        aesEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    }

    public void setPublicKey(PublicKey publicKey) throws GeneralSecurityException {
        signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(publicKey);

        rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
    }

    public void loadCertificate(byte[] rsaPublicKeyData) throws GeneralSecurityException {
        // The bytes are read as an X.509 certificate, and only its public key is kept.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(rsaPublicKeyData));
        PublicKey publicKey = certificate.getPublicKey();

        setPublicKey(publicKey);
    }

    public void generateAesKey() throws Exception {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        // This makes a 256-bit key, so getAesKey afterwards returns 32 raw bytes.
        kgen.init(256);
        SecretKey secretKey = kgen.generateKey();

        aesKey = secretKey.getEncoded();
        setAesKey(aesKey);
    }

    public byte[] getAesKey() {
        return aesKey;
    }
}
