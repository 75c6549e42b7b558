/*
 * Parses JSON text kept in a private char array, with one cursor, pos, that every read method
 * advances. readValue looks at the next char and hands off to readObject, readArray or readPlain,
 * which recurse for nested values and bind them to the requested Type through MappingConfig and
 * TypeUtils. Each object or array built gets a ParseContext with a $-path, kept in contexts so
 * that getObject can look it up. A {"$ref": ...} value comes back as a Reference marker and
 * becomes a ResolveTask that holds the owner context and a FieldDeserializer able to set the value
 * later. close then checks for trailing text when AutoCloseSource is on.
 */
package com.alibaba.wukong.auth;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON text parser that builds either a value tree (JsonObject, JsonArray, String, Number,
 * Boolean, null) or an object of a requested type. The features (see {@link ParseFeature}) allow
 * lenient input. A value written as {"$ref": path} is recorded as a {@link ResolveTask}, to be set
 * once the whole text is parsed.
 */
public class JsonTextParser {

    /** The object being built at one place of the text. */
    public static class ParseContext {
        /**
         * The object or collection under construction; for an array bound to a Java array this is
         * the temporary list, not the final array.
         */
        private final Object object;
        private final ParseContext parent;
        private final String path;

        /**
         * Paths grow from the parent: the root is "$", a name key appends ".key" and an Integer
         * index appends "[i]", e.g. element 0 of member list of the root gives "$.list[0]".
         */
        ParseContext(Object object, ParseContext parent, Object key) {
            this.object = object;
            this.parent = parent;
            if (parent == null) {
                path = "$";
            } else if (key instanceof Integer) {
                path = parent.path + "[" + key + "]";
            } else {
                path = parent.path + "." + key;
            }
        }

        public Object getObject() {
            return object;
        }

        public ParseContext getParent() {
            return parent;
        }

        public String getPath() {
            return path;
        }
    }

    /** One reference waiting to be set. */
    public static class ResolveTask {
        /**
         * The context whose object holds the reference; the FieldDeserializer sets the resolved
         * value into that object.
         */
        private final ParseContext ownerContext;
        private final ParseContext context;
        private final FieldDeserializer fieldDeserializer;
        /**
         * The raw $ref text, such as "$.a", ".." or "@".
         */
        private final String referenceValue;

        ResolveTask(ParseContext ownerContext, FieldDeserializer fieldDeserializer, String referenceValue) {
            this.ownerContext = ownerContext;
            this.fieldDeserializer = fieldDeserializer;
            this.referenceValue = referenceValue;
            // ".." is the owner's parent; "@" and any other relative reference is the owner itself.
            this.context = "..".equals(referenceValue) && ownerContext.getParent() != null
                    ? ownerContext.getParent() : ownerContext;
        }

        public ParseContext getOwnerContext() {
            return ownerContext;
        }

        public ParseContext getContext() {
            return context;
        }

        public FieldDeserializer getFieldDeserializer() {
            return fieldDeserializer;
        }

        public String getReferenceValue() {
            return referenceValue;
        }
    }

    /** What a {"$ref": ...} object parses to until it is resolved. */
    private static class Reference {
        /**
         * The $ref value as text; a non-string value was converted with String.valueOf.
         */
        final String path;

        Reference(String path) {
            this.path = path;
        }
    }

    /**
     * Only the first length chars of the input are copied, so anything past length is never read.
     */
    private final char[] text;
    private final int length;
    private final MappingConfig mapping;
    private final int features;
    /**
     * Index of the next unread char; error reports it in every message.
     */
    private int pos;

    /**
     * Each ParseContext in the order its object was opened, parents before children; getObject
     * scans it front to back, so on duplicate paths the first one wins.
     */
    private final List<ParseContext> contexts = new ArrayList<ParseContext>();
    /**
     * Created on the first reference, so it stays null, and getResolveTaskList returns null, when
     * the text has no $ref.
     */
    private List<ResolveTask> resolveTaskList;
    /**
     * These two lists are read only by readExtra, for names a bean has no property for; they can
     * be filled through their getters.
     */
    private final List<ParseListener> parseListeners = new ArrayList<ParseListener>();
    private final List<ExtraTypeProcessor> extraTypeProcessors = new ArrayList<ExtraTypeProcessor>();

    public JsonTextParser(String input, MappingConfig mapping) {
        this(input, mapping, JsonCodec.defaultParseFeatures);
    }

    public JsonTextParser(String input, MappingConfig mapping, int features) {
        this(input.toCharArray(), input.length(), mapping, features);
    }

    public JsonTextParser(char[] input, int length, MappingConfig mapping, int features) {
        // The chars may come from a shared per-thread buffer, so the parser keeps its own copy.
        this.text = Arrays.copyOf(input, length);
        this.length = length;
        this.mapping = mapping;
        this.features = features;
    }

    public List<ResolveTask> getResolveTaskList() {
        return resolveTaskList;
    }

    public List<ParseListener> getParseListeners() {
        return parseListeners;
    }

    public List<ExtraTypeProcessor> getExtraTypeProcessors() {
        return extraTypeProcessors;
    }

    /** The object at a "$" path, such as "$", "$.a.b" or "$.list[0]"; null when none. */
    public Object getObject(String refPath) {
        // Linear scan over the contexts opened so far, so a lookup made mid-parse finds only
        // objects already started.
        for (ParseContext context : contexts) {
            if (context.getPath().equals(refPath)) {
                return context.getObject();
            }
        }
        return null;
    }

    public Object parse() {
        // Object.class lets readObject and readArray choose JsonObject and JsonArray, so the
        // result is a value tree.
        return parseObject(Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T parseObject(Type type) {
        Object value = readValue(type, null, null);
        // A Reference at the top level has no owner to set it into, so the result is null.
        return value instanceof Reference ? null : (T) value;
    }

    /** Parses a JSON array whose elements have the given types, one for each. */
    public Object[] parseArray(Type[] types) {
        skipWhitespace();
        // A literal null in place of the array gives a null result, not an empty array.
        if (match("null")) {
            return null;
        }
        expect('[');
        List<Object> list = new ArrayList<Object>();
        // The array gets the root context "$" since it has no parent, so element paths are "$[0]",
        // "$[1]" and so on.
        ParseContext context = addContext(list, null, null);
        for (int index = 0; more(']', index == 0); index++) {
            // Elements past the end of types are read as Object; extra types beyond the last
            // element are left unused.
            Type type = index < types.length ? types[index] : Object.class;
            addElement(list, context, index, readValue(type, context, index));
        }
        return list.toArray();
    }

    /**
     * Ends the parse. With AutoCloseSource, the text must hold nothing after the value.
     */
    public void close() {
        if (ParseFeature.isEnabled(features, ParseFeature.AutoCloseSource)) {
            skipWhitespace();
            // Any non-whitespace after the value fails here; without AutoCloseSource trailing text
            // is ignored.
            if (pos < length) {
                throw error("not close json text");
            }
        }
    }

    private Object readValue(Type type, ParseContext parent, Object key) {
        skipWhitespace();
        // Checked here so that the char read below is in range.
        if (pos >= length) {
            throw error("unexpected end of text");
        }
        char c = text[pos];
        if (c == '{') {
            return readObject(type, parent, key);
        }
        if (c == '[') {
            return readArray(type, parent, key);
        }
        // Anything not starting with { or [ is a scalar, read raw and then converted to the
        // requested type.
        Object value = readPlain();
        try {
            return TypeUtils.cast(value, type);
        } catch (RuntimeException e) {
            // pos is already past the value here, so the message points just after it.
            throw new AuthException("can not bind value at " + pos + " to " + type, e);
        }
    }

    @SuppressWarnings("unchecked")
    private Object readObject(Type type, ParseContext parent, Object key) {
        // Steps over the opening brace; an empty object leaves name null and skips the member
        // loop.
        pos++;
        String name = more('}', true) ? readName() : null;
        // $ref is recognized only as the first name, and the object must close right after its
        // value, as in {"$ref":"$"}; no context is added for it.
        if ("$ref".equals(name)) {
            expect(':');
            skipWhitespace();
            Object path = readPlain();
            if (more('}', false)) {
                throw error("expect } after $ref");
            }
            return new Reference(String.valueOf(path));
        }

        Class<?> clazz = TypeUtils.getRawClass(type);
        Object object;
        Map<String, Object> map = null;
        Type valueType = Object.class;
        Map<String, FieldDeserializer> setters = null;
        // Object, JsonObject and any Map interface become a JsonObject; && binds tighter than ||,
        // so the interface test applies only together with the Map test.
        if (clazz == Object.class || clazz == JsonObject.class || clazz.isInterface() && Map.class.isAssignableFrom(clazz)) {
            object = map = new JsonObject();
            // The value type is the second type argument, e.g. Integer for Map<String, Integer>.
            valueType = TypeUtils.getTypeArgument(type, 1);
        } else if (Map.class.isAssignableFrom(clazz)) {
            // A concrete Map class is created through the mapping config and filled with put.
            object = map = (Map<String, Object>) mapping.createInstance(clazz);
            valueType = TypeUtils.getTypeArgument(type, 1);
        } else if (mapping.isPrimitive(clazz) || clazz.isArray() || Collection.class.isAssignableFrom(clazz)
                || clazz.isInterface()) {
            // Scalars, arrays, collections and non-Map interfaces cannot take named members.
            throw error("can not bind an object to " + type);
        } else {
            // Any other class is a bean whose members are set through its FieldDeserializers,
            // looked up by exact name.
            object = mapping.createInstance(clazz);
            setters = mapping.getFieldDeserializers(clazz);
        }
        // The context is added before any member is read, so nested values get paths below it and
        // come after it in contexts.
        ParseContext context = addContext(object, parent, key);

        while (name != null) {
            expect(':');
            if (map != null) {
                Object value = readValue(valueType, context, name);
                if (value instanceof Reference) {
                    // The key is not put yet; the mapEntry setter puts it on resolution, so until
                    // then the map lacks that key.
                    addTask(context, mapEntry(name, valueType), (Reference) value);
                } else {
                    map.put(name, value);
                }
            } else {
                FieldDeserializer setter = setters.get(name);
                if (setter != null) {
                    Object value = readValue(setter.getFieldType(), context, name);
                    if (value instanceof Reference) {
                        addTask(context, setter, (Reference) value);
                    } else {
                        setter.setValue(object, value);
                    }
                } else {
                    readExtra(object, context, name);
                }
            }
            // After the first member, more requires a comma or the closing brace.
            name = more('}', false) ? readName() : null;
        }
        return object;
    }

    /** A name the bean has no property for: ignored, or handed to the processors. */
    private void readExtra(Object object, ParseContext context, String name) {
        // Unknown names fail unless IgnoreNotMatch is on.
        if (!ParseFeature.isEnabled(features, ParseFeature.IgnoreNotMatch)) {
            throw error("no property " + name + " in " + object.getClass().getName());
        }
        Type type = null;
        // The first processor that returns a non-null type decides how the value is read; when
        // none does, it is read as Object.
        for (ExtraTypeProcessor processor : extraTypeProcessors) {
            type = processor.getExtraType(object, name);
            if (type != null) {
                break;
            }
        }
        // The value is read even when there are no listeners, so that the cursor moves past it.
        Object value = readValue(type == null ? Object.class : type, context, name);
        for (ParseListener listener : parseListeners) {
            listener.processExtra(object, name, value);
        }
    }

    @SuppressWarnings("unchecked")
    private Object readArray(Type type, ParseContext parent, Object key) {
        pos++;
        Class<?> clazz = TypeUtils.getRawClass(type);
        // The element type is the first type argument, e.g. String for List<String>; Java arrays
        // override it below.
        Type elementType = TypeUtils.getTypeArgument(type, 0);
        Collection<Object> list;
        if (clazz.isArray()) {
            elementType = clazz.getComponentType();
            if (type instanceof GenericArrayType) {
                // For a generic array such as List<String>[] the element type keeps its own
                // arguments.
                elementType = ((GenericArrayType) type).getGenericComponentType();
            }
            // A Java array's length is unknown until the closing bracket, so elements go into a
            // list first and are copied at the end.
            list = new ArrayList<Object>();
        } else if (clazz == Object.class || clazz == JsonArray.class) {
            list = new JsonArray();
        } else if (clazz.isInterface() && Set.class.isAssignableFrom(clazz)) {
            // A Set interface becomes a LinkedHashSet, which keeps text order and drops
            // duplicates.
            list = new LinkedHashSet<Object>();
        } else if (clazz.isInterface() && clazz.isAssignableFrom(ArrayList.class)) {
            // Any interface ArrayList implements, such as List, Collection or Iterable, gets an
            // ArrayList.
            list = new ArrayList<Object>();
        } else if (Collection.class.isAssignableFrom(clazz)) {
            list = (Collection<Object>) mapping.createInstance(clazz);
        } else {
            throw error("can not bind an array to " + type);
        }
        ParseContext context = addContext(list, parent, key);
        // On the first pass more is told first is true, which allows [] and, under
        // AllowArbitraryCommas, leading commas.
        for (int index = 0; more(']', index == 0); index++) {
            addElement(list, context, index, readValue(elementType, context, index));
        }
        if (clazz.isArray()) {
            Class<?> component = clazz.getComponentType();
            Object array = Array.newInstance(component, list.size());
            int i = 0;
            for (Object item : list) {
                // For a primitive component each item is cast again to that component type before
                // Array.set stores it.
                Array.set(array, i++, component.isPrimitive() ? TypeUtils.cast(item, component) : item);
            }
            return array;
        }
        return list;
    }

    private void addElement(Collection<Object> list, ParseContext context, final int index, Object value) {
        if (value instanceof Reference) {
            // A null placeholder keeps later indexes aligned: [1, {"$ref":"$"}, 3] holds 1, null,
            // 3, and the task later sets index 1.
            list.add(null);
            addTask(context, new FieldDeserializer(Object.class) {
                @SuppressWarnings("unchecked")
                @Override
                public void setValue(Object target, Object element) {
                    // A List gets the slot at the captured index replaced; other collections, such
                    // as sets, have no index, so the element is added instead.
                    if (target instanceof List) {
                        ((List<Object>) target).set(index, element);
                    } else {
                        ((Collection<Object>) target).add(element);
                    }
                }
            }, (Reference) value);
        } else {
            list.add(value);
        }
    }

    /**
     * The setter puts the resolved value under the captured name in whatever map it is given.
     */
    private static FieldDeserializer mapEntry(final String name, Type valueType) {
        return new FieldDeserializer(valueType) {
            @SuppressWarnings("unchecked")
            @Override
            public void setValue(Object target, Object value) {
                ((Map<String, Object>) target).put(name, value);
            }
        };
    }

    private ParseContext addContext(Object object, ParseContext parent, Object key) {
        ParseContext context = new ParseContext(object, parent, key);
        // Contexts are only appended during a parse, never removed.
        contexts.add(context);
        return context;
    }

    private void addTask(ParseContext owner, FieldDeserializer setter, Reference reference) {
        if (resolveTaskList == null) {
            resolveTaskList = new ArrayList<ResolveTask>();
        }
        resolveTaskList.add(new ResolveTask(owner, setter, reference.path));
    }

    /**
     * Moves to the next member of an object or array: false (and the closing char consumed) when
     * there is none. Members are separated by one comma; with AllowArbitraryCommas, extra commas
     * anywhere between the brackets are skipped.
     */
    private boolean more(char close, boolean first) {
        skipWhitespace();
        boolean arbitrary = ParseFeature.isEnabled(features, ParseFeature.AllowArbitraryCommas);
        if (!first) {
            if (pos < length && text[pos] == close) {
                pos++;
                return false;
            }
            if (pos >= length || text[pos] != ',') {
                throw error("expect , or " + close);
            }
            pos++;
            skipWhitespace();
        }
        // With AllowArbitraryCommas, [,1,,] parses as [1]: this loop eats extra commas before and
        // between members, and the check below then lets the closing bracket through.
        while (arbitrary && pos < length && text[pos] == ',') {
            pos++;
            skipWhitespace();
        }
        // Running out of text inside brackets is an error, not an implicit close.
        if (pos >= length) {
            throw error("unexpected end of text, expect " + close);
        }
        if (text[pos] == close) {
            // Without AllowArbitraryCommas, [1,] fails here: after 1 the comma is consumed and the
            // next char is the closing bracket.
            if (!first && !arbitrary) {
                throw error("unexpected , before " + close);
            }
            pos++;
            return false;
        }
        return true;
    }

    private String readName() {
        skipWhitespace();
        // pos is in range here, since more returns true only when a char is left.
        char c = text[pos];
        String name;
        if (c == '"' || c == '\'') {
            name = readString();
        } else if (ParseFeature.isEnabled(features, ParseFeature.AllowUnQuotedFieldNames)
                && (Character.isJavaIdentifierPart(c))) {
            // An unquoted name is the longest run of Java identifier chars, e.g. user_id1 in
            // user_id1:5.
            int start = pos;
            while (pos < length && Character.isJavaIdentifierPart(text[pos])) {
                pos++;
            }
            name = new String(text, start, pos - start);
        } else {
            throw error("expect a field name");
        }
        // Interning makes equal names share one String instance.
        return ParseFeature.isEnabled(features, ParseFeature.InternFieldNames) ? name.intern() : name;
    }

    /** A string, number, true, false or null. */
    private Object readPlain() {
        char c = text[pos];
        if (c == '"' || c == '\'') {
            return readString();
        }
        if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
            return readNumber();
        }
        if (match("true")) {
            return Boolean.TRUE;
        }
        if (match("false")) {
            return Boolean.FALSE;
        }
        if (match("null")) {
            return null;
        }
        throw error("illegal value");
    }

    private boolean match(String word) {
        int end = pos + word.length();
        // The word must be followed by a non-identifier char, so nullx or trueish do not match; on
        // a failed match pos is left unchanged.
        if (end > length || !new String(text, pos, word.length()).equals(word)
                || end < length && Character.isJavaIdentifierPart(text[end])) {
            return false;
        }
        pos = end;
        return true;
    }

    private Object readNumber() {
        int start = pos;
        boolean decimal = false;
        if (text[pos] == '-' || text[pos] == '+') {
            pos++;
        }
        while (pos < length) {
            char c = text[pos];
            // A sign counts only right after e or E, as in 1e-5; the scan checks just the
            // character set, so forms such as a lone - or 1.2.3 pass here and fail in the parse
            // below.
            if (c == '.' || c == 'e' || c == 'E' || ((c == '-' || c == '+') && (text[pos - 1] == 'e' || text[pos - 1] == 'E'))) {
                decimal = true;
            } else if (c < '0' || c > '9') {
                break;
            }
            pos++;
        }
        String number = new String(text, start, pos - start);
        try {
            if (decimal) {
                return ParseFeature.isEnabled(features, ParseFeature.UseBigDecimal)
                        ? new BigDecimal(number) : (Object) Double.parseDouble(number);
            }
            BigInteger value = new BigInteger(number.startsWith("+") ? number.substring(1) : number);
            // bitLength excludes the sign, so 2147483647 and -2147483648 (31 bits) become Integer,
            // 2147483648 (32 bits) becomes Long, and values of 64 bits or more stay BigInteger.
            if (value.bitLength() < 32) {
                return value.intValue();
            }
            return value.bitLength() < 64 ? (Object) value.longValue() : value;
        } catch (NumberFormatException e) {
            throw error("illegal number " + number);
        }
    }

    private String readString() {
        char quote = text[pos];
        // The closing quote must be the same char that opened the string, so a single quote needs
        // no escape inside double quotes.
        if (quote == '\'' && !ParseFeature.isEnabled(features, ParseFeature.AllowSingleQuotes)) {
            throw error("single quotes are not allowed");
        }
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= length) {
                throw error("unclosed string");
            }
            char c = text[pos++];
            if (c == quote) {
                return sb.toString();
            }
            // Raw characters, control chars included, are copied as they are.
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= length) {
                throw error("unclosed string");
            }
            c = text[pos++];
            switch (c) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    // Exactly four hex digits must follow; they become one UTF-16 unit, so a char
                    // outside the BMP takes two such escapes.
                    if (pos + 4 > length) {
                        throw error("illegal unicode escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(new String(text, pos, 4), 16));
                    } catch (NumberFormatException e) {
                        throw error("illegal unicode escape");
                    }
                    pos += 4;
                    break;
                // These escape to themselves; an escaped single quote is accepted even inside
                // double quotes.
                case '"': case '\'': case '\\': case '/':
                    sb.append(c);
                    break;
                default:
                    // Any other char after a backslash is rejected.
                    throw error("illegal escape \\" + c);
            }
        }
    }

    private void expect(char c) {
        skipWhitespace();
        if (pos >= length || text[pos] != c) {
            throw error("expect " + c);
        }
        pos++;
    }

    private void skipWhitespace() {
        // Character.isWhitespace accepts more than JSON's four whitespace chars, form feed among
        // them.
        while (pos < length && Character.isWhitespace(text[pos])) {
            pos++;
        }
    }

    private AuthException error(String message) {
        // Each parse error carries the cursor position at the moment it is raised.
        return new AuthException(message + ", pos " + pos);
    }
}
