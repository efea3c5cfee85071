package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.ConnectionStringParser;
import de.velvonia.mgr.CloudServiceGuard;
import de.melbedor.cachemonitor.config.Server;
import de.melbedor.cachemonitor.config.Server.CloudTarget;

/** Encapsulates jdbc-specific catalog switching decisions. */
public final class CatalogSwitchPolicy {

	/** Singleton result for NO_OP action. */
    private static final CatalogSwitchResult NO_OP_RESULT = new CatalogSwitchResult(CatalogSwitchAction.NO_OP, null);
    
    /** Singleton result for SET_CATALOG action. */
    private static final CatalogSwitchResult SET_CATALOG_RESULT = new CatalogSwitchResult(CatalogSwitchAction.SET_CATALOG, null);

    /**
     * Returns whether switching catalog (database) on this connection is allowed.
     * <ul>
     *   <li>no server: allow switch</li>
     *   <li>configured cloud product: per {@link CloudTarget#allowsCatalogSwitch()}</li>
     *   <li>Cloud detection off (on-prem tool): always allow</li>
     *   <li>otherwise: only when the URL identifies an Azure SQL Managed Instance</li>
     * </ul>
     */
    public static boolean canSwitchCatalog(Server server) {
        // Without a server nothing restricts switching.
        if (server == null)
            return true;
        var target = server.getCloudTarget();
        // An explicitly configured cloud target wins over detection from the URL.
        if (target != CloudTarget.NONE)
            return target.allowsCatalogSwitch();
        if (!CloudServiceGuard.isCloudService(server))
            return true;   // not a cloud service: always switchable
		// resolve the product from the URL so the Managed Instance branch is honoured
        CloudTarget target2 = ConnectionStringParser.cloudTargetFromUrl(server.getJdbcUrl());

		// Only a URL recognised as Managed Instance is switchable; any other or unrecognised
		// product returns false.
		if 
            (target2 == CloudTarget.AZURE_SQL_MANAGED_INSTANCE)
			return true;
        else
            return false;

        
    }

    /**
     * Decides how a requested catalog switch is handled: no-op when no catalog is requested
     * or it is already the current one, SET_CATALOG when the driver already changed the
     * database, otherwise a rejection explaining that the connection is bound to a single
     * database.
     */
    public static CatalogSwitchResult decideSwitch(boolean drvChanged, String ctlBefore, String catalog) {
        // A null catalog means nothing was requested, so drvChanged is ignored here.
        if (catalog == null)
            return NO_OP_RESULT;
        // Checked before the name comparison, so a driver-side change yields SET_CATALOG even when
        // the names match.
        if (drvChanged)
            return SET_CATALOG_RESULT;
        // Case-insensitive: "Sales" against "sales" counts as already current.
        if (ctlBefore != null && ctlBefore.equalsIgnoreCase(catalog)) {
            return NO_OP_RESULT; // catalog already current
        }
        
        // A null current catalog is shown as a placeholder text in the message.
        String before = ctlBefore == null ? "(unbekannt)" : ctlBefore;
        return new CatalogSwitchResult(CatalogSwitchAction.REJECT, "This connection is bound to a single database" + " (currently '" + before + "') and cannot switch to '" + catalog + "'." + " Azure SQL Database and Microsoft Fabric do not support USE" + " to change databases (SQL Server error 40508) -" + " open a new connection with the target database selected instead.");
    }
}
