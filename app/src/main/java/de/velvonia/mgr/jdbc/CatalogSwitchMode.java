package de.velvonia.mgr.jdbc;

/**
 * How a catalog (database) switch request on a JDBC connection should be
 * executed; see {@link CatalogSwitchRules}.
 */
public enum CatalogSwitchMode {
    /**
     * Nothing to do.
     */
    NO_OP,

    /**
     * Switch via {@code Connection.setCatalog(String)}.
     */
    SET_CATALOG,

    /**
     * The switch is refused.
     */
    REJECT
}
