package com.alibaba.bee.impl.table;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A column of a {@link TableEntry}. Index entries are "name" or "name:seq" (the column's place
 * in a composite index).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBColumn {
    String name();

    boolean primaryKey() default false;

    boolean nullable() default true;

    /** The column's DEFAULT, or "" for none. */
    String defaultValue() default "";

    String[] indexes() default {};

    String[] uniqueIndexes() default {};
}
