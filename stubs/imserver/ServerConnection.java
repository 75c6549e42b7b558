// IM server stand-in (not the real server): the server end of one client connection. It answers
// the project's ClientSession handshake (RSA key exchange, signed AES key, session id, sequence)
// and then reads and writes encrypted Data frames through the project's SessionCodec.
package imserver;

import com.alibaba.wukong.auth.AttributeMap;
import com.alibaba.wukong.auth.ByteUtils;
import com.alibaba.wukong.auth.ControlPacket;
import com.alibaba.wukong.auth.CryptoContext;
import com.alibaba.wukong.auth.DataPacket;
import com.alibaba.wukong.auth.HelloPacket;
import com.alibaba.wukong.auth.Packet;
import com.alibaba.wukong.auth.PacketCodec;
import com.alibaba.wukong.auth.ResponsePacket;
import com.alibaba.wukong.auth.SessionCodec;
import com.laiwang.pack.PackCodec;
import com.laiwang.protocol.core.Request;
import com.laiwang.protocol.core.Response;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.crypto.Cipher;

public class ServerConnection extends SessionCodec {

    private final ImServer server;
    private final Consumer<byte[]> client;
    private final Map<String, Consumer<Response>> pushes = new ConcurrentHashMap<String, Consumer<Response>>();
    private boolean handshaken;
    private volatile boolean closed;

    /** The user bound by the auth URI, its token, and the headers it sent there. */
    public volatile long uid;
    volatile String token;
    public volatile Map<String, String> authHeaders;
    /** The last seq of the user's sync queue this client is known to have. */
    public volatile long syncSeq;

    ServerConnection(ImServer server, Consumer<byte[]> client) {
        this.server = server;
        this.client = client;
    }

    /** A frame from the client; runs on the server thread. */
    void receive(byte[] frame) {
        if (closed) {
            return;
        }
        List<Packet> packets = new ArrayList<Packet>();
        PacketCodec.decodePackets(handshaken ? cipher : null, ByteBuffer.wrap(frame), packets);
        for (Packet packet : packets) {
            try {
                if (packet instanceof HelloPacket) {
                    handshake((HelloPacket) packet);
                } else if (packet instanceof DataPacket) {
                    byte[] message = reassemblePayload((DataPacket) packet);
                    if (message != null) {
                        handle((List<?>) PackCodec.unpack(message));
                    }
                } else if (packet instanceof ControlPacket && ((ControlPacket) packet).isPing()) {
                    ControlPacket pong = new ControlPacket(cipher, version);
                    pong.markPong();
                    write(pong);
                }
            } catch (Exception e) {
                close();
                return;
            }
        }
    }

    private void handshake(HelloPacket hello) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        rsa.init(Cipher.DECRYPT_MODE, server.privateKey);
        byte[] aesKey = rsa.doFinal(hello.attributes.getBytesAttr(AttributeMap.AttrType.KEY));
        cipher = new CryptoContext();
        cipher.setAesKey(aesKey);
        version = hello.version;
        byte[] seq = cipher.aesDecrypt(hello.attributes.getBytesAttr(AttributeMap.AttrType.SEQ_CHECKSUM));
        expectedPeerSeq = ByteUtils.readUnsignedShort(seq, 0, 2);

        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(server.privateKey);
        signature.update(aesKey);
        byte[] sid = new byte[8];
        new SecureRandom().nextBytes(sid);

        ResponsePacket response = new ResponsePacket(cipher, version);
        response.attributes.setIntAttr(AttributeMap.AttrType.RESULT, 200);
        response.attributes.setBytesAttr(AttributeMap.AttrType.SIGN, cipher.aesEncrypt(signature.sign()));
        response.attributes.setBytesAttr(AttributeMap.AttrType.SESSION_ID, cipher.aesEncrypt(sid));
        response.attributes.setIntAttr(AttributeMap.AttrType.EXPIRE, 3600);
        sendSeq = ByteUtils.generateRandomShort();
        response.updateSeqCheckSum(sendSeq, 0);
        write(response);
        handshaken = true;
    }

    private void handle(List<?> wire) {
        if (((Number) wire.get(0)).intValue() == 1) {
            Response response = Response.fromWire(wire);
            Consumer<Response> ack = pushes.remove(response.getMid());
            if (ack != null) {
                ack.accept(response);
            }
            return;
        }
        Request request = Request.fromWire(wire);
        Response response;
        try {
            Object result = server.dispatch(this, request);
            response = new Response(200, request.getMid(), result);
        } catch (ServerError e) {
            response = new Response(e.status, request.getMid(), Arrays.asList(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            response = new Response(500, request.getMid(), Arrays.asList("500", String.valueOf(e)));
        }
        send(response.toWire());
        server.afterReply(this, request, response);
    }

    /** Sends a request to the client; its answer goes to ack (may be null). */
    public void push(String uri, Object body, Consumer<Response> ack) {
        Request request = Request.request(uri).body(body).build();
        if (ack != null) {
            pushes.put(request.getMid(), ack);
        }
        send(request.toWire());
    }

    private synchronized void send(List<Object> wire) {
        if (closed) {
            return;
        }
        List<DataPacket> packets = new ArrayList<DataPacket>();
        splitPayload(PackCodec.pack(wire), packets);
        for (DataPacket packet : packets) {
            write(packet);
        }
    }

    private void write(Packet packet) {
        ByteBuffer buf = PacketCodec.encodePacket(packet);
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        client.accept(bytes);
    }

    /** Drops the connection; the client sees it closed. */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            server.closed(this);
            client.accept(null);
        }
    }
}
