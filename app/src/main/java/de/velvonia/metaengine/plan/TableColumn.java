package de.velvonia.metaengine.plan;

/** Compact JSON-plan field-to-column reference used only while one plan is processed. */
final class TableColumn {
  final String tableName;
  final String collation;

  /**
   * The two fields are joined as a "table.column" index key.
   */
  TableColumn(String tableName, String collation) {
    this.tableName = tableName;
    this.collation = collation;
  }
}
