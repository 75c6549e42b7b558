package com.alibaba.wukong.auth;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Binary value writer.
 */
public interface ValueWriter extends Closeable, Flushable {
	
	/**
     * Write a short value for specified byte key.
     * @param key The byte key.
     * @param value The short value.
     * @throws IOException
     */
    void writeKeyShort(byte key, short value) throws IOException;
    
    /**
     * Write a int value for specified byte key.
     * @param key The byte key.
     * @param value The int value.
     * @throws IOException
     */
    void writeKeyInt(byte key, int value) throws IOException;
    
    /**
     * Write a long value for specified byte key.
     * @param key The byte key.
     * @param value The long value.
     * @throws IOException
     */
    void writeKeyLong(byte key, long value) throws IOException;
    
    /**
     * Write a float value for specified byte key.
     * @param key The byte key.
     * @param value The float value.
     * @throws IOException
     */
    void writeKeyFloat(byte key, float value) throws IOException;
    
    /**
     * Write a double value for specified byte key.
     * @param key The byte key.
     * @param value The double value.
     * @throws IOException
     */
    void writeKeyDouble(byte key, double value) throws IOException;
    
    /**
     * Write a byte value for specified byte key.
     * @param key The byte key.
     * @param value The byte value.
     * @throws IOException
     */
    void writeKeyByte(byte key, byte value) throws IOException;
    
    /**
     * Write a byte.
     * @param value The byte.
     * @throws IOException
     */
    void writeByte(byte value) throws IOException;
    
    /**
     * Write a byte array.
     * @param v The byte array.
     * @param off The offset.
     * @param len The length.
     * @throws IOException
     */
    void write(byte[] v, int off, int len) throws IOException;
}
