/*
 * Turns reflected types into raw classes, converts parsed scalar values to target types, and
 * builds per-class property tables from public fields and methods. getRawClass underlies cast, and
 * decapitalize names every property. In computeSetters a setter method replaces a public field
 * with the same property name, while in computeGetters a getter keeps its name and the field is
 * skipped.
 */
package com.alibaba.wukong.auth;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection and value conversions for the JSON binder and serializer.
 */
public class TypeUtils {

    public static String castToString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Resolution is recursive: a parameterized type gives its raw type, a generic array gives the
     * array class of its erased component, and a wildcard or type variable gives its first upper
     * bound. Example: List<String>[] gives List[].class, and T extends Number gives Number.
     */
    public static Class<?> getRawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return getRawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = getRawClass(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array is built only to obtain the array Class for the component.
            return Array.newInstance(component, 0).getClass();
        }
        if (type instanceof WildcardType) {
            // For "? super X" the upper bound is Object, so the result is Object.
            return getRawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return getRawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }

    /** The n-th type argument of a parameterized type, or Object. */
    public static Type getTypeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // An index past the end yields Object rather than throwing. Example: Map<String,
            // Integer> gives Integer for index 1 and Object for index 2.
            if (index < args.length) {
                return args[index];
            }
        }
        return Object.class;
    }

    /** Converts a parsed plain value (String, Number, Boolean or null) to the given type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object cast(Object value, Type type) {
        Class<?> clazz = getRawClass(type);
        // For null, boolean gives false and char gives '\0'. Other primitives recurse with Integer
        // 0 through the numeric path, so long gives 0L, and wrappers and objects give null.
        if (value == null) {
            if (clazz == boolean.class) {
                return Boolean.FALSE;
            }
            if (clazz == char.class) {
                return '\0';
            }
            return clazz.isPrimitive() ? cast(0, clazz) : null;
        }
        // A value already of a non-primitive target is returned as is. Primitive targets always
        // fall through, so an Integer cast to int still goes through BigDecimal.
        if (clazz == Object.class || (!clazz.isPrimitive() && clazz.isInstance(value))) {
            return value;
        }
        if (clazz == String.class) {
            return castToString(value);
        }
        if (clazz == boolean.class || clazz == Boolean.class) {
            // A number is true when its intValue is non-zero, so 0.5 gives false. Text is true
            // only for "true" in any case or "1" after trimming, and anything else gives false
            // without error.
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = value.toString().trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (clazz == char.class || clazz == Character.class) {
            String text = value.toString();
            // An empty string gives null. Otherwise only the first character is kept, so "abc"
            // gives 'a'.
            return text.isEmpty() ? null : text.charAt(0);
        }
        if (clazz.isEnum()) {
            if (value instanceof Number) {
                // A number indexes the constants in declaration order, and an out-of-range index
                // throws ArrayIndexOutOfBoundsException. Text must match a constant name exactly,
                // or Enum.valueOf throws IllegalArgumentException.
                return clazz.getEnumConstants()[((Number) value).intValue()];
            }
            return Enum.valueOf((Class<? extends Enum>) clazz, value.toString());
        }
        if (Date.class.isAssignableFrom(clazz)) {
            if (value instanceof Number) {
                // A number is taken as epoch milliseconds.
                return new Date(((Number) value).longValue());
            }
            try {
                // A new formatter is built on each call, and a parse failure is rethrown wrapped
                // in AuthException.
                return new SimpleDateFormat(JsonCodec.defaultDateFormat).parse(value.toString());
            } catch (Exception e) {
                throw new AuthException("can not cast to Date, value : " + value, e);
            }
        }
        if (value instanceof Boolean) {
            // Booleans become 1 or 0 before numeric conversion, so true cast to int gives 1.
            value = ((Boolean) value) ? 1 : 0;
        }
        if (Number.class.isAssignableFrom(clazz) || clazz.isPrimitive()) {
            String text = value.toString().trim();
            // Blank text gives zero for primitives and null for wrappers, so "  " cast to Integer
            // gives null.
            if (!(value instanceof Number) && text.isEmpty()) {
                return clazz.isPrimitive() ? cast(0, clazz) : null;
            }
            BigDecimal number;
            try {
                // Every numeric target is produced from a BigDecimal, so narrowing follows
                // BigDecimal rules: "3.9" to int gives 3, and "300" to byte gives 44.
                number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text);
            } catch (NumberFormatException e) {
                throw new AuthException("can not cast to " + type + ", value : " + value, e);
            }
            if (clazz == int.class || clazz == Integer.class) {
                return number.intValue();
            }
            if (clazz == long.class || clazz == Long.class) {
                return number.longValue();
            }
            if (clazz == double.class || clazz == Double.class) {
                return number.doubleValue();
            }
            if (clazz == float.class || clazz == Float.class) {
                return number.floatValue();
            }
            if (clazz == short.class || clazz == Short.class) {
                return number.shortValue();
            }
            if (clazz == byte.class || clazz == Byte.class) {
                return number.byteValue();
            }
            if (clazz == BigInteger.class) {
                return number.toBigInteger();
            }
            // Number.class receives the BigDecimal itself. This is reached only for non-Number
            // values, since a Number is already returned as an instance.
            if (clazz == BigDecimal.class || clazz == Number.class) {
                return number;
            }
        }
        // This is reached for any other target, such as a bean class given a String, or a Number
        // subclass not listed above.
        throw new AuthException("can not cast to " + type + ", value : " + value);
    }

    /** Public setters and public non-static, non-final fields, by property name. */
    public static Map<String, FieldDeserializer> computeSetters(Class<?> clazz) {
        Map<String, FieldDeserializer> setters = new HashMap<String, FieldDeserializer>();
        // getFields includes inherited public fields. Fields are entered first, so a setter for
        // the same property name later replaces the field entry.
        for (final Field field : clazz.getFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                setters.put(field.getName(), new FieldDeserializer(field.getGenericType()) {
                    @Override
                    public void setValue(Object target, Object value) {
                        try {
                            field.set(target, value);
                        } catch (Exception e) {
                            throw new AuthException("set property error, " + field.getName(), e);
                        }
                    }
                });
            }
        }
        for (final Method method : clazz.getMethods()) {
            String name = method.getName();
            // Any public non-static one-argument method named setX qualifies, whatever it returns.
            // Example: setUserName gives userName, and setURL gives URL. Overloads share one key,
            // and the last returned by getMethods wins.
            if (name.length() > 3 && name.startsWith("set") && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                setters.put(decapitalize(name.substring(3)), new FieldDeserializer(method.getGenericParameterTypes()[0]) {
                    @Override
                    public void setValue(Object target, Object value) {
                        try {
                            method.invoke(target, value);
                        } catch (Exception e) {
                            throw new AuthException("set property error, " + method.getName(), e);
                        }
                    }
                });
            }
        }
        return setters;
    }

    /**
     * Public getters (getX, isX) and public non-static fields. aliasMap, when given, renames
     * properties (property name to written name).
     */
    public static List<FieldGetter> computeGetters(Class<?> clazz, Map<String, String> aliasMap) {
        Map<String, FieldGetter> getters = new HashMap<String, FieldGetter>();
        for (final Method method : clazz.getMethods()) {
            String name = method.getName();
            // Static, parameterized, void and Object-declared methods are skipped, which excludes
            // getClass.
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class) {
                continue;
            }
            String property;
            // getX qualifies for any return type, but isX only for boolean or Boolean, so an
            // isOpen returning int is skipped. getFoo and isFoo share the key "foo", and the later
            // one replaces the earlier.
            if (name.length() > 3 && name.startsWith("get")) {
                property = decapitalize(name.substring(3));
            } else if (name.length() > 2 && name.startsWith("is")
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                property = decapitalize(name.substring(2));
            } else {
                continue;
            }
            // The transient flag comes from a declared field with the same property name anywhere
            // up the hierarchy, matched by name only.
            getters.put(property, new FieldGetter(alias(aliasMap, property), isTransient(clazz, property)) {
                @Override
                public Object get(Object bean) throws Exception {
                    return method.invoke(bean);
                }
            });
        }
        for (final Field field : clazz.getFields()) {
            // A field is added only when no getter already claims its name. The returned list
            // follows HashMap order, which is unspecified.
            if (!Modifier.isStatic(field.getModifiers()) && !getters.containsKey(field.getName())) {
                getters.put(field.getName(), new FieldGetter(alias(aliasMap, field.getName()),
                        Modifier.isTransient(field.getModifiers())) {
                    @Override
                    public Object get(Object bean) throws Exception {
                        return field.get(bean);
                    }
                });
            }
        }
        return new ArrayList<FieldGetter>(getters.values());
    }

    private static String alias(Map<String, String> aliasMap, String property) {
        // An absent or null mapping keeps the property name.
        String alias = aliasMap == null ? null : aliasMap.get(property);
        return alias == null ? property : alias;
    }

    private static boolean isTransient(Class<?> clazz, String property) {
        // The walk stops before Object, and the first declared field with the name decides, even a
        // private one.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return Modifier.isTransient(c.getDeclaredField(property).getModifiers());
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        return false;
    }

    private static String decapitalize(String name) {
        // If the first two characters are uppercase the name is kept, so "URL" stays "URL", "Name"
        // gives "name", and "X" gives "x". The length checks in both callers guarantee a non-empty
        // suffix.
        if (name.length() > 1 && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
