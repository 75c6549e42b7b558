/*
 * Runs the client side of the handshake and then decodes incoming traffic. buildHandshakeRequest
 * either resumes a stored session with its id and AES key, or, when a server name is set, loads
 * the server certificate and sends a fresh AES key with the SNI. The server's ResponsePacket
 * arrives through processIncoming, which passes it to handleHandshakeResponse. That method checks
 * the signature over the AES key for new sessions, adopts the server's version and sequence, and
 * records the new Session. Data packets then go through the inherited reassemblePayload, and
 * control packets go to the listener.
 */
package com.alibaba.wukong.auth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

public class ClientSession extends SessionCodec {
    private final String serverName;
    private final byte[] publicKey;
    private final String userAgent;
    private Session session;

    /**
     * A session without an id is ignored, leaving the field null so that the handshake starts a
     * new session.
     */
    public ClientSession(String sni, byte[] pubKey, String userAgent, Session session){
        this.serverName = sni;
        this.publicKey = pubKey;
        this.userAgent = userAgent;

        if(session != null && session.getId() != null){
            // the given session keeps its own expiry time
            this.session = session;
        }
    }

    /**
     * With an empty serverName no CryptoContext is created here, so the request is built with
     * whatever cipher the instance already holds.
     */
    public HelloPacket buildHandshakeRequest() throws PacketException {
        if(!ByteUtils.isEmpty(serverName)){
            this.cipher = new CryptoContext();

            try{
                this.cipher.loadCertificate(publicKey);
            }catch(Exception e){
                throw new PacketException(e);
            }
        }

        HelloPacket request = PacketFactory.createHelloPacket(this.cipher, this.version);

        // Resumes only when the session has an id, a version above 0 and has not expired.
        if(this.session != null && this.session.getId() != null
                && this.session.getVersion() > 0 && !this.session.isExpired()){
            request.setSessionId(this.session.getId());
            request.setUserAgent(this.userAgent);

            try{
                this.cipher.setAesKey(this.session.getAesKey());

            }catch(Exception e){
                throw new PacketException(e);
            }

        }else if(!ByteUtils.isEmpty(serverName)){
            //new session
            try{
                this.cipher.generateAesKey();

            }catch(Exception e){
                throw new PacketException(e);
            }

            request.setKey(this.cipher.getAesKey());
            request.setSni(serverName);
            request.setUserAgent(this.userAgent);
        }

        // Starts the outgoing sequence at a random 16-bit value and sends it with checksum 0;
        // splitPayload increments it for each data packet.
        if(this.version > 0){
            this.sendSeq = ByteUtils.generateRandomShort();
            request.updateSeqCheckSum(this.sendSeq, 0);
        }

        return request;
    }

    public ControlPacket createPingControl(){
        ControlPacket control = new ControlPacket(this.cipher, this.version);
        control.markPing();

        return control;
    }

    public ControlPacket createPongControl(){
        ControlPacket control = new ControlPacket(this.cipher, this.version);
        control.markPong();

        return control;
    }

    public void handleHandshakeResponse(ResponsePacket response, SessionListener listener){
        int responseCode = response.getResult();

        // On 410 the session is discarded, the version is reset to 1 and the listener is asked to
        // refresh.
        if(responseCode == 410){
            // session rejected: drop it and refresh
            this.session = null;
            this.version = 1;
            listener.refreshSession();

        }else if(responseCode == 200 || responseCode == 411){
            if(this.session == null || this.session.getId() == null){
                //new session，关联公钥和AESKEY
                try{
                    // A signature that does not verify fails the handshake, as a broken one does.
                    if(!this.cipher.verify(this.cipher.getAesKey(), response.sign())){
                        listener.onFailed("handShake failed, aeskey verify failed");
                        return ;
                    }

                }catch (SignatureException e){
                    listener.onFailed("handShake failed, aeskey verify failed");
                    return ;
                }
            }

            // reassemblePayload accepts the next data packet only if its sequence minus 1 equals
            // this value.
            this.version = response.version;
            this.expectedPeerSeq = response.getSequence();

            byte[] sid = null;
            int expire = 0;

            if(response.attributes.hasAttr(AttributeMap.AttrType.SESSION_ID)){
                sid = response.getSessionId();

                if(response.attributes.hasAttr(AttributeMap.AttrType.EXPIRE)){
                    expire = response.getExpire();
                }

                // The new session keeps the current AES key so a later handshake can resume it;
                // expire stays 0 when the response has no EXPIRE attribute.
                if(sid != null){
                    this.session = new Session(sid, this.cipher.getAesKey(), expire, this.version);
                }
            }

            if(411 == responseCode){
                listener.reAuth();
            }else{
                listener.onHandshakeDone();
            }

        }else{
            listener.onFailed("handShake failed, return code: " + responseCode);
        }
    }

    public void processIncoming(ByteBuffer buffer, List<byte[]> outs, SessionListener listener){
        // Bytes left over from an earlier partial packet are already in receiveBuffer; if the new
        // bytes exceed its free space, put throws BufferOverflowException.
        this.receiveBuffer.put(buffer);
        ((Buffer) this.receiveBuffer).flip();

        List<Packet> packets = new ArrayList<Packet>();
        // Decodes every complete frame and leaves the position at the first incomplete one.
        PacketCodec.decodePackets(this.cipher, this.receiveBuffer, packets);

        for(Packet packet : packets){
            if(packet instanceof DataPacket){
                DataPacket data = (DataPacket)packet;

                if(data.getPayload() != null && data.getPayload().length > 0){
                    byte[] message = null;

                    try{
                        message = reassemblePayload(data);

                    }catch(PacketException e){
                        listener.onFailed("read data packet error");
                        return ;
                    }

                    //未到齐
                    if(message != null){
                        outs.add(message);
                    }
                }

            }else if(packet instanceof ControlPacket){
                ControlPacket controlRequest = (ControlPacket)packet;
                byte[] extraData = controlRequest.getExtraData();

                // Extra data takes precedence; only a control packet without it is checked for the
                // heartbeat flag.
                if(extraData != null){
                    listener.onControl(extraData);

                }else if(controlRequest.isPing()){
                    listener.onPing();

                }else if(controlRequest.isPong()){
                    listener.onPong();
                }

            }else if(packet instanceof ResponsePacket){
                handleHandshakeResponse((ResponsePacket)packet, listener);

            }else{
                listener.onFailed("read package error");
                return ;
            }
        }

        // compact moves any bytes of a partial packet to the front for the next call.
        this.receiveBuffer.compact();
    }

    public CryptoContext getCipher() {
        return this.cipher;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Session getSession(){
        return this.session;
    }
}
