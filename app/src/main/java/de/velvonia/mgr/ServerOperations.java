package de.velvonia.mgr;

import de.velvonia.mgr.readonly.ProductionWriteException;
import de.melbedor.cachemonitor.config.Server;
import lombok.SneakyThrows;

/**
 * Central capability checks for database server operations.
 */
public final class ServerOperations {

    /**
     * Checks whether the server uses a supported InterSystems dialect (Cache/IRIS).
     *
     * @param server The server to check
     *
     * @return true if it is a cache or iris server entry
     */
    public static boolean isSupportedServer(final Server server) {
        // Either check is enough. Anything that is neither Cache nor IRIS counts as unsupported.
        return ServerTypeChecks.isCacheServer(server) || ServerTypeChecks.isIrisServer(server);
    }

    /**
     * Formats a standard unavailable message for an operation.
     *
     * @param operation Operation name
     *
     * @return Formatted message
     */
    public static String unavailableMessage(final String operation) {
        return operation + " is not available for this server type.\n\n" + "The operation is implemented for InterSystems Cache and IRIS servers only.";
    }

    /**
     * Refuses write operations on a read-only server.
     *
     * @param server Current server, may be null
     * @param why    message of the exception
     */
    @SneakyThrows
    public static void requireWritable(final Server server, final String why) {
        // A null server is treated as writable and nothing is thrown.
        if (server != null && server.isReadOnly()) {
            // @SneakyThrows lets this exception leave the method without a throws clause, even if
            // it is a checked exception.
            throw new ProductionWriteException(why);
        }
    }
}
