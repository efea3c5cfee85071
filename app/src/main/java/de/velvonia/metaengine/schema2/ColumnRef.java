/*
 * Pairs a resolved table key with a column name; SqlColumnAnalyzer builds and returns these.
 */
package de.velvonia.metaengine.schema2;

final class ColumnRef {
    final String table;
    final String column;

    ColumnRef(String table, String column) {
        this.table = table;
        this.column = column;
    }
}
