package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.FieldStats;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Large tables whose cached plans aggregate or range over a column that has no columnar
 * index.
 */
public final class ColumnarCandidateCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-IDX-05";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // Needs the statistics for the row count and the cached plans for the columns.
        return catalog.isInterSystems()
                && catalog.hasStatistics()
                && !catalog.getReservedNames().contains("INFORMATION_SCHEMA.STATEMENTS");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        if (!catalog.isInterSystems()) {
            return "columnar storage is an InterSystems concept";
        }
        if (!catalog.hasStatistics()) {
            return "no optimiser statistics available - the row count would be guesswork (see C-META-01)";
        }
        return "could not read INFORMATION_SCHEMA.STATEMENTS - without the cached plans"
                + " the recommendation would be guesswork";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> out = new ArrayList<IndexEntry>();
        for (Table t : catalog.getTables()) {
            TableStatistics s = t.getStatistics();
            // Only tables with statistics, at least a million rows and below the change
            // threshold are considered.
            if (!s.hasStatistics() || s.getRowCount() < 1000000L || exceedsChurnThreshold(s)) {
                continue;
            }
            // Aggregated columns go first. A column that is both aggregated and range-restricted
            // is reported once, as aggregated, because of the check in the range loop.
            for (String col : t.getPolicy().getAggregatedColumns()) {
                IndexEntry f = columnarFinding(t, col, true);
                if (f != null) {
                    out.add(f);
                }
            }
            for (String col : t.getPolicy().getRangeColumns()) {
                if (t.getPolicy().getAggregatedColumns().contains(col)) {
                    continue;
                }
                IndexEntry f = columnarFinding(t, col, false);
                if (f != null) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /** True when the statistics' change count is above a fifth of the row count. */
    static boolean exceedsChurnThreshold(TableStatistics s) {
        // Strictly greater. For example, with 1,000,000 rows the limit is 200,000: 200,001 changed
        // rows exceed it and 200,000 do not. This is package-private because
        // HighCardinalitySampleCheck uses the same threshold.
        return s.getRowsChanged() > s.getRowCount() * 0.2;
    }

    /** The finding for one column, or null if its type or selectivity does not fit. */
    private static IndexEntry columnarFinding(Table t, String column, boolean aggregated) {
        Column c = t.getColumn(column);
        // Any columnar index that contains the column counts, not just one that leads with it.
        if (c == null || hasColumnarIndex(t, column)) {
            return null;
        }
        String basis;
        if (aggregated) {
            // The SQL type is compared against java.sql.Types codes, so only the listed numeric
            // JDBC types qualify.
            if (!isNumericType(c.getSqlType())) {
                return null;
            }
            basis = "cached plans aggregate it with SUM, AVG or COUNT";
        } else {
            // Range columns must also be highly selective.
            if (!isTemporalType(c.getSqlType()) || !isHighlySelective(t.getStatistics(), column)) {
                return null;
            }
            basis = "cached plans restrict it by range and it is highly selective";
        }
        // The row count here is at least 1,000,000, because findings filters out smaller tables.
        long rows = t.getStatistics().getRowCount();
        return new IndexEntry("C-IDX-05", Severity.INFO, t.getSchema(),
                t.getName(), c.getName(),
                "Table has " + rows + " rows and " + basis
                        + " - " + c.getName() + " is a columnar candidate",
                "Columnar storage is an analytical structure: it pays for aggregates and"
                        + " range scans over large tables and costs on transactional access"
                        + " to single rows. If this table serves an OLTP application, ignore"
                        + " the suggestion - InterSystems is explicit that a row layout that"
                        + " works needs no change.",
                "CREATE COLUMNAR INDEX " + c.getName() + "_cx ON "
                        + t.getQualifiedName() + " (" + c.getName() + ")");
    }

    private static boolean hasColumnarIndex(Table t, String column) {
        for (Index ix : t.getIndexes()) {
            // This is the same test as HighCardinalitySampleCheck.hasColumnarIndex; keep the two
            // in step.
            if (ix.getType() == IndexType.COLUMNAR && ix.getColumnKeys().contains(column)) {
                return true;
            }
        }
        return false;
    }

    /** Selectivity above zero and below 0.0001. */
    private static boolean isHighlySelective(TableStatistics s, String column) {
        FieldStats f = s.getColumnStatistics(column);
        // Both bounds are exclusive. A selectivity of 0.00005 passes, while 0.0001 and 0.0 do not.
        // A column with no statistics never passes.
        return f != null && f.getSelectivity() > 0.0 && f.getSelectivity() < 0.0001;
    }

    private static boolean isNumericType(int jdbcType) {
        return jdbcType == java.sql.Types.INTEGER || jdbcType == java.sql.Types.BIGINT
                || jdbcType == java.sql.Types.TINYINT || jdbcType == java.sql.Types.SMALLINT
                || jdbcType == java.sql.Types.DECIMAL || jdbcType == java.sql.Types.NUMERIC
                || jdbcType == java.sql.Types.DOUBLE || jdbcType == java.sql.Types.FLOAT
                || jdbcType == java.sql.Types.REAL;
    }

    private static boolean isTemporalType(int jdbcType) {
        return jdbcType == java.sql.Types.DATE || jdbcType == java.sql.Types.TIMESTAMP
                || jdbcType == java.sql.Types.TIMESTAMP_WITH_TIMEZONE;
    }

}
