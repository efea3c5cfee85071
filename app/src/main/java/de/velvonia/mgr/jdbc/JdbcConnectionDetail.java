package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.IConnectionDetail;
import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

import lombok.SneakyThrows;

/**
 * JDBC variant of {@link IConnectionDetail}.
 */
final class JdbcConnectionDetail extends AbstractConnectionDetail {

    public JdbcConnectionDetail(Server pServer, boolean freeEdition, IConnectionDetail.DBType dbTypeParam) {
        super(pServer);
        _url = pServer.getJdbcUrl();
        _runningFreeEdition = freeEdition;
        _dbType = dbTypeParam;
    
    }

    
    /**
     * Called after connecting. Also enforces the Free-Edition restriction: connections
     * to database systems detected as commercial are rejected.
     */
    @Override
    @SneakyThrows
    public void setConnection(Connection pConnection) {
        super.setConnection(pConnection);
        if (_runningFreeEdition) {
            // an unknown type is only decided once connected
            if (_dbType == IConnectionDetail.DBType.UNKNOWN) {
                // Set before the guard runs, so if the guard throws, the type stays COMMERCIAL
                // instead of UNKNOWN.
                _dbType = IConnectionDetail.DBType.COMMERCIAL;
                // The suppliers defer metadata reads until the guard asks for them.
                _dbType = FreeEditionGuard.enforceJdbcFreeEdition(pConnection
                        , new FreeSystemCheckSupplier(this)
                        , new ProductNameSupplier(this)
                        , new ServerInfoSupplier(this));
            }
            // Also reached for types known as commercial before connecting; @SneakyThrows lets the
            // checked exception escape undeclared.
            if (_dbType == IConnectionDetail.DBType.COMMERCIAL)
                throw FreeEditionGuard.rejectKnownCommercial(pConnection, null); // throws
        }
    }

}
