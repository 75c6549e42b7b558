/*
 * Holds the shared state for turning outgoing payloads into DataPackets and incoming DataPackets
 * back into messages. For version above 0 it keeps a 16-bit sequence in each direction, checks
 * payload checksums and splits large payloads into chunks tagged with a CHUNK attribute. For
 * version 0 or below, payloads pass through unchanged. sendSeq rises with each outgoing data
 * packet, expectedPeerSeq with each accepted incoming one, and partial chunk series wait in
 * pendingChunks, keyed by chunk id.
 */
package com.alibaba.wukong.auth;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SessionCodec {
    protected int sendSeq;
    protected int expectedPeerSeq;
    protected CryptoContext cipher = null;
    public int version = 1;

    /**
     * 4073 bytes of payload per packet.
     */
    protected final int maxPayloadSize = 4096 - 23;
    protected AtomicInteger chunkCounter = new AtomicInteger(0);
    protected Map<Integer, ChunkAssembler> pendingChunks = new HashMap<Integer, ChunkAssembler>();
    /**
     * 8192-byte buffer in which ClientSession keeps received bytes between calls.
     */
    protected final ByteBuffer receiveBuffer = ByteBuffer.allocate(8 * 1024);

    public SessionCodec(){
    }

    /**
     * Example: version 1 with a 10000-byte payload gives pieces of 4065, 4065 and 1870 bytes,
     * which share one chunk id and total 10000 and carry consecutive sequences; version 0 with
     * 5000 bytes gives 4073 and 927 with no chunk attribute.
     */
    public void splitPayload(byte[] payload, List<DataPacket> outs){
        int pos = this.maxPayloadSize;

        if(payload.length > this.maxPayloadSize){
            int cid = 0;
            //version > 0 支持chunck
            if(this.version > 0){
                // reserved for chunk
                //chunk模式，单块去掉ChunkID 2字节，TotalLength 4字节，总长度去掉8字节；
                pos = this.maxPayloadSize - 8;
                // Only the low 8 bits are kept, so chunk ids wrap after 256 messages.
                cid = this.chunkCounter.incrementAndGet() & 0xff;
            }

            int i = 0, offset = 0;

            while(offset < payload.length){
                int startPos = i * pos, len = pos;

                // The last piece takes only the bytes that remain.
                if((i + 1) * pos > payload.length){
                    len = payload.length - i * pos;
                }

                final byte[] buffer = new byte[len];
                System.arraycopy(payload, startPos,
                        buffer, 0, len);

                final DataPacket data = PacketFactory.createDataPacket(this.cipher, this.version, buffer);

                if(this.version > 0){
                    AttributeMap.ChunkAttr chunkAtt = new AttributeMap.ChunkAttr();
                    chunkAtt.chunkId = cid;
                    chunkAtt.totalLength = payload.length;

                    // chunk
                    data.attributes.setBytesAttr(AttributeMap.AttrType.CHUNK, chunkAtt.toBytes());
                    // seq
                    this.sendSeq = (this.sendSeq + 1) & 0xffff;
                    data.setSequence(this.sendSeq);
                }

                outs.add(data);
                offset += pos;
                ++i;
            }

        }else{
            final DataPacket data = PacketFactory.createDataPacket(this.cipher, this.version, payload);

            if(this.version > 0){
                // seq
                this.sendSeq = (this.sendSeq + 1) & 0xffff;
                data.setSequence(this.sendSeq);
            }

            outs.add(data);
        }
    }

    /**
     * Returns null for an empty packet or an incomplete chunk series, and throws PacketException
     * on a sequence or checksum mismatch.
     */
    public byte[] reassemblePayload(DataPacket data) throws PacketException{
        if(data.getLength() == 0){
           return null;
        }

        if(this.version > 0){
            final int checkSum = ByteUtils.checksum(data.payload);
            // Example: with expectedPeerSeq 7, only sequence 8 passes, and expected then becomes
            // 8; sequence 0 maps to 0xffff.
            final int pSeq = (data.getSequence() - 1) & 0xffff;

            if(expectedPeerSeq != pSeq){//seq check
                throw new PacketException("replay attack! seq: " + expectedPeerSeq
                        + ", peer seq: " + pSeq);
            }

            if(checkSum != data.getCheckSum()){//checkSum check
                throw new PacketException("checksum fail! checksum: "
                        + checkSum + ", peer checksum: " + data.getCheckSum());
            }

            //seq auto increase
            this.expectedPeerSeq = (expectedPeerSeq + 1 ) & 0xffff;

            byte[] chunkBytes = data.attributes.getBytesAttr(AttributeMap.AttrType.CHUNK);

            if(chunkBytes != null){
                AttributeMap.ChunkAttr chunkAtt
                = new AttributeMap.ChunkAttr();
                chunkAtt.load(chunkBytes);

                ChunkAssembler chunk = pendingChunks.get(chunkAtt.chunkId);

                if(chunk == null){
                    // The assembler is sized from the total length carried by the first chunk seen
                    // for this id.
                    chunk = new ChunkAssembler((int)chunkAtt.totalLength);
                    pendingChunks.put(chunkAtt.chunkId, chunk);
                }

                chunk.append(data.payload);
                byte[] allBody = chunk.takeIfComplete();

                if(allBody != null){
                    // Removing the entry frees the id for a later message that reuses it after
                    // wraparound.
                    pendingChunks.remove(chunkAtt.chunkId);//remove chunk assembler
                    return allBody;
                }else{
                    return null;
                }

            // no chunk
            }else{
                return data.getPayload();
            }

        // no sequence or chunks for version <= 0
        }else{
            return data.getPayload();
        }
    }
}
