package de.velvonia.mgr.querycloud;

import de.velvonia.mgr.AbstractConnectionDetail;
import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

/**
 * The connection entry of one Query Cloud connection: holds the Calcite connection as wrapped by
 * {@link ConnectionHelper#configure}.
 */
public final class ConnectionHandle extends AbstractConnectionDetail {

    /** Fetch size of the statements the connection hands out; 0 keeps the driver's. */
    private int defaultFetchSize;

    ConnectionHandle(final Server server) {
        super(server);
    }

    final void setDefaultFetchSize(final int rows) {
        this.defaultFetchSize = rows;
        ConnectionHelper.setDefaultFetchSize(getConnection(), rows);
    }

    @Override
    public void setConnection(final Connection connection) {
        super.setConnection(connection);
        ConnectionHelper.setDefaultFetchSize(connection, this.defaultFetchSize);
    }
}
