/*
 * Parses JSON from strings, bytes or chars into generic values or requested types, turns Java
 * objects into JsonObject/JsonArray trees, and serializes objects to JSON text. Each parse entry
 * point builds a JsonTextParser, parses, and then resolves the references the parser recorded.
 * Only after that does it close the parser, because resolving still reads the parser's task list
 * and object lookups. Serialization writes through a JsonSerializer into a JsonStringWriter and
 * closes the writer in a finally block. The public static defaults are filled in once by the
 * static initializer and are read by later calls that do not pass their own features.
 */
package com.alibaba.wukong.auth;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class JsonCodec implements Writable, JsonStringable {

    /**
     * Uses the current value of defaultParseFeatures, so changing that static field changes how
     * later calls parse.
     */
    public final static Object parse(String text) {
        return parseWithFeatures(text, defaultParseFeatures);
    }

    public final static Object parseWithFeatures(String text,
                                                 int features) {
        // Null text returns null before any parser is created, so nothing needs closing.
        if (text == null) {
            return null;
        }

        JsonTextParser parser = new JsonTextParser(text, MappingConfig.getGlobalInstance(), features);
        Object value = parser.parse();

        // Must come before close: references such as "$..." are looked up in the parser's own
        // state, and the parser's task list is read here.
        resolveReferences(parser, value);

        parser.close();

        return value;
    }

    /**
     * 将两种格式的字符串解析成 JsonObject：
     * <ul>
     * <li>a valid json string, <br/>
     * <code>{"id":1, "name":"Mike", "phones":{"work":110, "home":119},"aliases":["mike","michael"]}</code>
     * <li>a json format attribute-value string separated by comma, <br/>
     * <code>{id:1, name:"Mike", phones:{work:110, home:119}, aliases:["mike","michael"]}</code>
     * </ul>
     */
    public final static JsonObject parseJsonObject(String text) {
        // For null text, parse returns null, toJsonCompatible(null) returns null, and the cast
        // passes null through. The result is then null rather than an exception.
        Object obj = parse(text);
        if (obj instanceof JsonObject) {
            return (JsonObject) obj;
        }
        // A Map result is converted into a new JsonObject. Any result that does not convert to a
        // JsonObject makes this cast throw ClassCastException.
        return (JsonObject) toJsonCompatible(obj);
    }

    public final static <T> T parseTyped(final String input,
                                         final TypeToken<T> type,
                                         final ParseFeature... features) {
        // The TypeToken supplies the full generic Type. The parse starts from the default
        // features, and the given features are turned on in addition.
        return parseTypedWith(input, type.getType(), MappingConfig.getGlobalInstance(), defaultParseFeatures, features);
    }

    public final static <T> T parseTypedWith(final String input,
                                             final Type type,
                                             final MappingConfig mapping,
                                             int featureValues,
                                             final ParseFeature... features) {
        return parseTypedWithProcessor(input, type, mapping, null, featureValues, features);
    }

    public final static <T> T parseTypedWithProcessor(final String input,
                                                      final Type type,
                                                      final MappingConfig mapping,
                                                      final ParseProcessor processor,
                                                      int featureValues,
                                                      final ParseFeature... features) {
        // Null input returns null without building a parser or registering the processor.
        if (input == null) {
            return null;
        }

        // Each listed feature is only switched on here; a feature can never be switched off
        // through this list.
        for (ParseFeature feature : features) {
            featureValues = ParseFeature.config(featureValues, feature, true);
        }
        final JsonTextParser parser = new JsonTextParser(input, mapping, featureValues);
        // One processor may implement both interfaces and is then added to both lists; a null
        // processor matches neither check and adds nothing.
        if (processor instanceof ParseListener) {
            parser.getParseListeners().add((ParseListener) processor);
        }
        
        if (processor instanceof ExtraTypeProcessor) {
            parser.getExtraTypeProcessors().add((ExtraTypeProcessor) processor);
        }

        final T value = parser.parseObject(type);

        resolveReferences(parser, value);

        parser.close();

        return value;
    }

    /**
     * Walks the tasks the parser recorded for references it could not fill during parsing. For
     * each task that has a field deserializer, the target is the owner context's object, or null
     * when the task has no owner context. A reference starting with "$" is looked up by that
     * string in the parser; any other reference takes the object of the task's own context. Tasks
     * without a field deserializer are skipped.
     */
    public static void resolveReferences(JsonTextParser parser, Object value) {
        List<JsonTextParser.ResolveTask> resolveList = parser.getResolveTaskList();
        if (resolveList != null) {
            // The list size is read once, before the loop runs.
            for (int i = 0, size = resolveList.size(); i < size; i++) {
                JsonTextParser.ResolveTask task = resolveList.get(i);
                FieldDeserializer fieldDeser = task.getFieldDeserializer();
                if (fieldDeser != null) {
                    Object object = null;
                    if (task.getOwnerContext() != null) {
                        object = task.getOwnerContext().getObject();
                    }

                    String ref = task.getReferenceValue();
                    Object refValue;
                    if (ref.startsWith("$")) {
                        refValue = parser.getObject(ref);
                    } else {
                        refValue = task.getContext().getObject();
                    }

                    fieldDeser.setValue(object, refValue);
                }
            }
        }
    }

    public final static <T> T parseBytes(final byte[] input,
                                         final Type type,
                                         ParseFeature... features) {
        // Decodes the whole array, from offset 0 to its full length, as UTF-8.
        return parseBytesWithDecoder(input, 0, input.length, DecoderPool.getUTF8Decoder(), type, features);
    }
    
    public final static <T> T parseBytesWithDecoder(final byte[] input,
                                                    final int off,
                                                    final int len,
                                                    final CharsetDecoder charsetDecoder,
                                                    final Type type,
                                                    final ParseFeature... features) {
        // reset clears any decoding state left by an earlier use, which a decoder taken from a
        // pool may still carry.
        charsetDecoder.reset();
        // Gives the worst-case number of chars the bytes can decode to. A UTF-8 decoder reports
        // 1.0 chars per byte, so 100 bytes ask for 100 chars.
        final int scaleLength = (int) (len * (double) charsetDecoder.maxCharsPerByte());
        
        char[] chars = DecoderPool.getChars(scaleLength);
        
        final ByteBuffer byteBuf = ByteBuffer.wrap(input, off, len);
        final CharBuffer charByte = CharBuffer.wrap(chars);
        CodecUtils.decode(charsetDecoder, byteBuf, charByte);
        
        // After decoding, the buffer position equals the number of chars written. Only that many
        // chars are parsed, because the array may be longer than the decoded text.
        final int position = charByte.position();
        return parseChars(chars, position, type, features);
    }

    public final static <T> T parseChars(char[] input, int length, Type type, ParseFeature... features) {
        // A null or zero-length array returns null. A non-empty array with length 0 still goes on
        // to the parser.
        if (input == null || input.length == 0) {
            return null;
        }

        // Starts from the defaults and adds each given feature, the same as the string-based typed
        // parse.
        int featureValues = defaultParseFeatures;
        for (ParseFeature feature : features) {
            featureValues = ParseFeature.config(featureValues, feature, true);
        }
        
        JsonTextParser parser = new JsonTextParser(input, length, MappingConfig.getGlobalInstance(), featureValues);
        T object = parser.parseObject(type);

        resolveReferences(parser, object);

        parser.close();

        return object;
    }

    public final static List<Object> parseArray(String text,
                                                Type[] types) {
        if (text == null) {
            return null;
        }

        // Uses the constructor without a feature argument, unlike the other parse methods, which
        // pass their features explicitly.
        JsonTextParser parser = new JsonTextParser(text, MappingConfig.getGlobalInstance());
        // Each entry of types gives the expected type of the element at the same position.
        Object[] objectList = parser.parseArray(types);
        List<Object> array;
        if (objectList == null) {
            array = null;
        } else {
            // Arrays.asList returns a fixed-size view backed by objectList, so add or remove on
            // the result throws UnsupportedOperationException.
            array = Arrays.asList(objectList);
        }

        resolveReferences(parser, array);

        parser.close();

        return array;
    }

    /**
     * Serializes the object without extra features.
     */
    public final static String serialize(Object object) {
        // Passes no features at all, so only what JsonSerializer enables on its own applies.
        return serializeWith(object);
    }

    /**
     * Serializes the object with the given features enabled.
     */
    public final static String serializeWith(Object object,
                                             ParamConfig... features) {
        // The text is taken with toString before the finally block closes the writer; the writer
        // is closed even when write throws.
        JsonStringWriter out = new JsonStringWriter();
        try {
            JsonSerializer writer = new JsonSerializer(out);
            for (ParamConfig feature : features) {
                writer.config(feature, true);
            }
            
            writer.write(object);

            return out.toString();
        } finally {
            out.close();
        }
    }

    @Override
    public String toString() {
        // Printing any JsonCodec therefore produces its JSON text, not an identity string.
        return toJsonString();
    }

    @Override
    public String toJsonString() {
        JsonStringWriter out = new JsonStringWriter();
        try {
            new JsonSerializer(out).write(this);
            return out.toString();
        } finally {
            out.close();
        }
    }

    @Override
    public void writeTo(Appendable out) {
        // The JSON is first built in a private buffer and then appended in one call. A failing
        // Appendable therefore never receives partial output from the serializer.
        JsonStringWriter stringOut = new JsonStringWriter();
        try {
            new JsonSerializer(stringOut).write(this);
            out.append(stringOut.toString());
        } catch (IOException ex) {
            // The method declares no checked exception, so the IOException is rethrown wrapped in
            // AuthException, keeping the original as the cause.
            throw new AuthException(ex.getMessage(), ex);
        } finally {
            stringOut.close();
        }
    }

    /**
     * 将String/Number/Boolean/JsonCodec/Map/Collection/Bean类型的对象转化成可JSON化的对象:
     * <ul>
     * <li>String/Number/Boolean/JsonCodec类型保持原对象
     * <li>Map对象转化成JsonObject对象
     * <li>Collection对象转化成JsonArray对象
     * <li>Bean对象转化成JsonObject对象
     * </ul>
     */
    public final static Object toJsonCompatible(Object javaObject) {
        return convertToJson(javaObject, MappingConfig.getGlobalInstance());
    }

    /**
     * The checks run in a fixed order. A value that is already a JsonCodec is returned as it is
     * before the Map and Collection checks, so a converted tree is not copied again.
     */
    public final static Object convertToJson(Object javaObject, MappingConfig mapping) {
        if (javaObject == null) {
            return null;
        }

        if (javaObject instanceof JsonCodec) {
            return javaObject;
        }

        if (javaObject instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) javaObject;

            JsonObject json = new JsonObject(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                // Every key becomes a string; for example, an Integer key 7 becomes the field "7".
                String jsonKey = TypeUtils.castToString(key);
                // Nested values go through toJsonCompatible, so they use the global mapping
                // whatever mapping was passed here.
                Object jsonValue = toJsonCompatible(entry.getValue());
                json.put(jsonKey, jsonValue);
            }
            return json;
        }

        if (javaObject instanceof Collection) {
            Collection<?> collection = (Collection<?>) javaObject;
            JsonArray array = new JsonArray(collection.size());
            for (Object item : collection) {
                Object jsonValue = toJsonCompatible(item);
                array.add(jsonValue);
            }
            return array;
        }

        Class<?> clazz = javaObject.getClass();
        if (clazz.isEnum()) {
            // An enum becomes its constant name, not its toString, so the constant RED becomes
            // "RED".
            return ((Enum<?>) javaObject).name();
        }

        // Covers primitive arrays too: Array.get boxes each element, so int[]{1, 2} becomes a
        // JsonArray holding Integer 1 and Integer 2.
        if (clazz.isArray()) {
            int len = Array.getLength(javaObject);
            JsonArray array = new JsonArray(len);
            for (int i = 0; i < len; ++i) {
                Object item = Array.get(javaObject, i);
                Object jsonValue = toJsonCompatible(item);
                array.add(jsonValue);
            }
            return array;
        }

        // Types the mapping counts as primitive, such as the String, Number and Boolean types
        // named above, are kept as the original object.
        if (mapping.isPrimitive(clazz)) {
            return javaObject;
        }

        // Any other object is treated as a bean. Each getter value is converted recursively and
        // stored under the getter's name, and any exception is rethrown as an AuthException.
        try {
            final List<FieldGetter> getters = TypeUtils.computeGetters(clazz, null);
            JsonObject json = new JsonObject(getters.size());

            for (FieldGetter field : getters) {
                Object value = field.get(javaObject);
                Object jsonValue = toJsonCompatible(value);
                json.put(field.getName(), jsonValue);
            }
            return json;
        } catch (Exception e) {
            throw new AuthException("toJSON error", e);
        }
    }

    /**
     * These public statics are mutable, and changing them affects every later call that reads
     * them.
     */
    public static String defaultTypeKey = "@type";
    public static int defaultParseFeatures = 0;
    public static String defaultDateFormat = "yyyy-MM-dd HH:mm:ss";
    public static int defaultSerializeFeatures = 0;

    static {
        {
            // Builds the default parse flags by OR-ing each feature's mask bit into one int. This
            // block runs after the field initializers above, so its result replaces the initial 0.
            int features = 0;
            features |= ParseFeature.AutoCloseSource.getMask();
            features |= ParseFeature.InternFieldNames.getMask();
            features |= ParseFeature.UseBigDecimal.getMask();
            features |= ParseFeature.AllowUnQuotedFieldNames.getMask();
            features |= ParseFeature.AllowSingleQuotes.getMask();
            features |= ParseFeature.AllowArbitraryCommas.getMask();
            features |= ParseFeature.SortFeidFastMatch.getMask();
            features |= ParseFeature.IgnoreNotMatch.getMask();

            defaultParseFeatures = features;
        }

        {
            // Builds the default serialization flags the same way, OR-ing one mask bit per
            // feature.
            int features = 0;
            features |= ParamConfig.QuoteFieldNames.getMask();
            features |= ParamConfig.SkipTransientField.getMask();
            features |= ParamConfig.WriteEnumUsingToString.getMask();
            features |= ParamConfig.SortField.getMask();

            defaultSerializeFeatures = features;
        }
    }
}
