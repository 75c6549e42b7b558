package com.alibaba.wukong.auth;

import java.io.IOException;
import java.util.Date;

/**
 * Abstract packer.
 */
public abstract class AbstractPacker implements Packer {
    /**
     * Pack a value for short type.
     * @param val The short value.
     * @return Original packer for fluent call.
     */
    public Packer packShort(short val) throws IOException {
        // Primitive variants always write a value and never nil. Every pack method returns this,
        // so calls can be chained.
        writeShort(val);
        return this;
    }
    
    /**
     * Pack a value for int type.
     * @param val The int value.
     * @return Original packer for fluent call.
     */
    public Packer packInt(int val) throws IOException {
        writeInt(val);
        return this;
    }
    
    /**
     * Pack a value for long type.
     * @param val The long value.
     * @return Original packer for fluent call.
     */
    public Packer packLong(long val) throws IOException {
        writeLong(val);
        return this;
    }
    
    /**
     * Pack a value for {@link java.lang.Boolean} type.
     * @param val The {@link java.lang.Boolean} value.
     * @return Original packer for fluent call.
     */
    public Packer packBoolean(Boolean val) throws IOException {
        // A null Boolean is written as nil, so the reader can tell it apart from false.
        if (val == null) {
            writeNil();
        } else {
            writeBoolean(val.booleanValue());
        }
        return this;
    }
    
    /**
     * Pack a value for {@link java.lang.Byte} type.
     * @param val The {@link java.lang.Byte} value.
     * @return Original packer for fluent call.
     */
    public Packer packByte(Byte val) throws IOException {
        // All boxed variants below follow the same rule: null becomes nil, otherwise the unboxed
        // value is written.
        if (val == null) {
            writeNil();
        } else {
            writeByte(val.byteValue());
        }
        return this;
    }
    
    /**
     * Pack a value for {@link java.lang.Short} type.
     * @param val The {@link java.lang.Short} value.
     * @return Original packer for fluent call.
     */
    public Packer packNullableShort(Short val) throws IOException {
        if (val == null) {
            writeNil();
        } else {
            writeShort(val.shortValue());
        }
        return this;
    }
    
    /**
     * Pack a value for  {@link java.lang.Integer} type.
     * @param val The {@link java.lang.Integer} value.
     * @return Original packer for fluent call.
     */
    public Packer packNullableInt(Integer val) throws IOException {
        if (val == null) {
            writeNil();
        } else {
            writeInt(val.intValue());
        }
        return this;
    }
    
    /**
     * Pack a value for {@link java.lang.Long} type.
     * @param val The {@link java.lang.Long} value.
     * @return Original packer for fluent call.
     */
    public Packer packNullableLong(Long val) throws IOException {
        if (val == null) {
            writeNil();
        } else {
            writeLong(val.longValue());
        }
        return this;
    }
    
    /**
     * Pack a value for {@link java.lang.Float} type.
     * @param val The {@link java.lang.Float} value.
     * @return Original packer for fluent call.
     */
    public Packer packNullableFloat(Float val) throws IOException {
        if (val == null) {
            writeNil();
        } else {
            writeFloat(val.floatValue());
        }
        return this;
    }
    
    /**
     * Pack a value for {@link java.lang.Double} type.
     * @param val The {@link java.lang.Double} value.
     * @return Original packer for fluent call.
     */
    public Packer packNullableDouble(Double val) throws IOException {
        if (val == null) {
            writeNil();
        } else {
            writeDouble(val.doubleValue());
        }
        return this;
    }
    
    /**
     * Pack a value for byte array type.
     * @param val The byte array value.
     * @return Original packer for fluent call.
     */
    public Packer packBytes(byte[] val) throws IOException {
        // An empty array is not nil. It goes through writeByteArray with length 0.
        if (val == null) {
            writeNil();
        } else {
            writeByteArray(val);
        }
        return this;
    }
    
    /**
     * Pack a value for {@link java.lang.String} type.
     * @param val The {@link java.lang.String} value.
     * @return Original packer for fluent call.
     */
    public Packer packString(String val) throws IOException {
        // A null string becomes nil, while an empty string is still written as a string.
        if (val == null) {
            writeNil();
        } else {
            writeString(val);
        }
        return this;
    }
    
    /**
     * Pack a value for {@link java.util.Date} type.
     * @param val The {@link java.util.Date} value.
     * @return Original packer for fluent call.
     */
    public Packer packDate(Date val) throws IOException {
        // writeDate records local time, so the same instant can be written differently in
        // different zones.
        if (val == null) {
            writeNil();
        } else {
            writeDate(val);
        }
        return this;
    }
    
    
    /**
     * Begin an array.
     * @return Original packer for fluent call.
     */
    public Packer beginArray() throws IOException {
        // true opens the container. Writing its elements and closing it are left to the caller.
        writeArray(true);
        return this;
    }
    
    /**
     * Begin a map.
     * @return Original packer for fluent call.
     */
    public Packer beginMap() throws IOException {
        writeMap(true);
        return this;
    }
    
    /**
     * Write a byte array.
     * @param b The byte array.
     * @throws IOException
     */
    protected void writeByteArray(byte[] b) throws IOException {
        // b must be non-null. The whole array is written, so a 5-byte array gives off 0 and len 5.
        writeByteArray(b, 0, b.length);
    }
    
    /**
     * Write a short.
     * @param val The short.
     * @throws IOException
     */
    protected abstract void writeShort(short val) throws IOException;
    
    /**
     * Write a int.
     * @param val The int.
     * @throws IOException
     */
    protected abstract void writeInt(int val) throws IOException;
    
    /**
     * Write a long.
     * @param val The long.
     * @throws IOException
     */
    protected abstract void writeLong(long val) throws IOException;
    
    /**
     * Write a float.
     * @param val The float.
     * @throws IOException
     */
    protected abstract void writeFloat(float val) throws IOException;
    
    /**
     * Write a double.
     * @param val The double.
     * @throws IOException
     */
    protected abstract void writeDouble(double val) throws IOException;
    
    /**
     * Write a boolean.
     * @param val The boolean.
     * @throws IOException
     */
    protected abstract void writeBoolean(boolean val) throws IOException;
    
    /**
     * Write a byte.
     * @param val The byte.
     * @throws IOException
     */
    protected abstract void writeByte(byte val) throws IOException;
    
    /**
     * Write local time.
     * @param val The time.
     * @throws IOException
     */
    protected abstract void writeDate(Date val) throws IOException;

    /**
     * Write a byte array.
     * @param b The byte array.
     * @param off The offset.
     * @param len The length.
     * @throws IOException
     */
    protected abstract void writeByteArray(byte[] b, int off, int len)
            throws IOException;
    
    /**
     * Write a string.
     * @param str The string.
     * @throws IOException
     */
    protected abstract void writeString(String str) throws IOException;

}
