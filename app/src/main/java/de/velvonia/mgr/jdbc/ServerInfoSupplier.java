/*
 * Supplies CloudServiceGuard's server info for the detail's server, computed on each get;
 * JdbcConnectionDetail passes it to FreeEditionGuard with ProductNameSupplier.
 */
package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.CloudServiceGuard;

import java.util.function.Supplier;

final class ServerInfoSupplier implements Supplier {

	private JdbcConnectionDetail detail;
	
	ServerInfoSupplier(JdbcConnectionDetail detail) {
		this.detail = detail;
	}

	@Override
	public Object get() {
		return CloudServiceGuard.serverInfo(detail.getServer());
	}
}
