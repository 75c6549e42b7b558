/*
 * Runtime-retained type annotation with include and exclude name lists, a scoped flag, a target
 * class that defaults to Void.class, and an active flag; both flags default to true.
 */
package com.alibaba.wukong.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClassConfig {

    public String[] includes() default {};

    public String[] excludes() default {};

    public boolean scoped() default true;

    public Class<?> type() default Void.class;

    public boolean active() default true;


}
