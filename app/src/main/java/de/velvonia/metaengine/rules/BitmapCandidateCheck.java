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
import java.util.Locale;

/**
 * C-DAT-01 - a standard index whose column is a bitmap candidate.
 *
 * <p>Each candidate is probed with a sampled and a full distinct-value count.</p>
 */
public final class BitmapCandidateCheck implements ScanCheck {

    @Override
    public String getId() { return "C-DAT-01"; }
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
     * Each candidate yields two probes in a fixed order, sampled count first and full count
     * second. The candidate list is the same one findings and getNotes use, so hints and results
     * cover the same columns.
     */
    @Override
    public List<ProbeTarget> getHints(Catalog catalog) {
        List<ProbeTarget> hints = new ArrayList<ProbeTarget>();
        for (IndexCandidate candidate : collectCandidates(catalog)) {
            hints.add(new ProbeTarget(getId(), candidate.table.getSchema(), candidate.table.getName(),
                    candidate.column, ProbeKind.NDV_SAMPLE,
                    "is the standard index on " + candidate.column + " a bitmap candidate"));
            // The full count is always requested alongside the sample, because a sample biased
            // downward can only rule a candidate out.
            hints.add(new ProbeTarget(getId(), candidate.table.getSchema(), candidate.table.getName(),
                    candidate.column, ProbeKind.NDV_FULL,
                    "a sample alone can disprove a bitmap candidate but never confirm one"
                            + " (measured downward bias, factor 3) - a full count is the only certain basis this check can use"));
        }
        return hints;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<IndexEntry>();
        // With no recorded binding for any candidate column the list is returned empty.
        for (IndexCandidate candidate : collectCandidates(catalog)) {
            // fails on any recorded binding for the candidate column
            if (catalog.findBinding(candidate.table.getSchema(), candidate.table.getName(),
                    candidate.column) != null) {
                throw null;
            }
        }
        return findings;
    }

    @Override
    public List<String> getNotes(Catalog catalog) {
        List<String> notes = new ArrayList<String>();
        // Applies the same binding test as findings and returns an empty list when none is
        // recorded.
        for (IndexCandidate candidate : collectCandidates(catalog)) {
            // fails on any recorded binding for the candidate column
            if (catalog.findBinding(candidate.table.getSchema(), candidate.table.getName(),
                    candidate.column) != null) {
                throw null;
            }
        }
        return notes;
    }

    /**
     * A candidate is a non-unique STANDARD index on exactly one column, on a table that has an
     * integer row ID and is not a view, where that column is not part of the primary key.
     */
    private static List<IndexCandidate> collectCandidates(Catalog catalog) {
        List<IndexCandidate> result = new ArrayList<IndexCandidate>();
        for (Table table : catalog.getTables()) {
            if (table.isView() || !table.hasIntegerRowId()) continue;
            for (Index index : table.getIndexes()) {
                if (index.getType() != IndexType.STANDARD) continue;
                if (index.getColumnCount() != 1) continue;
                if (index.isUnique()) continue; // unique indexes are skipped
                String column = index.getColumns().get(0);
                // The primary key is looked up with the column upper-cased under Locale.ROOT, so
                // its column names must be stored in upper case to match.
                if (table.getPrimaryKey().contains(column.toUpperCase(Locale.ROOT))) {
                    continue; // primary key columns are skipped
                }
                result.add(new IndexCandidate(table, index, column));
            }
        }
        return result;
    }
}
