/*
 * Tests how ClientSession handles handshake replies, session resumption and packet header
 * versions, using the server certificate loaded from test resources. Replies are built with the
 * session's own cipher, so their SIGN attribute is encrypted with the same AES key the session
 * created for its request. The Events listener turns each callback into a word, so a test can
 * compare the whole sequence of callbacks as one string.
 */
package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClientSessionTest {

    /** Records what the session reports. */
    static class Events implements SessionListener {
        /**
         * Callbacks append in arrival order, so toString yields text such as "[refresh, failed]"
         * that a test can compare in one assertion.
         */
        final List<String> seen = new ArrayList<String>();

        public void onHandshakeDone() { seen.add("done"); }
        public void reAuth() { seen.add("reAuth"); }
        public void onPing() { seen.add("ping"); }
        public void onPong() { seen.add("pong"); }
        public void onFailed(String reason) { seen.add("failed"); }
        public void onControl(byte[] msg) { seen.add("control"); }
        public void refreshSession() { seen.add("refresh"); }
    }

    /**
     * The handshake request is built before the session is returned, so every reply in a test
     * answers a request that has already been made.
     */
    private static ClientSession session() throws Exception {
        ClientSession session = session(null);
        session.buildHandshakeRequest();
        return session;
    }

    private static ClientSession session(Session resumed) throws Exception {
        // A missing resource gives a null stream and so a NullPointerException at readAllBytes;
        // try-with-resources closes the stream once the session is built.
        try (InputStream in = ClientSessionTest.class.getResourceAsStream("/imserver/server-cert.pem")) {
            return new ClientSession("imserver", in.readAllBytes(), "ua", resumed);
        }
    }

    /**
     * RESULT carries the status code, and the signature bytes are AES-encrypted with the session's
     * cipher before they are stored. The checksum is set last, after both attributes are in place.
     */
    private static ResponsePacket reply(ClientSession session, int result, byte[] sign) throws Exception {
        ResponsePacket response = new ResponsePacket(session.getCipher(), 1);
        response.attributes.setIntAttr(AttributeMap.AttrType.RESULT, result);
        response.attributes.setBytesAttr(AttributeMap.AttrType.SIGN, session.getCipher().aesEncrypt(sign));
        response.updateSeqCheckSum(1, 0);
        return response;
    }

    @Test
    public void signatureByAnotherKeyFailsTheHandshake() throws Exception {
        ClientSession session = session();
        // A fresh 1024-bit RSA key, not the one behind the certificate, signs the session's AES
        // key. The reply still has result 200, yet it yields only "failed" and never "done".
        Signature other = Signature.getInstance("MD5withRSA");
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        other.initSign(keys.generateKeyPair().getPrivate());
        other.update(session.getCipher().getAesKey());
        Events events = new Events();
        session.handleHandshakeResponse(reply(session, 200, other.sign()), events);
        assertEquals("[failed]", events.seen.toString());
    }

    @Test
    public void refusedSessionAndBadResultCodesAreReported() throws Exception {
        ClientSession session = session();
        Events events = new Events();
        // Both replies go to the same session and listener: 410 yields "refresh", then 500 yields
        // "failed", in that order.
        session.handleHandshakeResponse(reply(session, 410, new byte[0]), events);
        session.handleHandshakeResponse(reply(session, 500, new byte[0]), events);
        assertEquals("[refresh, failed]", events.seen.toString());
    }

    @Test
    public void aSessionIsResumedOnlyUntilItExpires() throws Exception {
        // After the 1100 ms sleep, the session built with 1 as its third argument no longer puts
        // its id in a new request, while the one built with 60 still does.
        Session lasting = new Session(new byte[] {1}, new byte[32], 60, 1);
        Session brief = new Session(new byte[] {2}, new byte[32], 1, 1);
        Thread.sleep(1100);
        assertNotNull(session(lasting).buildHandshakeRequest().getSessionId());
        assertNull(session(brief).buildHandshakeRequest().getSessionId());
    }

    @Test
    public void headerVersionsAboveOneDecode() throws Exception {
        // The decoded packet's version field shows that version 2 survives an encode and decode
        // round trip with no cipher.
        ControlPacket ping = new ControlPacket(null, 2);
        ping.markPing();
        List<Packet> packets = new ArrayList<Packet>();
        PacketCodec.decodePackets(null, PacketCodec.encodePacket(ping), packets);
        assertEquals(2, packets.get(0).version);
    }
}
