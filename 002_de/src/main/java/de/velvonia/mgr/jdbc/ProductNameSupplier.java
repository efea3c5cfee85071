package de.velvonia.mgr.jdbc;

import java.util.function.Supplier;

/**
 * Supplies the product name reported by the connection's metadata.
 */
final class ProductNameSupplier implements Supplier<String> {

    private JdbcConnectionDetail connectionDetail;

    ProductNameSupplier(JdbcConnectionDetail connectionDetail) {
        this.connectionDetail = connectionDetail;
    }

    @Override
    public final String get() {
        // Read on each get(), so it reflects the metadata at the time the guard asks.
        return connectionDetail.getMetadata().getProductName();
    }
}
