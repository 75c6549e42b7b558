package com.alibaba.bee;

import java.lang.reflect.Field;

/**
 * One column of a table: its name and SQL definition, and the entry field it maps.
 */
public class ColumnInfo {

    /** The Java type of a column's field, and the SQL type it is stored as. */
    public static class ColumnType {
        private final Class<?> javaType;

        ColumnType(Class<?> javaType) {
            this.javaType = javaType;
        }

        public DataType getDataType() {
            if (javaType == String.class) {
                return DataType.TEXT;
            }
            if (javaType == double.class || javaType == float.class || javaType == Double.class || javaType == Float.class) {
                return DataType.REAL;
            }
            if (javaType == byte[].class) {
                return DataType.BLOB;
            }
            return DataType.INTEGER;
        }
    }

    public String name;
    public boolean isPrimaryKey;
    public ColumnType type;
    public String defaultValue;
    public boolean nullable;
    public String[] indexes;
    public String[] uniqueIndexes;
    final Field field;

    ColumnInfo(Field field) {
        this.field = field;
        this.type = new ColumnType(field.getType());
    }
}
