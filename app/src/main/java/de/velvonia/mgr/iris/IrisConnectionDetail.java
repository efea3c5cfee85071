/*
 * Keeps, beside the JDBC connection held by the superclass, a native IRIS object built from each
 * new connection, plus a stale flag and the edition state. When free-edition mode is on,
 * setConnection runs the edition check while the type is still unknown and throws for a server
 * judged commercial; the reset tasks it hands over set the iris field back to null.
 */
package de.velvonia.mgr.iris;

import com.intersystems.jdbc.IRIS;
import com.intersystems.jdbc.IRISConnection;

import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.IConnectionDetail.DBType;
import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

import lombok.SneakyThrows;

/**
 * Connection detail for an IRIS server, holding the native IRIS API object
 * created for the current connection.
 */
final class IrisConnectionDetail extends AbstractConnectionDetail {
    IRIS iris;
    private volatile boolean stale;

    public IrisConnectionDetail(final Server server, final boolean free, final DBType etype) {
        super(server, true);
        _url = server.getUrl() + server.getDefaultNamespace();
        _runningFreeEdition = free;
        _dbType = etype;
    }

    final IRIS getIris() {
        return iris;
    }

    final boolean isStale() {
        return stale;
    }

    final void markStale(final boolean value) {
        stale = value;
    }

    @Override
    @SneakyThrows
    public final void setConnection(Connection connection) {
        super.setConnection(connection);
        // The cast requires an IRISConnection; every call builds a fresh IRIS object for the new
        // connection and clears the stale flag.
        iris = IRIS.createIRIS((IRISConnection) connection);
        stale = false;
        if (_runningFreeEdition) {
            if (_dbType == DBType.UNKNOWN) {
                // Assume commercial until the free-edition check decides otherwise.
                _dbType = DBType.COMMERCIAL;
                // The guard's answer replaces the provisional COMMERCIAL value, so a COMMERCIAL
                // result falls through to the refusal below.
                _dbType = FreeEditionGuard.enforceIrisFreeEdition(connection, new FreeEditionResetTask(this));
            }
            // Also reached when the type was already COMMERCIAL from the constructor or an earlier
            // call, so such a server is refused without repeating the check.
            if (_dbType == DBType.COMMERCIAL) {
                throw FreeEditionGuard.rejectKnownCommercial(connection, new CommercialRejectResetTask(this));
            }
        }
    }
}
