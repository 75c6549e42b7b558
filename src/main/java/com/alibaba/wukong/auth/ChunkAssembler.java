/*
 * Accumulates chunk bodies until exactly totalSize bytes have arrived, then returns the whole
 * message. The buffer starts empty and grows on demand, and it never exceeds totalSize because
 * each append is checked first.
 */
package com.alibaba.wukong.auth;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ChunkAssembler {
	private int totalSize;
    private ByteBuffer byteBuffer;
	
	public ChunkAssembler(int totalCount){
        this.totalSize = totalCount;
        this.byteBuffer = ByteBuffer.allocate(0);
	}
	
	public void append(byte[] bytes) throws PacketException{
		if(bytes == null){
			throw new PacketException("chunk body can't be empty");
		}

		// Rejects a body that would carry the total past totalSize, so position never exceeds
		// totalSize.
		if(bytes.length > this.totalSize - this.byteBuffer.position()){
			throw new PacketException("chunk body exceeds total length: " + this.totalSize);
		}

		ensureCapacity(bytes.length);
		this.byteBuffer.put(bytes);
	}

	private void ensureCapacity(int extra){
		if(this.byteBuffer.remaining() >= extra){
			return;
		}

		int required = this.byteBuffer.position() + extra;
		// Doubles the capacity, capped at totalSize; from the initial capacity of 0, doubling
		// gives 0, so required wins. Example: total 1000, append 100 gives max(100,0)=100, and the
		// next 100 gives max(200,200)=200.
		int grown = (int)Math.min((long)this.totalSize, (long)this.byteBuffer.capacity() * 2);
		ByteBuffer larger = ByteBuffer.allocate(Math.max(required, grown));

		((Buffer) this.byteBuffer).flip();
		larger.put(this.byteBuffer);
		this.byteBuffer = larger;
	}
	
	/**
	 * Returns null until position reaches totalSize, then flips the buffer and copies out all of
	 * its bytes.
	 */
	public byte[] takeIfComplete() throws PacketException{
		byte[] bs = null;

		if(this.byteBuffer.position() < this.totalSize){
			// not complete yet
		}else{
			((Buffer) this.byteBuffer).flip();
            bs = ByteUtils.toByteArray(this.byteBuffer);
		}
		
		return bs;
	}

}
