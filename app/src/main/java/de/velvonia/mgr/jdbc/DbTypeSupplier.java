package de.velvonia.mgr.jdbc;

import de.velvonia.mgr.AzureConnectionSupport;

import java.util.function.Supplier;

/**
 * Supplies the cloud service description of the connection's server, as given
 * by {@link AzureConnectionSupport#describeCloudService}.
 */
final class DbTypeSupplier implements Supplier<String> {

    private JdbcConnectionDetail connectionDetail;

    DbTypeSupplier(JdbcConnectionDetail connectionDetail) {
        this.connectionDetail = connectionDetail;
    }

    @Override
    public final String get() {
        // The result is the cloud service description, despite the class name. It is computed on
        // each get().
        return AzureConnectionSupport.describeCloudService(connectionDetail.getServer());
    }
}
