package com.alibaba.wukong.auth;

import com.laiwang.idl.FieldId;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldIdChecker {

    /**
     * Is a marshalField or not ??? <br/>
     * 1, field is annotated with FieldId <br/>
     * 2, field is public <br/>
     * 3, field is not static <br/>
     */
    public static boolean isMarshalField(Field field) {
        // An annotated field is still skipped if it is private or static, and this happens
        // silently.
        if (!field.isAnnotationPresent(FieldId.class)) {
            return false;
        }
        int mod = field.getModifiers();
        return (Modifier.isPublic(mod)) && (!Modifier.isStatic(mod));
    }

}
