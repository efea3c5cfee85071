package de.velvonia.metaengine.schema;

/**
 * One column of a constraint, with the schema and table it belongs to.
 */
public class DBConstraintColumn {

    private final String _schema;
    private final String _table;
    final String _colName;

    public DBConstraintColumn(String schema, String table, String column) {
        _schema = schema;
        _table = table;
        _colName = column;
    }

    public String getSchema() {
        return _schema;
    }

    public String getTableName() {
        return _table;
    }

    public String getColName() {
        return _colName;
    }
}
