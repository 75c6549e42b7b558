// Stand-in for the gateway client's reply converter (mtopsdk): not the real library.
package mtopsdk.mtop.util;

import com.alibaba.wukong.auth.ExtraTypeProcessor;
import com.alibaba.wukong.auth.JsonCodec;
import com.alibaba.wukong.auth.MappingConfig;
import com.alibaba.wukong.auth.ParseListener;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import mtopsdk.mtop.domain.BaseOutDo;

/**
 * Turns a gateway reply into its out-object with the project's JsonCodec. Reply objects keep
 * their fields private without setters, so names the binder does not match are set on the
 * declared fields directly.
 */
public class MtopConvert {

    private static final class PrivateFields implements ParseListener, ExtraTypeProcessor {
        @Override
        public Type getExtraType(Object object, String key) {
            Field field = field(object, key);
            return field == null ? null : field.getGenericType();
        }

        @Override
        public void processExtra(Object object, String key, Object value) {
            Field field = field(object, key);
            if (field != null) {
                try {
                    field.set(object, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private static Field field(Object object, String key) {
            for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(key);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException e) {
                    // look further up
                }
            }
            return null;
        }
    }

    public static BaseOutDo jsonToOutputDO(byte[] json, Class<?> outClass) {
        if (json == null) {
            return null;
        }
        return JsonCodec.parseTypedWithProcessor(new String(json, StandardCharsets.UTF_8), outClass,
                MappingConfig.getGlobalInstance(), new PrivateFields(), JsonCodec.defaultParseFeatures);
    }
}
