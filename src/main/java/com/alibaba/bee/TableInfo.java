/*
 * Holds one table's metadata and converts between entry objects and SQL. bindValues reads each
 * mapped field by reflection and binds it to a statement. fromCursor builds a fresh entry through
 * its no-argument constructor and fills its fields from the cursor's current row. Both walk the
 * same column list in its stored order, so argument positions follow that order. TableInfoRegistry
 * builds these from the entry class's annotations.
 */
package com.alibaba.bee;

import android.database.Cursor;

import com.alibaba.bee.impl.table.TableEntry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * A table: its name, its columns in declaration order, and the mapping of an entry's fields to
 * statement arguments and cursor rows.
 */
public class TableInfo<T extends TableEntry> {

    private final Class<T> entryClass;
    private final String tableName;
    /**
     * Kept by reference, not copied, and getColumns hands out this same list, so changing it
     * changes both binding and reading.
     */
    private final List<ColumnInfo> columns;

    TableInfo(Class<T> entryClass, String tableName, List<ColumnInfo> columns) {
        this.entryClass = entryClass;
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public String[] getColumnNames() {
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).name;
        }
        return names;
    }

    /**
     * Binds the entry's column values in column order, as the insert and update statements of
     * DatabaseUtils expect them; the primary key only with includePrimaryKey. Returns the next
     * argument index.
     */
    public int bindValues(SQLiteStatement statement, T entry, boolean includePrimaryKey) {
        // Statement arguments are numbered from 1.
        int index = 1;
        for (ColumnInfo col : columns) {
            // Skipping the key keeps later arguments packed: with columns id (key), name and age
            // and no key, name binds to 1, age to 2 and the method returns 3.
            if (col.isPrimaryKey && !includePrimaryKey) {
                continue;
            }
            Object value;
            try {
                // Primitive fields come back boxed, which is why the checks below test wrapper
                // classes.
                value = col.field.get(entry);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                statement.bindNull(index);
            } else if (value instanceof String) {
                statement.bindString(index, (String) value);
            } else if (value instanceof byte[]) {
                statement.bindBlob(index, (byte[]) value);
            } else if (value instanceof Boolean) {
                // Booleans are stored as the integers 1 and 0, matching the non-zero test in
                // fromCursor.
                statement.bindLong(index, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                statement.bindDouble(index, ((Number) value).doubleValue());
            } else {
                // Every other value is cast to Number and bound as a long, so Integer, Long, Short
                // and Byte all land here; a value that is not a Number throws ClassCastException.
                statement.bindLong(index, ((Number) value).longValue());
            }
            index++;
        }
        // One past the last bound argument, so a caller can bind further arguments after these.
        return index;
    }

    /** The entry of the cursor's current row (a query of all columns). */
    public T fromCursor(Cursor cursor) {
        try {
            // Requires a no-argument constructor; setAccessible lets a private one be used.
            Constructor<T> constructor = entryClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entry = constructor.newInstance();
            for (ColumnInfo col : columns) {
                // Columns are found by name, so the cursor's column order does not matter; a
                // column missing from the cursor, or NULL in this row, leaves the field at its
                // constructed value.
                int i = cursor.getColumnIndex(col.name);
                if (i < 0 || cursor.isNull(i)) {
                    continue;
                }
                Class<?> type = col.field.getType();
                Object value;
                if (type == String.class) {
                    value = cursor.getString(i);
                } else if (type == byte[].class) {
                    value = cursor.getBlob(i);
                } else if (type == boolean.class || type == Boolean.class) {
                    // Reverses the 1/0 encoding from bindValues: any non-zero value is true.
                    value = cursor.getLong(i) != 0;
                } else if (type == int.class || type == Integer.class) {
                    // int fields need getInt, because field.set will not narrow a Long into an int
                    // field.
                    value = cursor.getInt(i);
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(i);
                } else {
                    value = cursor.getLong(i);
                }
                col.field.set(entry, value);
            }
            return entry;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
