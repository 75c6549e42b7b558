/*
 * Builds SQLite statement text (create, drop, clear, insert, replace, update, add column, create
 * index) from the column metadata registered for a TableEntry class, and pulls a table name back
 * out of simple SQL text. Metadata comes through getTableInfo, which rejects unregistered classes.
 * The builders walk the columns in the order getColumns returns them, so placeholder positions in
 * insert and update text follow that order and values must be bound the same way. An empty
 * tableName argument falls back to the registered table name.
 */
package com.alibaba.bee;

import android.text.TextUtils;

import com.alibaba.bee.impl.table.TableEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseUtils {
  /**
   * These values index CONFLICT_VALUES and choose the OR clause placed between INSERT and INTO;
   * for example, 5 yields INSERT OR REPLACE INTO.
   */
  public static final int CONFLICT_NONE = 0;
  public static final int CONFLICT_ROLLBACK = 1;
  public static final int CONFLICT_ABORT = 2;
  public static final int CONFLICT_FAIL = 3;
  public static final int CONFLICT_IGNORE = 4;
  public static final int CONFLICT_REPLACE = 5;

  /**
   * 指定数据插入表的时候，冲突的解决方案
   */
  private final static String[] CONFLICT_VALUES = new String[] {
      "",
      " OR ROLLBACK ",
      " OR ABORT ",
      " OR FAIL ",
      " OR IGNORE ",
      " OR REPLACE "
  };

  /**
   * Delegates to Android's escaper, which wraps the text in single quotes and doubles any quote
   * inside it, so generated table names appear as quoted literals.
   */
  public static void appendEscapedString(StringBuilder sb, String sqlString) {
    android.database.DatabaseUtils.appendEscapedSQLString(sb, sqlString);
  }

  /**
   * Only null or zero-length input gets the default; a whitespace-only value is returned as is.
   */
  public static String defaultIfBlank(String value, String defaultValue) {
    return ((value == null) || (value.length() == 0)) ? defaultValue : value;
  }

  /**
   * Null, empty or non-numeric text yields 0, so a malformed index sequence number sorts as 0
   * instead of failing.
   */
  public static int toInt(String value) {
    int res = 0;

    if (!TextUtils.isEmpty(value)) {
      try {
        res = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        // DO nothing
      }
    }

    return res;
  }

  /**
   * Produces CREATE TABLE IF NOT EXISTS 'name'(...) with each column's definition from
   * appendColumnArg, separated by commas.
   */
  public static String getCreateTableStatement(Class<? extends TableEntry> clazz,
                                               String tableName) {
    TableInfo<?> tableInfo = getTableInfo(clazz);
    if (TextUtils.isEmpty(tableName)) {
      tableName = tableInfo.getTableName();
    }

    StringBuilder s = new StringBuilder(256);// rough estimation.
    s.append("CREATE TABLE IF NOT EXISTS ");
    appendEscapedString(s, tableName);
    s.append('(');

    // The flag starts true so the first column gets no leading comma.
    boolean comma = true;
    for (ColumnInfo ci : tableInfo.getColumns()) {
      if (comma) {
        comma = false;
      } else {
        s.append(",");
      }
      appendColumnArg(ci, s);
    }
    s.append(')');

    return s.toString();
  }

  public static String getDropTableStatement(String tableName) {
    StringBuilder s = new StringBuilder(32);
    s.append("DROP TABLE IF EXISTS ");
    appendEscapedString(s, tableName);
    return s.toString();
  }

  public static String getClearTableStatement(String tableName) {
    StringBuilder sb = new StringBuilder();
    sb.append("DELETE FROM ");
    appendEscapedString(sb, tableName);
    return sb.toString();
  }

  /**
   * Unlike the table statements, the index name is appended without escaping.
   */
  public static String getDropIndexStatement(String indexName) {
    return "DROP INDEX " + indexName;
  }

  /**
   * Primary key columns are left out of the column list.
   */
  public static String getInsertStatement(Class<? extends TableEntry> clazz, String tableName) {
    return getInsertWithOnConflict(clazz, tableName, CONFLICT_NONE);
  }

  public static String getReplaceStatement(Class<? extends TableEntry> clazz, String tableName) {
    return getInsertWithOnConflict(clazz, tableName, CONFLICT_REPLACE);
  }

  /**
   * This is the only public variant that keeps the primary key column, so a row carrying an
   * existing id takes the place of that row.
   */
  public static String getReplaceStatementWithId(Class<? extends TableEntry> clazz, String tableName) {
    return getInsertWithOnConflict(getTableInfo(clazz), tableName, CONFLICT_REPLACE, true);
  }

  /**
   * onConflictAlgorithm must be one of the CONFLICT_ constants; a value outside 0 to 5 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getInsertWithOnConflict(Class<? extends TableEntry> clazz, String tableName,
                                               int onConflictAlgorithm) {
    return getInsertWithOnConflict(getTableInfo(clazz), tableName, onConflictAlgorithm, false);
  }


  /**
   * Builds the column list and the placeholder list in step. For columns id (primary key), name
   * and age with includePrimaryId false, the text is INSERT INTO 'tbl'(name,age) VALUES (?,?).
   */
  private static String getInsertWithOnConflict(TableInfo<?> tableInfo, String tableName,
                                                int onConflictAlgorithm, boolean includePrimaryId) {
    if (TextUtils.isEmpty(tableName)) {
      tableName = tableInfo.getTableName();
    }

    StringBuilder sb = new StringBuilder(128);

    sb.append("INSERT");
    sb.append(CONFLICT_VALUES[onConflictAlgorithm]);
    sb.append(" INTO ");
    appendEscapedString(sb, tableName);
    sb.append('(');

    boolean comma = true;
    // Gets one ? per included column, so the placeholder count always matches the column count.
    StringBuilder values = new StringBuilder(32/* rough estimation. */);
    for (ColumnInfo col : tableInfo.getColumns()) {
      if (!col.isPrimaryKey || includePrimaryId) {
        if (comma) {
          values.append("?");
          comma = false;
        } else {
          sb.append(",");
          values.append(",?");
        }

        sb.append(col.name);
      }
    }

    sb.append(") VALUES (");
    sb.append(values);
    sb.append(')');

    return sb.toString();
  }

  /**
   * 更新表
   */
  public static String getUpdateStatement(Class<? extends TableEntry> clazz, String tableName) {
    TableInfo<?> tableInfo = getTableInfo(clazz);
    return getUpdateStatement(tableInfo, tableName);
  }

  /**
   * Writes one name=? per non-key column, for example UPDATE 'tbl' SET name=?,age=?. No WHERE
   * clause is built here, so any condition added later binds after these placeholders.
   */
  private static String getUpdateStatement(TableInfo<? extends TableEntry> tableInfo,
                                           String tableName) {
    if (TextUtils.isEmpty(tableName)) {
      tableName = tableInfo.getTableName();
    }

    StringBuilder sb = new StringBuilder(128);

    sb.append("UPDATE ");
    appendEscapedString(sb, tableName);
    sb.append(" SET ");

    boolean comma = true;
    for (ColumnInfo col : tableInfo.getColumns()) {
      // 不更新ID
      if (!col.isPrimaryKey) {
        if (comma) {
          comma = false;
        } else {
          sb.append(",");
        }

        sb.append(col.name).append("=?");
      }
    }

    return sb.toString();
  }

  /**
   * A primary key column always becomes INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ignoring its
   * declared type, default and nullable flag. Every other column gets its type, then an optional
   * DEFAULT, then NOT NULL, in that order.
   */
  private static void appendColumnArg(ColumnInfo columnType, StringBuilder s) {
    DataType dt = columnType.type.getDataType();

    s.append(columnType.name);

    // 主键处理
    if (columnType.isPrimaryKey) {
      s.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT");
    } else {
      s.append(" ").append(dt.getValue());


      String defaultValueObj = columnType.defaultValue;
      if (defaultValueObj != null) {
        s.append(" DEFAULT ");
        // Only TEXT defaults are quoted; other defaults are written as they are, such as a bare 0.
        if (dt == DataType.TEXT) {
          appendEscapedString(s, defaultValueObj.toString());
        } else {
          s.append(defaultValueObj);
        }
      }

      if (!columnType.nullable) {
        s.append(" NOT NULL");
      }
    }
  }

  /**
   * Returns null for a null column; otherwise it reuses the same column clause that CREATE TABLE
   * uses.
   */
  public static String getAddColumnStatement(String tableName, ColumnInfo column) {
    if (column == null) {
      return null;
    } else {
      StringBuilder s = new StringBuilder(128);

      s.append("ALTER TABLE ");
      appendEscapedString(s, tableName);
      s.append(" ADD ");
      appendColumnArg(column, s);

      return s.toString();
    }
  }


  /**
   * 根据实体获取表字段名
   */

  public static String[] getColumnNames(Class<? extends TableEntry> clazz) {
    return getTableInfo(clazz).getColumnNames();
  }

  /**
   * 根据查询SQL获取表名。注意：建议优化以避免一些特殊SQL语句截取失败，如2张表做union查询时候只会截取到第一张表的表名。
   */
  public static String getTableName(String sql) {
    String tableName = null;
    sql = sql.trim();
    int sqlLength = sql.length();


    // Statements shorter than 12 characters after trimming are rejected before any fixed offsets
    // are used.
    if (sqlLength < 12) {
      return null;
    }

    String prefixSql = sql.substring(0, 3).toUpperCase();

    // For INSERT INTO t1(a) VALUES(?), the search for "(" starts at 14 and finds it there, temp is
    // " INTO t1", and insIndex is 0. Adding 12 (the 6-character offset of temp plus the length of
    // " INTO ") gives the name t1 from 12 up to 14.
    if (prefixSql.equals("INS") || prefixSql.equals("REP")) {
      int firstIndex = sql.indexOf("(", 14);
      if (firstIndex != -1) {
        String temp = sql.substring(6, firstIndex);
        int insIndex = temp.toUpperCase().indexOf(" INTO ");
        if (insIndex != -1) {
          tableName = sql.substring(insIndex + 12, firstIndex).trim();
          tableName = trimQuotes(tableName);
        }
      }
    } else if (prefixSql.equals("SEL")) {
      String upperSql = sql.toUpperCase();
      int firstIndex = upperSql.indexOf(" FROM ", 8);
      if (firstIndex != -1) {
        firstIndex += 6;
        String temp = upperSql.substring(firstIndex).trim();
        // offset counts the spaces that trim removed after FROM, so indexes found in the
        // uppercased temp map back onto the original-case sql. For SELECT * FROM users WHERE id=1,
        // firstIndex is 14, offset is 0 and the first space is at 5, giving users in its original
        // case.
        int offset = sqlLength - firstIndex - temp.length();
        int firstSpaceIndex = temp.indexOf(" ");
        firstSpaceIndex = firstSpaceIndex == -1 ? temp.length() : firstSpaceIndex;
        tableName = sql.substring(firstIndex, firstSpaceIndex + firstIndex + offset)
            .trim();
        if (tableName.endsWith(";")) {
          tableName = tableName.substring(0, tableName.length() - 1);
        }
        tableName = trimQuotes(tableName);
      }
    } else if (prefixSql.equals("DRO")) {
      int beginIndex = 5;
      String temp = sql.substring(beginIndex);
      // The name is the text after the last space, so DROP TABLE IF EXISTS 'tbl'; yields tbl once
      // the semicolon and quotes are stripped.
      if (temp.toUpperCase().startsWith("TABLE")) {
        int firstSpaceIndex = sql.lastIndexOf(" ");
        if (firstSpaceIndex != -1) {
          tableName = sql.substring(firstSpaceIndex + 1);
          if (tableName.endsWith(";")) {
            tableName = tableName.substring(0, tableName.length() - 1);
          }
          tableName = trimQuotes(tableName);
        }
      }
    }

    return tableName;
  }

  /**
   * Removes one pair of surrounding single quotes, matching what appendEscapedString adds;
   * single-character or unquoted tokens come back unchanged.
   */
  private static String trimQuotes(String tokenName) {
    int len = tokenName.length();

    if ((len > 1) && (tokenName.charAt(0) == '\'') && (tokenName.charAt(len - 1) == '\'')) {
      return tokenName.substring(1, len - 1);
    }

    return tokenName;
  }

  /**
   * Looks the class up in the TableInfoRegistry singleton and throws IllegalArgumentException
   * rather than returning null for an unregistered class.
   */
  public static TableInfo<?> getTableInfo(Class<? extends TableEntry> clazz) {
    TableInfo<?> tableInfo = TableInfoRegistry.getInstance().get(clazz);
    if (tableInfo == null) {
      throw new IllegalArgumentException(
          "Class " + clazz.getSimpleName() + " is not a valid TableEntry");
    }

    return tableInfo;
  }

  public static List<String> getCreateIndexStatements(Class<? extends TableEntry> clazz, String tableName) {
    List<String> list = new ArrayList<String>();
    TableInfo<?> tableInfo = getTableInfo(clazz);

    Map<String, List<IndexInfo>> idxMap = new HashMap<String, List<IndexInfo>>();
    Map<String, List<IndexInfo>> uidxMap = new HashMap<String, List<IndexInfo>>();
    // Index names are prefixed with the tableName argument before the fallback below, so only a
    // non-null argument changes the index names.
    for (ColumnInfo col : tableInfo.getColumns()) {
      addIndexInfo(tableName, col, idxMap/* Normal Index */, false);
      addIndexInfo(tableName, col, uidxMap/* Unique Index */, true);
    }

    if (TextUtils.isEmpty(tableName)) {
      tableName = tableInfo.getTableName();
    }

    // Normal indexes are emitted before unique ones; within each group the order follows HashMap
    // iteration.
    addCreateIndexStatements(tableName, list, idxMap, false/* Normal Index */);
    addCreateIndexStatements(tableName, list, uidxMap, true/* Unique Index */);

    return list;
  }

  private static void addCreateIndexStatements(String table, List<String> list,
                                               Map<String, List<IndexInfo>> mapIdx, boolean isUnique) {
    StringBuilder sqlBuffer = new StringBuilder(128);// rough estimation.

    // Emits one statement per index name. For example, with a null table name, entries a:2 on
    // column x and a:1 on column y give CREATE INDEX IF NOT EXISTS a ON 'tbl'(y,x).
    for (Map.Entry<String, List<IndexInfo>> entryIdx : mapIdx.entrySet()) {
      sqlBuffer.append("CREATE ");// CREATE INDEX 或CREATE UNIQUE INDEX
      if (isUnique) {
        sqlBuffer.append("UNIQUE ");
      }

      sqlBuffer.append("INDEX IF NOT EXISTS ").append(entryIdx.getKey()).append(" ON ");
      appendEscapedString(sqlBuffer, table);
      sqlBuffer.append('(');

      List<IndexInfo> listIdx = entryIdx.getValue();
      Collections.sort(listIdx, new Comparator<IndexInfo>() {
        @Override
        public int compare(IndexInfo obj1, IndexInfo obj2) {
          // Sorts ascending by seq; equal seq values keep their column order because
          // Collections.sort is stable.
          return obj1.seq - obj2.seq;
        }
      });

      boolean comma = true;
      for (IndexInfo a : listIdx) {
        if (comma) {
          comma = false;
        } else {
          sqlBuffer.append(",");
        }

        sqlBuffer.append(a.columnName);
      }

      sqlBuffer.append(')');
      list.add(sqlBuffer.toString());

      // Clears the shared buffer so the next index statement starts empty.
      sqlBuffer.setLength(0);
    }
  }

  private static void addIndexInfo(String tableName, ColumnInfo columnType,
                                   Map<String, List<IndexInfo>> mapIdx, boolean isUnique) {
    // Each entry has the form name or name:seq. An entry that is empty or starts with ':' is
    // skipped, and a missing or unparsable seq counts as 0. For example, idx_a:2 on column b with
    // tableName t adds (b, 2) under t_idx_a.
    String[] values = (isUnique == false) ? columnType.indexes : columnType.uniqueIndexes;
    if (values == null) {
      return;
    }

    for (String string : values) {
      if (TextUtils.isEmpty(string)) {
        continue;
      }

      int index = string.indexOf(":");
      if (String.valueOf(string.charAt(0)).equals(":")) {
        continue;
      }

      String name = null;
      int seq = 0;

      if (index == -1) {
        name = string;
      } else {
        name = string.substring(0, index);
        seq = toInt(string.substring(index + 1));
      }

      name = name.trim();
      if (tableName != null) {
        name = tableName + '_' + name;
      }

      List<IndexInfo> list = mapIdx.get(name);
      if (list == null) {
        list = new ArrayList<>();
        mapIdx.put(name, list);
      }

      list.add(new IndexInfo(columnType.name, seq));
    }
  }

  /**
   * Pairs a column name with its position inside one named index.
   */
  static class IndexInfo {
    String columnName;
    int seq;
    public IndexInfo(String columnName, int seq){
      this.columnName = columnName;
      this.seq = seq;
    }
  }
}
