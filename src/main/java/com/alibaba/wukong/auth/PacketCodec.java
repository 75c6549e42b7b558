/*
 * Frames each packet as a 4-byte header carrying version, type, body length and attribute count,
 * followed by the body. encodePacket returns a buffer flipped and ready to write. decodePackets
 * consumes as many whole frames as the buffer holds and stops at the header of any partial frame.
 */
package com.alibaba.wukong.auth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class PacketCodec {
    public static ByteBuffer encodePacket(Packet in){
        final byte[] packs = in.toBytes();
        // 4 extra bytes for the frame header.
        final ByteBuffer out = ByteBuffer.allocate(packs.length + 4);
        PacketHeader h = new PacketHeader(in.version, in.type(),
                packs.length, in.attributes.getAttrCount());

        out.put(h.toBytes());
        out.put(packs);
        ((Buffer) out).flip();

        return out;
    }

    public static void decodePackets(CryptoContext cipher, ByteBuffer in, List<Packet> out){
        final int hLength = 4;

        while(in.remaining() >= hLength){
            final byte[] hValue = new byte[hLength];
            // Peeks through a read-only view, so in's position does not move if the frame turns
            // out incomplete.
            in.asReadOnlyBuffer().get(hValue);

            final PacketHeader h = PacketHeader.parse(hValue);

            // For an incomplete frame the position stays at its header, so the caller's compact
            // keeps the frame for the next read.
            if(in.remaining() < h.length + hLength){
                break;
            }

            ((Buffer) in).position(in.position() + hLength);
            final Packet packet = PacketFactory.createPacket(h.type, h.version, cipher);

            ByteBuffer duplicate = in.asReadOnlyBuffer();
            ((Buffer) duplicate).limit(in.position() + h.length);

            final byte[] p = new byte[h.length];
            duplicate.get(p);

            // A frame that declares attributes is decoded with that count; otherwise load treats
            // the body as having no attributes.
            if(h.attributesCount > 0){
                packet.decode(p, h.attributesCount);
            }else{
                packet.load(p);
            }

            ((Buffer) in).position(in.position() + h.length);
            out.add(packet);
        }
    }
}
