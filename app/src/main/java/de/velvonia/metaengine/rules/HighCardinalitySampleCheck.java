package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableStatistics;
import de.velvonia.metaengine.probe.ProbeKind;
import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Are the suspected high-cardinality columns really high cardinality - T2.
 *
 * <p>Asks for a sample of the distinct values instead of estimating them from statistics.
 */
public final class HighCardinalitySampleCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-DAT-05";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public ProfileLevel getLevel() {
        return ProfileLevel.T2_SAMPLE;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // Depends on nothing but isInterSystems(), so getSkipReason has only one reason to give.
        return catalog.isInterSystems();
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return "columnar storage is an InterSystems concept";
    }

    @Override
    public List<ProbeTarget> getHints(Catalog catalog) {
        List<ProbeTarget> out = new ArrayList<ProbeTarget>();
        // One NDV_SAMPLE probe target per candidate column. findings walks the same candidate
        // list.
        for (ColumnCandidate col : collectHighCardinalityColumns(catalog)) {
            out.add(new ProbeTarget("C-DAT-05", col.table.getSchema(), col.table.getName(), col.column,
                    ProbeKind.NDV_SAMPLE,
                    "is " + col.column + " really high-cardinality, measured instead of estimated from statistics"));
        }
        return out;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> out = new ArrayList<IndexEntry>();
        for (ColumnCandidate col : collectHighCardinalityColumns(catalog)) {
            // When no candidate has a recorded binding, the result is always empty. This check
            // never adds a finding.
            if (catalog.findBinding(col.table.getSchema(), col.table.getName(), col.column) != null) {
                // A recorded probe binding is not evaluated here and ends in a NullPointerException.
                throw null;
            }
        }
        return out;
    }

    // Range columns of a date or timestamp type without a columnar index, on large tables
    // below the change threshold.
    private static List<ColumnCandidate> collectHighCardinalityColumns(Catalog catalog) {
        List<ColumnCandidate> out = new ArrayList<ColumnCandidate>();
        for (Table t : catalog.getTables()) {
            TableStatistics s = t.getStatistics();
            // Uses the same row-count and change thresholds as ColumnarCandidateCheck, and also
            // skips tables for which isView() is true. There is no selectivity filter, because
            // the sample is meant to measure the cardinality instead.
            if (t.isView() || !s.hasStatistics() || s.getRowCount() < 1000000L
                    || ColumnarCandidateCheck.exceedsChurnThreshold(s)) {
                continue;
            }
            for (String col : t.getPolicy().getRangeColumns()) {
                Column c = t.getColumn(col);
                if (c != null && isTemporalType(c.getSqlType()) && !hasColumnarIndex(t, col)) {
                    // Stores the name from the column metadata, not the name from the policy list.
                    out.add(new ColumnCandidate(t, c.getName()));
                }
            }
        }
        return out;
    }

    /**
     * Duplicates ColumnarCandidateCheck.hasColumnarIndex, and the candidates depend on the two
     * agreeing.
     */
    private static boolean hasColumnarIndex(Table t, String column) {
        for (Index ix : t.getIndexes()) {
            if (ix.getType() == IndexType.COLUMNAR && ix.getColumnKeys().contains(column)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTemporalType(int jdbcType) {
        return jdbcType == java.sql.Types.DATE || jdbcType == java.sql.Types.TIMESTAMP
                || jdbcType == java.sql.Types.TIMESTAMP_WITH_TIMEZONE;
    }

}
