/*
 * Builds the arguments for FreeEditionGuard.preCheckJdbcSystem from one connection detail and
 * returns its result from get(). It passes the cloud-service flag for the detail's server, a
 * function mapping each system constant to the matching metadata test, and the SQL Server flag.
 */
package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.CloudServiceGuard;

import java.util.function.Supplier;

/**
 * Metadata is read only when get() runs, not when the supplier is built.
 */
final class FreeSystemCheckSupplier implements Supplier {

	/**
	 * Read on every get() call, so changes to the detail's server or metadata show up in later
	 * results.
	 */
	private JdbcConnectionDetail detail;
	
	FreeSystemCheckSupplier(JdbcConnectionDetail detail) {
		this.detail = detail;
	}


	@Override
	public Object get() {
		// Cloud service first, per-system check next, then whether metadata identifies
		// SQL Server.
		return FreeEditionGuard.preCheckJdbcSystem
							(CloudServiceGuard.isCloudService(detail.getServer())
							, fs -> switch(fs) {
		                        // There is no default branch, so this switch expression compiles
		                        // only while its cases cover every enum constant; a new system
		                        // constant needs a case here.
		                        case APACHE_DERBY -> detail.getMetadata().isApacheDerby();
		                        case ACCESS       -> detail.getMetadata().isAccess();
		                        case CSV_JDBC     -> detail.getMetadata().isCsvjdbc();
		                        case DUCKDB       -> detail.getMetadata().isDuckDB();
		                        case EXCEL        -> detail.getMetadata().isExcel();
		                        case H2           -> detail.getMetadata().isH2();
		                        case HSQLDB       -> detail.getMetadata().isHsql();
		                        case POSTGRESQL   -> detail.getMetadata().isPostgres();
		                        case SQLITE       -> detail.getMetadata().isSqlite();
		                        case TRINO        -> detail.getMetadata().isTrino();
		                    }
	                    , detail.getMetadata().isSqlServer());
	        }
}
