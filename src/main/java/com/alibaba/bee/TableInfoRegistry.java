/*
 * Caches one TableInfo per entry class and builds it by reflection on first request: each field
 * carrying DBColumn becomes a ColumnInfo, and DBTable supplies the table name. The shared instance
 * keeps its map in a ConcurrentHashMap, so any thread can read the built entries.
 */
package com.alibaba.bee;

import com.alibaba.bee.impl.table.DBColumn;
import com.alibaba.bee.impl.table.DBTable;
import com.alibaba.bee.impl.table.TableEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TableInfo of each entry class, read from its annotations on first use.
 */
public class TableInfoRegistry {

    private static final TableInfoRegistry sInstance = new TableInfoRegistry();

    private final Map<Class<?>, TableInfo<?>> infos = new ConcurrentHashMap<Class<?>, TableInfo<?>>();

    public static TableInfoRegistry getInstance() {
        return sInstance;
    }

    /** The table of an entry class; null for a class without {@link DBTable}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TableInfo<?> get(Class<? extends TableEntry> clazz) {
        // The annotation is read on every call, even on a cache hit; a class without DBTable is
        // never cached, and the call returns null.
        TableInfo<?> info = infos.get(clazz);
        DBTable table = clazz.getAnnotation(DBTable.class);
        if (info == null && table != null) {
            List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
            // Only fields declared on this class are scanned, not superclass fields, and the
            // column order is whatever order getDeclaredFields returns.
            for (Field field : clazz.getDeclaredFields()) {
                DBColumn column = field.getAnnotation(DBColumn.class);
                if (column == null) {
                    continue;
                }
                field.setAccessible(true);
                ColumnInfo ci = new ColumnInfo(field);
                ci.name = column.name();
                ci.isPrimaryKey = column.primaryKey();
                ci.nullable = column.nullable();
                // An empty annotation value means no DEFAULT and is stored as null.
                ci.defaultValue = column.defaultValue().isEmpty() ? null : column.defaultValue();
                ci.indexes = column.indexes();
                ci.uniqueIndexes = column.uniqueIndexes();
                columns.add(ci);
            }
            info = new TableInfo(clazz, table.name(), columns);
            // Two threads may build the same info at once; the later put wins, and both are built
            // from the same annotations.
            infos.put(clazz, info);
        }
        return info;
    }
}
