/*
 * Adapts Android's SQLiteStatement to this package's SQLiteStatement interface by forwarding each
 * call unchanged to the wrapped statement. Bind positions are 1-based, as in the Android API.
 */
package com.alibaba.bee;

import android.annotation.TargetApi;
import android.os.Build;

public class SQLiteStatementWrapper implements SQLiteStatement {

  private android.database.sqlite.SQLiteStatement statement;

  public SQLiteStatementWrapper(android.database.sqlite.SQLiteStatement statement) {
    this.statement = statement;
  }

  @Override
  public void execute() {
    statement.execute();
  }

  @Override
  public long executeInsert() {
    return statement.executeInsert();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public long executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }

  @Override
  public long simpleQueryForLong() {
    return statement.simpleQueryForLong();
  }

  @Override
  public String simpleQueryForString() {
    return statement.simpleQueryForString();
  }

  @Override
  public void bindNull(int index) {
    statement.bindNull(index);
  }

  @Override
  public void bindLong(int index, long value) {
    statement.bindLong(index, value);
  }

  @Override
  public void bindDouble(int index, double value) {
    statement.bindDouble(index, value);
  }

  @Override
  public void bindString(int index, String value) {
    statement.bindString(index, value);
  }

  @Override
  public void bindBlob(int index, byte[] value) {
    statement.bindBlob(index, value);
  }

  @Override
  public void clearBindings() {
    statement.clearBindings();
  }

  /**
   * Binds bindArgs[i-1] to position i, from the last argument back to the first. A null array
   * binds nothing and leaves earlier bindings in place.
   */
  @Override
  public void bindAllArgsAsStrings(String... bindArgs) {
    if (bindArgs != null) {
        for (int i = bindArgs.length; i != 0; i--) {
          bindString(i, bindArgs[i - 1]);
        }
    }
  }

  @Override
  public void close() {
      statement.close();
  }
}
