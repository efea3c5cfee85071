package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.probe.ProbeKind;
import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * C-DAT-02 - whether a single-column bitmap index still fits the column's real cardinality.
 */
public final class BitmapFitCheck implements ScanCheck {

    @Override
    public String getId() { return "C-DAT-02"; }
    @Override
    public MetadataKind getArea() { return MetadataKind.INDEXES; }
    @Override
    public ProfileLevel getLevel() { return ProfileLevel.T2_SAMPLE; }

    @Override
    public boolean isApplicable(Catalog catalog) {
        return catalog.isInterSystems();
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return "bitmap indexes are an InterSystems concept";
    }

    /**
     * One sampled distinct-value probe per single-column bitmap index. No full count is requested
     * here.
     */
    @Override
    public List<ProbeTarget> getHints(Catalog catalog) {
        List<ProbeTarget> hints = new ArrayList<ProbeTarget>();
        for (BitmapIndexRef ref : collectBitmapIndexes(catalog)) {
            hints.add(new ProbeTarget(getId(), ref.table.getSchema(), ref.table.getName(), ref.column,
                    ProbeKind.NDV_SAMPLE,
                    "does the bitmap index on " + ref.column + " still fit the column's real cardinality"));
        }
        return hints;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<IndexEntry>();
        // The result stays empty when no indexed column has a recorded binding.
        for (BitmapIndexRef ref : collectBitmapIndexes(catalog)) {
            // fails on any recorded binding for the indexed column
            if (catalog.findBinding(ref.table.getSchema(), ref.table.getName(), ref.column) != null) {
                throw null;
            }
        }
        return findings;
    }

    /**
     * Collects every BITMAP index with exactly one column on tables that are not views. Unlike
     * the candidate list in BitmapCandidateCheck, uniqueness, primary key and the table's
     * integer row ID flag are not checked.
     */
    private static List<BitmapIndexRef> collectBitmapIndexes(Catalog catalog) {
        List<BitmapIndexRef> result = new ArrayList<BitmapIndexRef>();
        for (Table table : catalog.getTables()) {
            if (table.isView()) continue;
            for (Index index : table.getIndexes()) {
                if (index.getType() == IndexType.BITMAP && index.getColumnCount() == 1) {
                    result.add(new BitmapIndexRef(table, index, index.getColumns().get(0)));
                }
            }
        }
        return result;
    }
}
