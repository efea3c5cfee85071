package de.velvonia.metaengine.schema;

/**
 * One user: a row of Security.Users_Detail.
 */
public class DBUser {

    private final String _name;
    private final String _fullName;
    private final String _comment;
    private final boolean _enabled;
    private final String _expirationDate;
    private final String _roles;
    private final String _grantedRoles;
    private final String _namespace;
    private final String _createUsername;

    public DBUser(String name, String fullName, String comment, boolean enabled, String expirationDate, String roles,
                  String grantedRoles, String namespace, String createUsername) {
        _name = name;
        _fullName = fullName;
        _comment = comment;
        _enabled = enabled;
        _expirationDate = expirationDate;
        _roles = roles;
        _grantedRoles = grantedRoles;
        _namespace = namespace;
        _createUsername = createUsername;
    }

    public String getName() {
        return _name;
    }

    public String getFullName() {
        return _fullName;
    }

    public String getComment() {
        return _comment;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public String getExpirationDate() {
        return _expirationDate;
    }

    public String getRoles() {
        return _roles;
    }

    public String getGrantedRoles() {
        return _grantedRoles;
    }

    public String getNamespace() {
        return _namespace;
    }

    public String getCreateUsername() {
        return _createUsername;
    }
}
