package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClientSessionTest {

    /** Records what the session reports. */
    static class Events implements SessionListener {
        final List<String> seen = new ArrayList<String>();

        public void onHandshakeDone() { seen.add("done"); }
        public void reAuth() { seen.add("reAuth"); }
        public void onPing() { seen.add("ping"); }
        public void onPong() { seen.add("pong"); }
        public void onFailed(String reason) { seen.add("failed"); }
        public void onControl(byte[] msg) { seen.add("control"); }
        public void refreshSession() { seen.add("refresh"); }
    }

    private static ClientSession session() throws Exception {
        try (InputStream in = ClientSessionTest.class.getResourceAsStream("/imserver/server-cert.pem")) {
            ClientSession session = new ClientSession("imserver", in.readAllBytes(), "ua", null);
            session.buildHandshakeRequest();
            return session;
        }
    }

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
        session.handleHandshakeResponse(reply(session, 410, new byte[0]), events);
        session.handleHandshakeResponse(reply(session, 500, new byte[0]), events);
        assertEquals("[refresh, failed]", events.seen.toString());
    }
}
