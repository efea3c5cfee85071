/*
 * Calcite SQL dialect for IRIS sources: identifiers in double quotes, row limits written as TOP or
 * OFFSET/FETCH, and no nested aggregates, aggregate FILTER clauses or character-set clauses.
 */
package de.velvonia.mgr.querycloud.dialect;

import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;

public class IrisDialect extends SqlDialect {

    public static final Context irisContext = SqlDialect.EMPTY_CONTEXT.withDatabaseProduct(SqlDialect.DatabaseProduct.UNKNOWN).withDatabaseProductName("InterSystems IRIS").withIdentifierQuoteString("\"");

    static {
        new IrisDialect(irisContext);
    }

    public IrisDialect(Context context) {
        super(context);
    }

    // A fetch without offset is written as TOP n.
    public void unparseTopN(SqlWriter writer, SqlNode offset, SqlNode fetch) {
        if (offset == null && fetch != null) {
            writer.keyword("TOP");
            fetch.unparse(writer, -1, -1);
        }

    }

    /**
     * Delegates only when an offset exists. A query with offset and fetch uses Calcite's default
     * form, a fetch alone relies on unparseTopN, and with neither nothing is written.
     */
    @Override
    public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
        if (offset != null) {
            super.unparseOffsetFetch(writer, offset, fetch);
        }

    }

    public boolean supportsOffsetFetch() {
        return true;
    }

    public boolean supportsNestedAggregations() {
        return false;
    }

    public boolean supportsApproxCountDistinct() {
        return true;
    }

    public boolean supportsAggregateFunctionFilter() {
        return false;
    }

    public boolean supportsCharSet() {
        return false;
    }

}
