package de.velvonia.metaengine.schema;

/**
 * A stored procedure as listed by DatabaseMetaData.getProcedures.
 */
public class DBStoredPrecedure {

    private final String _schema;
    private final String _name;

    public DBStoredPrecedure(String schemaName, String procedureName) {
        _schema = schemaName;
        _name = procedureName;
    }

    public String getSchema() {
        return _schema;
    }

    public String getName() {
        return _name;
    }
}
