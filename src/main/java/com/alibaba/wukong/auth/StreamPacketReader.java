/*
 * Reads byte runs and big-endian primitives from an InputStream while counting consumed bytes
 * against a cap given at construction; hasMore stays true until the count reaches the cap. read
 * and readByte count their bytes at once. The fixed-size getters fill an 8-byte scratch array and
 * are counted only when advance() is called, so each getter must be followed by advance before the
 * next value is read.
 */
package com.alibaba.wukong.auth;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class StreamPacketReader implements PacketReader {

	private int bytesRead = 0;
	private int maxBytes = 0;
    private final InputStream in;
    private byte[] scratch;
    private ByteBuffer scratchBuffer;
    private int scratchFilled;
    
    /**
    * Creates a packet reader around the {@link InputStream}.
    *
    * @param in the input stream to read data from.
    */
    public StreamPacketReader(InputStream in, int maxInBytes) {
        this.in = in;
        this.scratch = new byte[8];
        this.scratchBuffer = ByteBuffer.wrap(scratch);
        this.scratchFilled = 0;
        this.maxBytes = maxInBytes;
    }
    
    @Override
    public boolean hasMore(){
        // bytesRead is never reset, so once the cap is reached this stays false.
        return this.bytesRead < this.maxBytes;
    }
    
    /**
     * Loops until exactly len bytes are read; an end of stream, or a read returning 0, throws
     * EOFException. Returns len.
     */
    @Override
    public int read(byte[] b, int off, int len)
            throws IOException {
        int remain = len;
        while(remain > 0) {
            int n = in.read(b, off, remain);
            if(n <= 0) {
                throw new EOFException();
            }
            addConsumed(n);
            remain -= n;
            off += n;
        }
        return len;
    }

    @Override
    public byte readByte() 
            throws IOException {
        int n = in.read();
        if(n < 0) {
            throw new EOFException();
        }
        incrementConsumed();
        return (byte)n;
    }

    @Override
    public void advance() {
        // Adds the scratch bytes to the count and empties the scratch, so the next getter reads
        // fresh bytes.
        addConsumed(scratchFilled);
        scratchFilled = 0;
    }

    /**
     * Bytes already in scratch are kept; for example, getShort followed by getInt with no advance
     * reads only 2 more bytes, and the int includes the short's 2 bytes.
     */
    private void fillScratch(int len)
            throws IOException {
        while(scratchFilled < len) {
            int n = in.read(scratch, scratchFilled, len - scratchFilled);
            if(n < 0) {
                throw new EOFException();
            }
            scratchFilled += n;
        }
    }

    @Override
    public short getShort()
            throws IOException {
        fillScratch(2);
        // An absolute get at index 0 leaves scratchBuffer's position unchanged, so the wrapper can
        // be reused without resetting.
        return scratchBuffer.getShort(0);
    }

    @Override
    public int getInt()
            throws IOException {
        fillScratch(4);
        return scratchBuffer.getInt(0);
    }

    @Override
    public long getLong()
            throws IOException {
        fillScratch(8);
        return scratchBuffer.getLong(0);
    }

    @Override
    public float getFloat()
            throws IOException {
        fillScratch(4);
        return scratchBuffer.getFloat(0);
    }

    @Override
    public double getDouble()
            throws IOException {
        fillScratch(8);
        return scratchBuffer.getDouble(0);
    }
    
    protected final void addConsumed(int size) {
        bytesRead += size;
    }
    
    protected final void incrementConsumed() {
        ++bytesRead;
    }
    
    @Override
    public void close()
            throws IOException {
        in.close();
    }
}
