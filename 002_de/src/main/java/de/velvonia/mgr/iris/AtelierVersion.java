package de.velvonia.mgr.iris;

import java.util.List;

/**
 * The negotiated Atelier REST protocol version together with the server descriptor obtained
 * from {@code GET /api/atelier/}. Immutable. The {@link #version} string may be blank; only
 * {@link #apiLevel} is used for requests.
 */
public final class AtelierVersion {

    private final String version;
    private final int apiLevel;
    private final List<String> namespaces;

    /**
     * Package-private. AtelierClient.getVersion passes an immutable namespace list and an apiLevel
     * that defaults to 1.
     */
    AtelierVersion(String version, int apiLevel, List<String> namespaces) {
        this.version = version;
        this.apiLevel = apiLevel;
        this.namespaces = namespaces;
    }

    /**
     * The negotiated Atelier API level, used as the {@code vN} path segment of all
     * subsequent requests.
     */
    public final int getApiLevel() {
        return apiLevel;
    }

    /**
     * The namespaces exposed via the Atelier API.
     */
    public final List<String> getNamespaces() {
        // Immutable when built by getVersion. Empty when the descriptor lists no namespaces.
        return namespaces;
    }
}
