package de.velvonia.metaengine.schema;

import java.io.Serializable;

import workbench.db.DbMetadata;

/**
 * Base of the schema objects. Holds the qualified name, which stays null until a subclass calls
 * initQualifiedName.
 */
public abstract class DBObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _qualifiedName;

    /**
     * Stores "schema.name", or just "name" when the schema is null or empty. Nothing is quoted,
     * because the result serves as a map key and as a class-name lookup on the server; md is not
     * used and may be null.
     */
    protected void initQualifiedName(String schema, String name, DbMetadata md) {
        _qualifiedName = (schema == null || schema.isEmpty()) ? name : schema + "." + name;
    }

    public String getQualifiedName() {
        return _qualifiedName;
    }
}
