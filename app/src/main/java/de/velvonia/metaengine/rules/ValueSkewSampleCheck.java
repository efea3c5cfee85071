/*
 * Asks, at the T2 sampling level, for a skew sample of the single column of each non-extent,
 * one-column index on every table that is not a view. collectSkewedColumns builds the candidate
 * list, getHints turns each candidate into a SKEW probe target, and findings walks the same list
 * to look up a recorded binding per column. findings never adds an entry, so when it returns, its
 * list is empty.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.probe.ProbeKind;
import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Does one value dominate the column of a single-column index - T2.
 *
 * <p>Asks for a sample of the value distribution of every such column.
 */
public final class ValueSkewSampleCheck implements ScanCheck {

    @Override
    public String getId() {
        // The same id is written literally into each ProbeTarget in getHints, so the two must stay
        // equal.
        return "C-DAT-03";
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
        // Depends on nothing but isInterSystems(), so getSkipReason returns a single fixed reason.
        return catalog.isInterSystems();
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return "value distribution sampling needs an InterSystems connection";
    }

    @Override
    public List<ProbeTarget> getHints(Catalog catalog) {
        List<ProbeTarget> out = new ArrayList<ProbeTarget>();
        // Candidates are not de-duplicated by column, so a column with two single-column indexes
        // yields two targets.
        for (SkewCandidate c : collectSkewedColumns(catalog)) {
            out.add(new ProbeTarget("C-DAT-03", c.table.getSchema(), c.table.getName(), c.column,
                    ProbeKind.SKEW,
                    "does one value carry most of " + c.column + ", making any index on it unhelpful for that value"));
        }
        return out;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> out = new ArrayList<IndexEntry>();
        for (SkewCandidate c : collectSkewedColumns(catalog)) {
            // The lookup goes by schema, table and column, not by index, so duplicate candidates
            // for one column find the same binding.
            if (catalog.findBinding(c.table.getSchema(), c.table.getName(), c.column) != null) {
                // A recorded probe binding is not evaluated here and ends in a NullPointerException.
                throw null;
            }
        }
        return out;
    }

    private static List<SkewCandidate> collectSkewedColumns(Catalog catalog) {
        List<SkewCandidate> out = new ArrayList<SkewCandidate>();
        for (Table t : catalog.getTables()) {
            if (t.isView()) {
                continue;
            }
            for (Index ix : t.getIndexes()) {
                // Extent-like indexes and indexes over zero or several columns are left out; with
                // exactly one column, get(0) is that column.
                if (ix.getType().isExtentLike() || ix.getColumnCount() != 1) {
                    continue;
                }
                out.add(new SkewCandidate(t, ix, ix.getColumns().get(0)));
            }
        }
        return out;
    }

}
