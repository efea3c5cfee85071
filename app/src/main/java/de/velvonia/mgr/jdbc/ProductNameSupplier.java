/*
 * Supplies the product name from the connection detail's metadata, read on each get;
 * JdbcConnectionDetail passes it to FreeEditionGuard.
 */
package de.velvonia.mgr.jdbc;

import java.util.function.Supplier;

final class ProductNameSupplier implements Supplier<String> {

	private JdbcConnectionDetail detail;
	
	ProductNameSupplier(JdbcConnectionDetail detail) {
		this.detail = detail;
	}

	@Override
	public String get() {
		return detail.getMetadata().getProductName();
	}
	        
}
