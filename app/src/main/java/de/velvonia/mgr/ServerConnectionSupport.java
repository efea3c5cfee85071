/*
 * True only for servers that ServerTypeChecks classifies as either a cache server or an IRIS
 * server.
 */
package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

public final class ServerConnectionSupport {

    public static boolean isNativeProtocolSupported(final Server server) {
        return ServerTypeChecks.isCacheServer(server) || ServerTypeChecks.isIrisServer(server);
    }
}
