/*
 * Walks an object graph depth-first and appends its JSON text to a JsonStringWriter. write picks
 * the form by runtime type and recurses through writeArray, writeBean and writeMember for nested
 * values. The feature mask is copied from the writer once, at construction, and config can then
 * change it for this serializer alone. The bits read are SortField, SkipTransientField,
 * QuoteFieldNames and WriteEnumUsingToString.
 */
package com.alibaba.wukong.auth;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes an object as JSON text: maps, collections and arrays, beans by their getters and public
 * fields, enums, strings (escaped), numbers, booleans and null.
 */
public class JsonSerializer {

    private final JsonStringWriter out;
    /**
     * Bit mask of ParamConfig masks; changing it never touches the writer's own features field.
     */
    private int features;

    public JsonSerializer(JsonStringWriter out) {
        this.out = out;
        this.features = out.features;
    }

    public void config(ParamConfig feature, boolean state) {
        // Sets or clears one bit: with a mask of 0b0100, features 0b0001 becomes 0b0101 when state
        // is true, and 0b0101 goes back to 0b0001 when it is false.
        features = state ? features | feature.getMask() : features & ~feature.getMask();
    }

    public void write(Object object) {
        if (object == null) {
            out.append("null");
        } else if (object instanceof CharSequence || object instanceof Character) {
            writeString(object.toString());
        } else if (object instanceof Double || object instanceof Float) {
            // JSON has no literal for NaN or infinity, so those are written as null; finite values
            // use the boxed type's toString, e.g. 1.5f writes 1.5.
            double d = ((Number) object).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : object.toString());
        } else if (object instanceof Number || object instanceof Boolean) {
            out.append(object.toString());
        } else if (object instanceof Date) {
            // A Date is written as its epoch milliseconds, a bare number, not a string.
            out.append(String.valueOf(((Date) object).getTime()));
        } else if (object instanceof Enum) {
            // WriteEnumUsingToString picks toString, which an enum may override; otherwise the
            // declared constant name is written.
            writeString(ParamConfig.isEnabled(features, ParamConfig.WriteEnumUsingToString)
                    ? object.toString() : ((Enum<?>) object).name());
        } else if (object instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                // A non-string key is turned into text by TypeUtils.castToString; writeMember's
                // false return clears first, so only later entries get a leading comma.
                first = writeMember(first, TypeUtils.castToString(entry.getKey()), entry.getValue());
            }
            out.append('}');
        } else if (object instanceof Collection) {
            // Collections and arrays both end as an Object[], so writeArray handles them alike.
            writeArray(((Collection<?>) object).toArray());
        } else if (object.getClass().isArray()) {
            // Array.get boxes primitive elements, so an int[] of 1 and 2 becomes two Integers and
            // writes [1,2].
            Object[] items = new Object[Array.getLength(object)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(object, i);
            }
            writeArray(items);
        } else {
            writeBean(object);
        }
    }

    private void writeArray(Object[] items) {
        out.append('[');
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            write(items[i]);
        }
        out.append(']');
    }

    private void writeBean(Object bean) {
        // The getters are copied into a new ArrayList, so sorting never reorders the collection
        // computeGetters returned.
        List<FieldGetter> getters = new ArrayList<FieldGetter>(TypeUtils.computeGetters(bean.getClass(), null));
        if (ParamConfig.isEnabled(features, ParamConfig.SortField)) {
            Collections.sort(getters, new Comparator<FieldGetter>() {
                @Override
                public int compare(FieldGetter a, FieldGetter b) {
                    return a.getName().compareTo(b.getName());
                }
            });
        }
        out.append('{');
        boolean first = true;
        for (FieldGetter getter : getters) {
            // Transient properties are written unless SkipTransientField is on.
            if (getter.isTransient() && ParamConfig.isEnabled(features, ParamConfig.SkipTransientField)) {
                continue;
            }
            Object value;
            try {
                value = getter.get(bean);
            } catch (Exception e) {
                // A failing getter aborts the whole write, with the property name in the message.
                throw new AuthException("write javaBean error, " + getter.getName(), e);
            }
            first = writeMember(first, getter.getName(), value);
        }
        out.append('}');
    }

    /**
     * Returns false so the caller can store it back into its first flag; three members thus write
     * a:1, then ,b:2, then ,c:3.
     */
    private boolean writeMember(boolean first, String name, Object value) {
        if (!first) {
            out.append(',');
        }
        if (ParamConfig.isEnabled(features, ParamConfig.QuoteFieldNames)) {
            writeString(name);
        } else {
            // With QuoteFieldNames off the name is appended with no quotes and no escaping.
            out.append(name);
        }
        out.append(':');
        write(value);
        return false;
    }

    private void writeString(String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    // Other chars below 0x20 get a backslash, u and four hex digits, e.g. char
                    // 0x1f becomes backslash-u 001f; every other char, non-ASCII included, is
                    // written as it is.
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
