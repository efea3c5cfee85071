package de.velvonia.mgr.querycloud;

import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.querycloud.model.QueryCloudModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One session over the local catalog: the {@link QueryCloudModel}, the engine
 * that opens connections, a scope name, the edition and the connections opened
 * in the session, added through {@link #addConnection}.
 */
final class QueryCloudSession {
    private final QueryCloudModel model;
    private final QueryCloudEngine detail;
    private final String scopeName;
    private final Edition edition;
    /**
     * Copy-on-write, so the loops below iterate a snapshot and a concurrent add cannot make them
     * throw ConcurrentModificationException.
     */
    private final List<ConnectionHandle> connections = new CopyOnWriteArrayList<>();

    QueryCloudSession(final QueryCloudModel model, final QueryCloudEngine detail, final String scopeName,
            final Edition edition) {
        this.model = model;
        this.detail = detail;
        // Null scope name becomes "". Null edition falls back to FREE, the lowest tier.
        this.scopeName = scopeName != null ? scopeName : "";
        this.edition = edition != null ? edition : Edition.FREE;
    }

    /** The license tier connections opened in this session run under. */
    final Edition getEdition() {
        return this.edition;
    }

    final QueryCloudModel getModel() {
        return this.model;
    }

    final QueryCloudEngine getConnectionDetail() {
        return this.detail;
    }

    final String getScopeName() {
        return this.scopeName;
    }

    final void addConnection(final ConnectionHandle handle) {
        // Drop closed connections before adding the new one.
        this.connections.removeIf(AbstractConnectionDetail::isClosed);
        this.connections.add(handle);
    }

    /** True when every tracked connection is closed. */
    final boolean allClosed() {
        // An empty session counts as all closed.
        for (ConnectionHandle connection : this.connections) {
            if (!connection.isClosed()) {
                return false;
            }
        }
        return true;
    }

    final void closeAll() {
        for (ConnectionHandle connection : this.connections) {
            connection.close();
        }
        // Reached only after every close() returned, so a throwing close leaves the list
        // untouched.
        this.connections.clear();
    }
}
