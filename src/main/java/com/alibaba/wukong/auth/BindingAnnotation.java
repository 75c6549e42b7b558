/*
 * Runtime-retained annotation for methods, fields and parameters, holding a name, a description,
 * required and enabled flags that default to true, and nested ParamConfig entries.
 */
package com.alibaba.wukong.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface BindingAnnotation {

    public String name() default "";

    public String description() default "";

    public boolean required() default true;

    public boolean enabled() default true;

    public ParamConfig[] params() default {};

}
