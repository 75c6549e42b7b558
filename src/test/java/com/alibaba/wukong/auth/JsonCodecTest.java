/*
 * Exercises JsonCodec from end to end. It covers lenient text parsed into JsonObject and JsonArray
 * trees, and binding into typed objects named by TypeToken, by Class or by one Type per array
 * slot. It also covers handing unmatched keys to a processor, resolving "$ref" objects,
 * AuthException on bad input, and writing objects back as text or as JSON-compatible trees. The
 * nested classes give shapes for binding and serialization. Person's setter and Level's toString
 * reveal whether the codec goes through accessors and toString or through fields and names.
 */
package com.alibaba.wukong.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonCodecTest {

    public static class Phone {
        public String kind;
        public long number;
    }

    /**
     * name is private and its setter prefixes "set:", so a bound value of "set:Ann" shows that
     * binding went through the setter rather than writing the field.
     */
    public static class Person {
        public int id;
        private String name;
        public boolean active;
        public Integer age;
        public List<Phone> phones;
        public Map<String, Integer> scores;
        public Person friend;
        public Person parent;

        public void setName(String name) {
            this.name = "set:" + name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Level {
        LOW, HIGH;

        /**
         * Serialization writes "high" from this toString, while toJsonCompatible gives "HIGH" from
         * name().
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * The fields are declared in the order zeta, secret, level, alpha. Default serialization emits
     * alpha, level, zeta and leaves out the transient secret.
     */
    public static class Item {
        public String zeta = "z";
        public transient String secret = "hidden";
        public Level level = Level.HIGH;
        public int alpha = 1;
    }

    @Test
    public void parsesLenientTextToValueTree() {
        // The parser accepts unquoted and single-quoted keys, empty slots and trailing commas, so
        // "[1,,2,]" becomes [1, 2]. Whole numbers that fit an int come back as Integer,
        // 12345678901 comes back as Long, and 0.5 comes back as BigDecimal under the default
        // features.
        Object value = JsonCodec.parse("{id:1, 'name':'Mi\\\"ke', \"ratio\":0.5, ok:true, none:null,"
                + " list:[1,,2,], big:12345678901, tab:\"a\\tb\\u0041\",}");
        JsonObject obj = (JsonObject) value;
        assertEquals(1, obj.get("id"));
        assertEquals("Mi\"ke", obj.get("name"));
        assertEquals(new BigDecimal("0.5"), obj.get("ratio"));
        assertEquals(Boolean.TRUE, obj.get("ok"));
        // A null value still keeps its key in the object.
        assertTrue(obj.containsKey("none"));
        assertNull(obj.get("none"));
        assertEquals(Arrays.asList(1, 2), obj.getJsonArray("list"));
        assertEquals(12345678901L, obj.get("big"));
        assertEquals("a\tbA", obj.get("tab"));

        JsonObject config = JsonCodec.parseJsonObject("{\"STAT\":{\"samplings\":[[\"m\",\"p\",5000]]}}");
        JsonArray item = config.getJsonObject("STAT").getJsonArray("samplings").getJsonArray(0);
        assertEquals("m", item.getString(0));
        assertEquals(5000, item.getIntValue(2));
        // Null text yields null rather than an exception.
        assertNull(JsonCodec.parseJsonObject(null));
        // With no features set, 0.5 comes back as a Double instead of a BigDecimal.
        assertEquals(0.5, JsonCodec.parseWithFeatures("0.5", 0));
    }

    @Test
    public void parsesTextToTypedObjects() {
        // The quoted '7' is coerced to int, 1 becomes true, and '90' becomes an Integer inside the
        // map. The unknown key and its nested object are skipped.
        Person p = JsonCodec.parseTyped("{id:'7', name:'Ann', active:1, age:30, unknown:{x:1},"
                + " phones:[{kind:'home', number:119}], scores:{math:'90'}, friend:{id:8}}",
                new TypeToken<Person>() {});
        assertEquals(7, p.id);
        assertEquals("set:Ann", p.getName());
        assertTrue(p.active);
        assertEquals(Integer.valueOf(30), p.age);
        assertEquals("home", p.phones.get(0).kind);
        assertEquals(119L, p.phones.get(0).number);
        assertEquals(Integer.valueOf(90), p.scores.get("math"));
        assertEquals(8, p.friend.id);

        byte[] bytes = "[{\"kind\":\"\u624b\u673a\",\"number\":1}]".getBytes(StandardCharsets.UTF_8);
        // The bytes are read as UTF-8, so the two CJK characters come back intact.
        List<Phone> phones = JsonCodec.parseBytes(bytes, new TypeToken<List<Phone>>() {}.getType());
        assertEquals("\u624b\u673a", phones.get(0).kind);

        char[] chars = "{\"kind\":\"w\"}  trailing".toCharArray();
        // Only the first 12 chars are read, which is exactly {"kind":"w"}, so the trailing text
        // causes no failure.
        Phone phone = JsonCodec.parseChars(chars, 12, Phone.class);
        assertEquals("w", phone.kind);

        // Each element is bound to the type at its own index, so 1 becomes a Long, the object a
        // Phone and 'x' a String.
        List<Object> values = JsonCodec.parseArray("[1, {kind:'k'}, 'x']", new Type[] {long.class, Phone.class, String.class});
        assertEquals(1L, values.get(0));
        assertEquals("k", ((Phone) values.get(1)).kind);
        assertEquals("x", values.get(2));
    }

    @Test
    public void unmatchedNamesReachTheProcessor() {
        final Map<String, Object> extras = new HashMap<String, Object>();
        // For "when" the processor names Long, so '12' arrives as 12L. For "other" it gives a null
        // type, so the value arrives as the parsed list [1]. Neither key is a field of Phone.
        class Extras implements ParseListener, ExtraTypeProcessor {
            @Override
            public Type getExtraType(Object object, String key) {
                return "when".equals(key) ? Long.class : null;
            }

            @Override
            public void processExtra(Object object, String key, Object value) {
                extras.put(key, value);
            }
        }
        Phone phone = JsonCodec.parseTypedWithProcessor("{kind:'k', when:'12', other:[1]}", Phone.class,
                MappingConfig.getGlobalInstance(), new Extras(), JsonCodec.defaultParseFeatures);
        assertEquals("k", phone.kind);
        assertEquals(12L, extras.get("when"));
        assertEquals(Arrays.asList(1), extras.get("other"));
    }

    @Test
    public void referencesAreResolvedAfterParsing() {
        // "$" names the root, "$.friend" is a path from the root, and ".." names the object
        // enclosing the one that holds the reference. So p.friend.parent resolves to p, and
        // assertSame shows these are the same instances, not copies.
        Person p = JsonCodec.parseTyped("{id:1, friend:{id:2, parent:{\"$ref\":\"..\"}, friend:{\"$ref\":\"$\"}},"
                + " parent:{\"$ref\":\"$.friend\"}}", new TypeToken<Person>() {});
        assertSame(p, p.friend.parent);
        assertSame(p, p.friend.friend);
        assertSame(p.friend, p.parent);

        // In an untyped tree, "@" names the object holding the reference, and references inside
        // arrays are resolved too.
        JsonObject tree = (JsonObject) JsonCodec.parse("{a:{v:1}, b:[{\"$ref\":\"$.a\"}], self:{\"$ref\":\"@\"}}");
        assertSame(tree.get("a"), ((List<?>) tree.get("b")).get(0));
        assertSame(tree, tree.get("self"));
    }

    @Test
    public void malformedTextFailsWithAuthException() {
        // The cases are an unclosed object, a missing colon, a missing comma, a broken literal, an
        // unclosed string, trailing text and an unknown escape. Each one must raise AuthException.
        String[] bad = {"{\"a\":1", "{\"a\" 1}", "[1 2]", "{\"a\":tru}", "\"open", "{\"a\":1} x", "{\"a\":\"\\q\"}"};
        for (String text : bad) {
            try {
                JsonCodec.parse(text);
                fail("accepted " + text);
            } catch (AuthException expected) {
                // malformed
            }
        }
        try {
            // With features set to 0, single quotes are rejected, so the leniency seen above comes
            // from the default features.
            JsonCodec.parseTypedWith("{'a':1}", Phone.class, MappingConfig.getGlobalInstance(), 0);
            fail("single quotes accepted without the feature");
        } catch (AuthException expected) {
            // strict features
        }
        try {
            // A word that cannot be read as a number makes binding to the long field fail with
            // AuthException as well.
            JsonCodec.parseTyped("{number:'abc'}", new TypeToken<Phone>() {});
            fail("bound a word to a long");
        } catch (AuthException expected) {
            // bad value
        }
    }

    @Test
    public void serializesWithTheDefaultFeatures() {
        assertEquals("{\"alpha\":1,\"level\":\"high\",\"zeta\":\"z\"}", JsonCodec.serialize(new Item()));

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("text", "a\"b\n");
        map.put("list", Arrays.asList(1, null, true));
        map.put("array", new int[] {3, 4});
        map.put("nested", new HashMap<String, Object>());
        // Under SortField, the map's insertion order stays as it was: text, list, array, nested.
        // The quote and the newline are escaped, a null list slot is written as null, and int[] is
        // written as a JSON array.
        assertEquals("{\"text\":\"a\\\"b\\n\",\"list\":[1,null,true],\"array\":[3,4],\"nested\":{}}",
                JsonCodec.serializeWith(map, ParamConfig.SortField));

        JsonObject obj = JsonCodec.parseJsonObject("{b:[1,'x'],a:{}}");
        // A parsed JsonObject keeps the key order of its text, b then a. toString, toJsonString
        // and writeTo all produce the same text.
        assertEquals("{\"b\":[1,\"x\"],\"a\":{}}", obj.toString());
        assertEquals(obj.toJsonString(), obj.toString());
        StringBuilder out = new StringBuilder();
        obj.writeTo(out);
        assertEquals(obj.toString(), out.toString());
    }

    @Test
    public void convertsJavaObjectsToJsonTree() {
        Item item = new Item();
        List<Object> list = new ArrayList<Object>();
        list.add(item);
        list.add(Level.LOW);
        // A bean becomes a JsonObject and an enum becomes its name(). The Integer map key 5
        // becomes the string key "5".
        JsonArray array = (JsonArray) JsonCodec.toJsonCompatible(list);
        JsonObject bean = (JsonObject) array.get(0);
        assertEquals("z", bean.get("zeta"));
        assertEquals("HIGH", bean.get("level"));
        assertEquals("LOW", array.get(1));
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(5, "five");
        assertEquals("five", ((JsonObject) JsonCodec.toJsonCompatible(map)).get("5"));
    }
}
