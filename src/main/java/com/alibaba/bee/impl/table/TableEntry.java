package com.alibaba.bee.impl.table;

/**
 * A row class: its fields marked with {@link DBColumn} are the table's columns, and
 * {@link DBTable} names the table.
 */
public abstract class TableEntry {
}
