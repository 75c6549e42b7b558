package com.alibaba.wukong.im.context;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.bee.DatabaseUtils;
import com.alibaba.bee.SQLiteStatement;
import com.alibaba.bee.SQLiteStatementWrapper;
import com.alibaba.bee.TableInfo;
import com.alibaba.bee.impl.table.TableEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one entry class in the signed-in user's database, written with the statements
 * DatabaseUtils builds. Where clauses take their values as arguments. Without a signed-in user
 * writes do nothing and reads find nothing.
 */
public class EntryStore<T extends TableEntry> {

    private final Class<T> mClass;

    public EntryStore(Class<T> entryClass) {
        mClass = entryClass;
        IMContext.registerTable(entryClass);
    }

    @SuppressWarnings("unchecked")
    private TableInfo<T> info() {
        return (TableInfo<T>) DatabaseUtils.getTableInfo(mClass);
    }

    /** Inserts the entry, replacing a row that has the same unique key. */
    public boolean replace(T entry) {
        SQLiteDatabase db = IMContext.getInstance().getDatabase();
        if (db == null) {
            return false;
        }
        SQLiteStatement statement = new SQLiteStatementWrapper(db.compileStatement(
                DatabaseUtils.getReplaceStatement(mClass, null)));
        try {
            info().bindValues(statement, entry, false);
            return statement.executeInsert() != -1;
        } finally {
            statement.close();
        }
    }

    /** Writes every column of the entry into the rows the where clause selects; true when any. */
    public boolean update(T entry, String where, String... args) {
        SQLiteDatabase db = IMContext.getInstance().getDatabase();
        if (db == null) {
            return false;
        }
        SQLiteStatement statement = new SQLiteStatementWrapper(db.compileStatement(
                DatabaseUtils.getUpdateStatement(mClass, null) + " WHERE " + where));
        try {
            int next = info().bindValues(statement, entry, false);
            for (String arg : args) {
                statement.bindString(next++, arg);
            }
            return statement.executeUpdateDelete() > 0;
        } finally {
            statement.close();
        }
    }

    public boolean delete(String where, String... args) {
        SQLiteDatabase db = IMContext.getInstance().getDatabase();
        return db != null && db.delete(info().getTableName(), where, args) > 0;
    }

    public List<T> query(String where, String orderBy, String... args) {
        List<T> out = new ArrayList<T>();
        SQLiteDatabase db = IMContext.getInstance().getDatabase();
        if (db == null) {
            return out;
        }
        Cursor cursor = db.query(info().getTableName(), info().getColumnNames(), where, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                out.add(info().fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    public T queryOne(String where, String... args) {
        List<T> rows = query(where, null, args);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
