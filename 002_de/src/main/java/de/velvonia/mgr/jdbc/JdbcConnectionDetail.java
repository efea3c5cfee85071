package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.IConnectionDetail;
import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

import lombok.SneakyThrows;

/**
 * Internal connection detail implementation for JDBC connections.
 *
 * <p>
 * This class extends {@link AbstractConnectionDetail} with the JDBC URL of the
 * server and the free-edition check of the engine behind a connection.
 * </p>
 *
 * @see AbstractConnectionDetail
 */
final class JdbcConnectionDetail extends AbstractConnectionDetail {

    /**
     * Creates a new JDBC connection detail for the specified server.
     *
     * @param server
     *            The JDBC server configuration (required).
     * @param runningFreeEdition
     *            Whether the free edition is running.
     * @param dbType
     *            The database engine type.
     */
    public JdbcConnectionDetail(Server server, boolean runningFreeEdition, IConnectionDetail.DBType dbType) {
        super(server);
        this._url = server.getJdbcUrl();
        this._runningFreeEdition = runningFreeEdition;
        this._dbType = dbType;
    }

    /**
     * Through SneakyThrows, checked exceptions thrown here propagate without being declared.
     */
    @Override
    @SneakyThrows
    public final void setConnection(Connection connection) {
        // Runs before the free-edition check, so the base class has the connection even when the
        // check throws.
        super.setConnection(connection);
        if (this._runningFreeEdition) {
            // Free edition: classify an unknown engine from the live connection
            // and refuse commercial ones.
            if (_dbType == IConnectionDetail.DBType.UNKNOWN) {
                // Set to COMMERCIAL first so that, if the guard throws, the type is not left
                // UNKNOWN. A later setConnection then rejects directly instead of classifying
                // again.
                _dbType = IConnectionDetail.DBType.COMMERCIAL;
                _dbType = FreeEditionGuard.enforceJdbcFreeEdition(
                        connection,
                        new SystemPrecheckSupplier(this),
                        new ProductNameSupplier(this),
                        new DbTypeSupplier(this));
            }
            // Covers both a COMMERCIAL type passed to the constructor and one returned by the
            // guard. Only reached in the free edition.
            if (_dbType == IConnectionDetail.DBType.COMMERCIAL) {
                throw FreeEditionGuard.rejectKnownCommercial(connection, null);
            }
        }
    }

}
