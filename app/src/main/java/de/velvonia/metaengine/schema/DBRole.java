package de.velvonia.metaengine.schema;

/**
 * One role: a row of Security.Roles_List.
 */
public class DBRole {

    private final String _name;

    public DBRole(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
