// Stand-in for the IDL library's binary pack codec (com.laiwang.pack): not the real library.
// It is built on the project's own pack parts: AbstractPacker/ValueWriter/ByteWriter write,
// StreamPacketReader reads, ClassMetaCache finds a model's @FieldId fields.
package com.laiwang.pack;

import com.alibaba.wukong.auth.AbstractPacker;
import com.alibaba.wukong.auth.ByteWriter;
import com.alibaba.wukong.auth.ClassMetaCache;
import com.alibaba.wukong.auth.FieldInfo;
import com.alibaba.wukong.auth.MarshalException;
import com.alibaba.wukong.auth.Packer;
import com.alibaba.wukong.auth.PacketReader;
import com.alibaba.wukong.auth.StreamPacketReader;
import com.alibaba.wukong.auth.ValueWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Packs values to bytes and back. Each value starts with a tag byte; arrays and maps are closed
 * by an END tag. A model (a class with @FieldId fields) is packed as a map of field id to value;
 * it unpacks as a Map with Integer keys, which {@code CastFactory.getCast("p")} turns back into
 * the model.
 */
public final class PackCodec {

    static final byte NIL = 0, FALSE = 1, TRUE = 2, BYTE = 3, SHORT = 4, INT = 5, LONG = 6, FLOAT = 7,
            DOUBLE = 8, DATE = 9, RAW = 10, STRING = 11, ARRAY = 12, MAP = 13, END = 14;

    private static final Object END_MARK = new Object();

    private PackCodec() {
    }

    public static byte[] pack(Object value) {
        Writer writer = new Writer();
        try {
            writer.packValue(value);
        } catch (IOException e) {
            throw new MarshalException(e);
        }
        return writer.out.buf.toByteArray();
    }

    public static Object unpack(byte[] data) {
        PacketReader reader = new StreamPacketReader(new ByteArrayInputStream(data), data.length);
        try {
            Object value = read(reader);
            if (value == END_MARK) {
                throw new MarshalException("unexpected end tag");
            }
            return value;
        } catch (IOException e) {
            throw new MarshalException(e);
        }
    }

    private static Object read(PacketReader in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case NIL: return null;
            case FALSE: return Boolean.FALSE;
            case TRUE: return Boolean.TRUE;
            case BYTE: return in.readByte();
            case SHORT: { short v = in.getShort(); in.advance(); return v; }
            case INT: { int v = in.getInt(); in.advance(); return v; }
            case LONG: { long v = in.getLong(); in.advance(); return v; }
            case FLOAT: { float v = in.getFloat(); in.advance(); return v; }
            case DOUBLE: { double v = in.getDouble(); in.advance(); return v; }
            case DATE: { long v = in.getLong(); in.advance(); return new Date(v); }
            case RAW:
            case STRING: {
                int len = in.getInt();
                in.advance();
                byte[] b = new byte[len];
                in.read(b, 0, len);
                return tag == RAW ? b : new String(b, StandardCharsets.UTF_8);
            }
            case ARRAY: {
                List<Object> list = new ArrayList<Object>();
                for (Object item = read(in); item != END_MARK; item = read(in)) {
                    list.add(item);
                }
                return list;
            }
            case MAP: {
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (Object key = read(in); key != END_MARK; key = read(in)) {
                    map.put(key, read(in));
                }
                return map;
            }
            case END: return END_MARK;
            default: throw new MarshalException("unknown tag " + tag);
        }
    }

    /** A ValueWriter over the project's ByteWriter: a key byte, then the value big-endian. */
    static final class Output implements ValueWriter {
        final ByteWriter buf = new ByteWriter();

        @Override
        public void writeKeyShort(byte key, short value) {
            buf.writeByte(key).writeShort(value);
        }

        @Override
        public void writeKeyInt(byte key, int value) {
            buf.writeByte(key).writeInt(value);
        }

        @Override
        public void writeKeyLong(byte key, long value) {
            buf.writeByte(key).writeInt((int) (value >> 32)).writeInt((int) value);
        }

        @Override
        public void writeKeyFloat(byte key, float value) {
            writeKeyInt(key, Float.floatToIntBits(value));
        }

        @Override
        public void writeKeyDouble(byte key, double value) {
            writeKeyLong(key, Double.doubleToLongBits(value));
        }

        @Override
        public void writeKeyByte(byte key, byte value) {
            buf.writeByte(key).writeByte(value);
        }

        @Override
        public void writeByte(byte value) {
            buf.writeByte(value);
        }

        @Override
        public void write(byte[] v, int off, int len) {
            buf.writeBytes(v, off, len);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** The concrete packer: each write goes to the Output under its tag. */
    static final class Writer extends AbstractPacker {
        final Output out = new Output();

        void packValue(Object v) throws IOException {
            if (v == null) {
                writeNil();
            } else if (v instanceof Boolean) {
                packBoolean((Boolean) v);
            } else if (v instanceof Byte) {
                packByte((Byte) v);
            } else if (v instanceof Short) {
                packNullableShort((Short) v);
            } else if (v instanceof Integer) {
                packNullableInt((Integer) v);
            } else if (v instanceof Long) {
                packNullableLong((Long) v);
            } else if (v instanceof Float) {
                packNullableFloat((Float) v);
            } else if (v instanceof Double) {
                packNullableDouble((Double) v);
            } else if (v instanceof String) {
                packString((String) v);
            } else if (v instanceof byte[]) {
                packBytes((byte[]) v);
            } else if (v instanceof Date) {
                packDate((Date) v);
            } else if (v instanceof Enum) {
                packString(((Enum<?>) v).name());
            } else if (v instanceof Collection || v.getClass().isArray()) {
                beginArray();
                if (v instanceof Collection) {
                    for (Object item : (Collection<?>) v) {
                        packValue(item);
                    }
                } else {
                    for (int i = 0; i < Array.getLength(v); i++) {
                        packValue(Array.get(v, i));
                    }
                }
                writeArray(false);
            } else if (v instanceof Map) {
                beginMap();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    packValue(e.getKey());
                    packValue(e.getValue());
                }
                writeMap(false);
            } else {
                List<FieldInfo> fields = ClassMetaCache.getMeta(v.getClass()).fields;
                if (fields.isEmpty()) {
                    throw new MarshalException("can not pack " + v.getClass().getName());
                }
                beginMap();
                for (FieldInfo field : fields) {
                    Object value;
                    try {
                        value = field.field.get(v);
                    } catch (IllegalAccessException e) {
                        throw new MarshalException(e);
                    }
                    if (value != null) {
                        packInt(field.fieldId);
                        packValue(value);
                    }
                }
                writeMap(false);
            }
        }

        @Override
        public Packer writeNil() {
            out.writeByte(NIL);
            return this;
        }

        @Override
        public Packer writeArray(boolean begin) {
            out.writeByte(begin ? ARRAY : END);
            return this;
        }

        @Override
        public Packer writeMap(boolean begin) {
            out.writeByte(begin ? MAP : END);
            return this;
        }

        @Override
        protected void writeShort(short val) {
            out.writeKeyShort(SHORT, val);
        }

        @Override
        protected void writeInt(int val) {
            out.writeKeyInt(INT, val);
        }

        @Override
        protected void writeLong(long val) {
            out.writeKeyLong(LONG, val);
        }

        @Override
        protected void writeFloat(float val) {
            out.writeKeyFloat(FLOAT, val);
        }

        @Override
        protected void writeDouble(double val) {
            out.writeKeyDouble(DOUBLE, val);
        }

        @Override
        protected void writeBoolean(boolean val) {
            out.writeByte(val ? TRUE : FALSE);
        }

        @Override
        protected void writeByte(byte val) {
            out.writeKeyByte(BYTE, val);
        }

        @Override
        protected void writeDate(Date val) {
            out.writeKeyLong(DATE, val.getTime());
        }

        @Override
        protected void writeByteArray(byte[] b, int off, int len) {
            out.writeKeyInt(RAW, len);
            out.write(b, off, len);
        }

        @Override
        protected void writeString(String str) {
            byte[] b = str.getBytes(StandardCharsets.UTF_8);
            out.writeKeyInt(STRING, b.length);
            out.write(b, 0, b.length);
        }
    }
}
