// Stand-in for the IDL library's value casts (com.laiwang.pack): not the real library.
package com.laiwang.pack.common;

import com.alibaba.wukong.auth.ClassMetaCache;
import com.alibaba.wukong.auth.FieldInfo;
import com.alibaba.wukong.auth.MarshalException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Casts a generically unpacked value (maps, lists, plain values) to a declared type. The "p" cast
 * binds maps keyed by field id to models through their @FieldId fields.
 */
public class CastFactory {

    public interface Cast {
        Object cast(Object raw, Type type);
    }

    private static final Cast PACK = new Cast() {
        @Override
        public Object cast(Object raw, Type type) {
            return castValue(raw, type);
        }
    };

    public static Cast getCast(String name) {
        if (!"p".equals(name)) {
            throw new IllegalArgumentException("no cast " + name);
        }
        return PACK;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object castValue(Object raw, Type type) {
        Class<?> clazz = rawClass(type);
        if (raw == null || clazz == Void.class || clazz == void.class) {
            if (clazz == boolean.class) {
                return false;
            }
            return clazz.isPrimitive() && clazz != void.class ? castValue(0, clazz) : null;
        }
        if (clazz == Object.class) {
            return raw;
        }
        if (raw instanceof Number && (clazz.isPrimitive() || Number.class.isAssignableFrom(clazz))) {
            Number n = (Number) raw;
            if (clazz == int.class || clazz == Integer.class) return n.intValue();
            if (clazz == long.class || clazz == Long.class) return n.longValue();
            if (clazz == short.class || clazz == Short.class) return n.shortValue();
            if (clazz == byte.class || clazz == Byte.class) return n.byteValue();
            if (clazz == float.class || clazz == Float.class) return n.floatValue();
            if (clazz == double.class || clazz == Double.class) return n.doubleValue();
        }
        if ((clazz == boolean.class || clazz == Boolean.class) && raw instanceof Boolean) {
            return raw;
        }
        if (clazz == String.class) {
            return raw.toString();
        }
        if (Date.class.isAssignableFrom(clazz) && raw instanceof Number) {
            return new Date(((Number) raw).longValue());
        }
        if (clazz.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) clazz, raw.toString());
        }
        if (clazz.isInstance(raw) && !(raw instanceof Collection) && !(raw instanceof Map)) {
            return raw;
        }
        if (raw instanceof List) {
            List<?> list = (List<?>) raw;
            if (clazz.isArray()) {
                Type component = type instanceof GenericArrayType
                        ? ((GenericArrayType) type).getGenericComponentType() : clazz.getComponentType();
                Object array = Array.newInstance(clazz.getComponentType(), list.size());
                for (int i = 0; i < list.size(); i++) {
                    Array.set(array, i, castValue(list.get(i), component));
                }
                return array;
            }
            Collection<Object> out = Set.class.isAssignableFrom(clazz)
                    ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            for (Object item : list) {
                out.add(castValue(item, typeArgument(type, 0)));
            }
            return out;
        }
        if (raw instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) raw;
            if (Map.class.isAssignableFrom(clazz)) {
                Map<Object, Object> out = new LinkedHashMap<Object, Object>();
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    out.put(castValue(e.getKey(), typeArgument(type, 0)), castValue(e.getValue(), typeArgument(type, 1)));
                }
                return out;
            }
            List<FieldInfo> fields = ClassMetaCache.getMeta(clazz).fields;
            if (!fields.isEmpty()) {
                try {
                    Constructor<?> constructor = clazz.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    Object model = constructor.newInstance();
                    for (FieldInfo field : fields) {
                        if (map.containsKey(field.fieldId)) {
                            field.field.set(model, castValue(map.get(field.fieldId), field.genericType));
                        }
                    }
                    return model;
                } catch (ReflectiveOperationException e) {
                    throw new MarshalException(e);
                }
            }
        }
        throw new MarshalException("can not cast " + raw.getClass().getName() + " to " + type);
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        return Object.class;
    }
}
