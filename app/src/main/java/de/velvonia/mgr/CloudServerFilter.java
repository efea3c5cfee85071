package de.velvonia.mgr;

import de.melbedor.cachemonitor.config.Server;

/**
 * A server predicate built on the server-kind checks.
 */
public final class CloudServerFilter
{

    /**
     * True when the server is a native Caché or an IRIS server.
     */
    public static boolean isCloudTarget(Server server)
    {
        // Either check is enough; a server that is neither is no cloud target.
        if (!ServerKinds.isNativeCache(server) && !ServerKinds.isIris(server))
        {
            return false;
        }
        return true;
    }
}
