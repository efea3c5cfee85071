package de.velvonia.mgr.iris;

import java.util.List;

/**
 * The negotiated Atelier REST protocol version together with the server descriptor obtained
 * from {@code GET /api/atelier/}. Immutable. The {@link #version} string may be blank; only
 * {@link #api} is used for requests.
 */
public final class AtelierDescriptor {

    private final String version;
    final int api;
    private final List<String> namespaces;

    /**
     * Package-private. AtelierClient.getDescriptor passes an immutable namespace list and an api level
     * that defaults to 1.
     */
    AtelierDescriptor(String version, int api, List<String> namespaces) {
        this.version = version;
        this.api = api;
        this.namespaces = namespaces;
    }

    /**
     * The negotiated Atelier API level, used as the {@code vN} path segment of all
     * subsequent requests.
     */
    public final int getApi() {
        return api;
    }

    /**
     * The namespaces exposed via the Atelier API.
     */
    public final List<String> getNamespaces() {
        // Immutable when built by getDescriptor. Empty when the descriptor lists no namespaces.
        return namespaces;
    }
}
