/*
 * Builds packets by kind. createPacket maps type codes 0 to 3 to response, hello, control and data
 * packets, the inverse of Packet.type, and throws on any other code.
 */
package com.alibaba.wukong.auth;

public class PacketFactory {
    public static HelloPacket createHelloPacket(CryptoContext cipher, int version) {
        return new HelloPacket(cipher, version);
    }

    public static DataPacket createDataPacket(CryptoContext cipher, int version, byte[] body) {
        // A data packet needs a body, so a null body fails here instead of later when the packet
        // is written.
        if (body == null) {
            throw new NullPointerException("body");
        }

        DataPacket dataPacket = new DataPacket(cipher, version);
        dataPacket.payload = body;
        return dataPacket;
    }

    public static Packet createPacket(int type, int version, CryptoContext cipher) {
        Packet packet;
        switch (type) {
            case 0: packet = new ResponsePacket(cipher, version); break;
            case 1: packet = new HelloPacket(cipher, version); break;
            case 2: packet = new ControlPacket(cipher, version); break;
            case 3: packet = new DataPacket(cipher, version); break;
            default: throw new RuntimeException("unknown type: " + type);
        }

        return packet;
    }
}
