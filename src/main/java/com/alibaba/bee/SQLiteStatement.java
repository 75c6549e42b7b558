/*
 * Declares a compiled statement whose arguments are bound by index and which is then run as a
 * plain execution, an insert, an update or delete, or a single-value query.
 */
package com.alibaba.bee;

/**
 * A compiled SQL statement with bound arguments.
 */
public interface SQLiteStatement {

    void execute();

    long executeInsert();

    long executeUpdateDelete();

    long simpleQueryForLong();

    String simpleQueryForString();

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    void clearBindings();

    void bindAllArgsAsStrings(String... bindArgs);

    void close();
}
