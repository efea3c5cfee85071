/*
 * Builds the free-edition pre-check that FreeEditionGuard.enforceJdbcFreeEdition receives from
 * JdbcConnectionDetail.setConnection while the engine type is still unknown. Each get() call reads
 * the connection detail afresh. It passes three inputs to FreeEditionGuard.preCheckJdbcSystem: the
 * server's Azure flag, a probe that tests each free system against the connection metadata, and
 * the SQL Server flag.
 */
package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.AzureConnectionSupport;
import de.velvonia.mgr.FreeEditionGuard;

import java.util.function.Supplier;

/**
 * Supplies the system pre-check for
 * {@link FreeEditionGuard#enforceJdbcFreeEdition}: built from the server and
 * from the engine identities reported by the connection's metadata.
 */
final class SystemPrecheckSupplier implements Supplier {

    /**
     * Read on every get(), so its server and metadata must be usable when the guard asks;
     * setConnection hands the connection to the superclass before it builds this supplier.
     */
    private JdbcConnectionDetail connectionDetail;

    SystemPrecheckSupplier(JdbcConnectionDetail connectionDetail) {
        this.connectionDetail = connectionDetail;
    }

    @Override
    public final Object get() {
        return FreeEditionGuard.preCheckJdbcSystem(
                AzureConnectionSupport.isAzureDatabase(connectionDetail.getServer()),
                system -> switch (system) {
                    case FreeEditionGuard.FreeJdbcSystem.H2 -> connectionDetail.getMetadata().isH2();
                    case FreeEditionGuard.FreeJdbcSystem.POSTGRESQL -> connectionDetail.getMetadata().isPostgres();
                    case FreeEditionGuard.FreeJdbcSystem.DUCKDB -> connectionDetail.getMetadata().isDuckDB();
                    case FreeEditionGuard.FreeJdbcSystem.APACHE_DERBY ->
                        connectionDetail.getMetadata().isApacheDerby();
                    case FreeEditionGuard.FreeJdbcSystem.TRINO -> connectionDetail.getMetadata().isTrino();
                    case FreeEditionGuard.FreeJdbcSystem.EXCEL -> connectionDetail.getMetadata().isExcel();
                    case FreeEditionGuard.FreeJdbcSystem.ACCESS -> connectionDetail.getMetadata().isAccess();
                    case FreeEditionGuard.FreeJdbcSystem.SQLITE -> connectionDetail.getMetadata().isSqlite();
                    case FreeEditionGuard.FreeJdbcSystem.CSV_JDBC -> connectionDetail.getMetadata().isCsvjdbc();
                    case FreeEditionGuard.FreeJdbcSystem.HSQLDB -> connectionDetail.getMetadata().isHsql();
                }, connectionDetail.getMetadata().isSqlServer());
    }
}
