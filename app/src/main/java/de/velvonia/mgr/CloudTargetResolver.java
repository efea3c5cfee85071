package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server.AzureAuthMode;
import de.melbedor.cachemonitor.config.Server.CloudTarget;

import java.util.Locale;
import java.util.Set;

/**
 * Maps a JDBC subprotocol to the matching database cloud target.
 */
public final class CloudTargetResolver {

    /**
     * Subprotocols that mark a cloud connection.
     */
    private static final Set<String> knownSubprotocols = Set.of("jdbc.sqlsrv", "jdbc.azure", "jdbc.fabric");

    /**
     * @param subprotocol JDBC subprotocol or null
     *
     * @return true when this subprotocol targets a cloud database
     */
    public static boolean isCloudSubprotocol(String subprotocol) {
        // The set holds lower-case names, so the check ignores case: 'JDBC.Azure' counts.
        return subprotocol != null && knownSubprotocols.contains(subprotocol.toLowerCase(Locale.ROOT));
    }

    /**
     * @param subprotocol JDBC subprotocol or null
     *
     * @return cloud target inferred from the subprotocol, CloudTarget.NONE otherwise
     */
    public static CloudTarget subprotocolToTarget(String subprotocol) {
        if (subprotocol == null) {
            return CloudTarget.NONE;
        }
        // 'jdbc.sqlsrv' counts as a cloud subprotocol in isCloudSubprotocol but maps to NONE here,
        // as does any unknown name.
        if (subprotocol.equalsIgnoreCase("jdbc.azure")) {
            return CloudTarget.AZURE_SQL_DATABASE;
        }
        if (subprotocol.equalsIgnoreCase("jdbc.fabric")) {
            return CloudTarget.FABRIC_WAREHOUSE;
        }
        return CloudTarget.NONE;
    }

    /**
     * Decides whether a connection is a cloud connection from its subprotocol
     * and cloud-target field alone; the host name is not consulted.
     *
     * @param subprotocol   JDBC subprotocol or null
     * @param currentTarget cloud target field, CloudTarget.NONE or null to rely on the subprotocol alone
     *
     * @return true when the connection is a recognised cloud target
     */
    public static boolean isCloudConnection(String subprotocol, CloudTarget currentTarget) {
        // Either a cloud subprotocol or any target other than NONE is enough.
        return isCloudSubprotocol(subprotocol) || (currentTarget != null && currentTarget != CloudTarget.NONE);
    }

    /**
     * @param subprotocol   JDBC subprotocol or null
     * @param currentTarget cloud target field, may be null
     *
     * @return true when a cloud target is set but the subprotocol is not a cloud subprotocol
     */
    public static boolean isUnknownCloudTarget(String subprotocol, CloudTarget currentTarget) {
        // A null subprotocol also counts as not cloud, so a set target with no subprotocol is
        // flagged.
        return currentTarget != null && currentTarget != CloudTarget.NONE && !isCloudSubprotocol(subprotocol);
    }

    /**
     * @param subprotocol JDBC subprotocol or null
     * @param target      cloud-target field under test
     * @param authMode    effective sign-in mode for that target
     *
     * @return true when a Fabric cloud connection does NOT use Entra ID sign-in -
     *         Microsoft Fabric accepts Entra ID only, so any other sign-in mode
     *         cannot work for that endpoint
     */
    public static boolean isFabricWithoutEntra(String subprotocol, CloudTarget target, AzureAuthMode authMode) {
        // This is false whenever an input is null or the subprotocol is not a cloud one, so only a
        // complete Fabric entry is flagged.
        return isCloudSubprotocol(subprotocol) && target != null && target.isFabric() && authMode != null && !authMode.isEntraId();
    }
}
