/*
 * Calcite SQL dialect for sources reporting a Cache product name; it reuses the IRIS rules but
 * turns off window functions, approximate distinct counts and OFFSET/FETCH.
 */
package de.velvonia.mgr.querycloud.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;

public final class CacheDialect extends IrisDialect {

    public static final SqlDialect.Context cacheContext = SqlDialect.EMPTY_CONTEXT.withDatabaseProduct(SqlDialect.DatabaseProduct.UNKNOWN).withDatabaseProductName("Cache").withIdentifierQuoteString("\"");

    static {
        new CacheDialect(cacheContext);
    }

    public CacheDialect(SqlDialect.Context context) {
        super(context);
    }

    public boolean supportsWindowFunctions() {
        return false;
    }

    /**
     * Writes nothing here. A fetch without offset still appears as TOP n through the inherited
     * unparseTopN, while an offset is not written at all.
     */
    @Override
    public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
    }

    @Override
    public boolean supportsOffsetFetch() {
        return false;
    }

    @Override
    public boolean supportsApproxCountDistinct() {
        return false;
    }

}
