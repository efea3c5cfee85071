/*
 * Classifies servers: both checks reject null, QueryCloudV2 and JDBC connections and differ only
 * on isIRIS(), so at most one returns true.
 */
package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

/**
 * Small utility class for checking server types.
 */
final class ServerTypeChecks {

    static boolean isCacheServer(final Server server) {
        return server != null &&
                !server.isQueryCloudV2() &&
                !server.isJDBCConnection() &&
                !server.isIRIS();
    }

    static boolean isIrisServer(final Server server) {
        return server != null &&
                !server.isQueryCloudV2() &&
                !server.isJDBCConnection() &&
                server.isIRIS();
    }
}
