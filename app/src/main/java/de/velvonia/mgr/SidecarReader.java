package de.velvonia.mgr;

import java.io.IOException;

/**
 * Reads the published checksum for one algorithm, or {@code null} if there is none.
 */
@FunctionalInterface
interface SidecarReader {

    /**
     * This returns the raw sidecar text; parsing is left to the caller. Null means no sidecar was
     * found.
     */
    String read(HashAlgorithm algorithm) throws IOException;
}
