/*
 * Chooses the Calcite SQL dialect for one source from its JDBC metadata. IRIS and Cache products
 * get the dialects of this package, and all others get Calcite's own detection. The source name
 * serves only to label log messages.
 */
package de.velvonia.mgr.querycloud.dialect;

import de.velvonia.log.Log;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlDialectFactory;
import org.apache.calcite.sql.SqlDialectFactoryImpl;

public final class DialectFactory implements SqlDialectFactory {

    private static final Log log = Log.get(DialectFactory.class);

    private final String sourceName;

    public DialectFactory(String sourceName) {
        // A null name is logged as "?".
        this.sourceName = sourceName == null ? "?" : sourceName;
    }

    public SqlDialect create(DatabaseMetaData metaData) {
        String product;
        try {
            product = metaData.getDatabaseProductName();
        } catch (SQLException e) {
            log.warn("Quelle '" + this.sourceName + "': DatabaseProductName ist nicht lesbar - Calcites Standarderkennung uebernimmt.", e);
            // Falls back to Calcite's default factory with the same metadata when the product name
            // cannot be read.
            return SqlDialectFactoryImpl.INSTANCE.create(metaData);
        }

        // Substring tests ignore case and IRIS is tried first, so a product name containing both
        // "iris" and "cach" gets IrisDialect.
        String match = product != null && product.toLowerCase(Locale.ROOT).contains("iris") ? product : null;
        IrisDialect dialect = null;
        if (match != null) {
            dialect = new IrisDialect(applyMetadata(IrisDialect.irisContext, product, metaData));
        } else if (product != null && product.toLowerCase(Locale.ROOT).contains("cach")) {
            dialect = new CacheDialect(applyMetadata(CacheDialect.cacheContext, product, metaData));
        }

        if (dialect != null) {
            log.info("Quelle '" + this.sourceName + "': eigener Dialekt " + dialect.getClass().getSimpleName() + " fuer DatabaseProductName '" + product + "'.");
            return dialect;
        } else {
            return SqlDialectFactoryImpl.INSTANCE.create(metaData);
        }
    }

    /**
     * Starts from the dialect's preset context, replaces its product name with the one the driver
     * reported, and adopts the driver's identifier quote only when it is non-blank. A null meta or
     * an unreadable quote keeps the preset double quote.
     */
    private static SqlDialect.Context applyMetadata(SqlDialect.Context ctx, String productName, DatabaseMetaData meta) {
        SqlDialect.Context result = ctx.withDatabaseProductName(productName);
        if (meta == null) {
            return result;
        } else {
            try {
                String quote = meta.getIdentifierQuoteString();
                if (quote != null && !quote.isBlank()) {
                    result = result.withIdentifierQuoteString(quote);
                }
            } catch (SQLException e) {
                log.debug("getIdentifierQuoteString() nicht lesbar - Standardbegrenzung bleibt.", e);
            }

            return result;
        }
    }

}
