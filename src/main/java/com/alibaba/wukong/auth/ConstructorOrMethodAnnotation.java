/*
 * Marker annotation with no members, kept at runtime and allowed only on constructors and methods.
 */
package com.alibaba.wukong.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConstructorOrMethodAnnotation {
}
