package de.velvonia.mgr.jdbc;

/**
 * Decides what a catalog (database) switch request on a JDBC connection should
 * do. It owns no connections and issues no SQL.
 */
public final class CatalogSwitchRules {

    /**
     * Decisions that carry no message are shared constants and are returned by every call that
     * needs one.
     */
    private static final CatalogDecision noOpResult = new CatalogDecision(CatalogSwitchMode.NO_OP, null);

    private static final CatalogDecision setCatalogResult = new CatalogDecision(CatalogSwitchMode.SET_CATALOG, null);

    /**
     * Decides how a catalog switch to {@code target} should be executed.
     *
     * <ul>
     * <li>{@code target} is {@code null}: {@link CatalogSwitchMode#NO_OP}</li>
     * <li>{@code singleDatabase} is {@code true}:
     * {@link CatalogSwitchMode#SET_CATALOG}</li>
     * <li>{@code target} equals {@code current} (ignoring case):
     * {@link CatalogSwitchMode#NO_OP}</li>
     * <li>otherwise: {@link CatalogSwitchMode#REJECT} with a message for the
     * user</li>
     * </ul>
     *
     * @param singleDatabase
     *                       whether the switch is done via
     *                       {@code Connection.setCatalog}.
     * @param current
     *                       the session's current catalog. May be {@code null}.
     * @param target
     *                       the catalog the switch requests. May be {@code null}.
     * @return the decision. Never {@code null}; a
     *         {@link CatalogSwitchMode#REJECT} decision never carries a
     *         {@code null} message.
     */
    public static CatalogDecision resolveSwitch(boolean singleDatabase, String current, String target) {
        // Order matters. A null target wins over everything else, and singleDatabase wins over the
        // name comparison, so SET_CATALOG is returned even when target equals current.
        if (target == null) {
            return noOpResult;
        }
        if (singleDatabase) {
            return setCatalogResult;
        }
        // A null current never matches, so it always leads to REJECT. Example: current "Sales" and
        // target "SALES" give NO_OP.
        if (current != null && current.equalsIgnoreCase(target)) {
            return noOpResult;
        }
        // Substitutes a placeholder so the message never shows "null".
        String currentName = current == null ? "(unbekannt)" : current;
        return new CatalogDecision(CatalogSwitchMode.REJECT,
                "This connection is bound to a single database (currently '" + currentName
                        + "') and cannot switch to '" + target
                        + "'. Azure SQL Database and Microsoft Fabric do not support USE to change databases "
                        + "(SQL Server error 40508) - open a new connection with the target database selected instead.");
    }
}
