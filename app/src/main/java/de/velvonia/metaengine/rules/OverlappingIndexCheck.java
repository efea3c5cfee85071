package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Two indexes of the same type that lead with the same column - a heuristic, therefore
 * severity info.
 *
 * <p>Whether one index over the combined columns can serve both depends on the queries,
 * so the finding only points and carries no recommendation.
 */
public final class OverlappingIndexCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-STR-11";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> out = new ArrayList<IndexEntry>();
        for (Table t : catalog.getTables()) {
            // Tables for which isView() is true are skipped.
            if (t.isView()) {
                continue;
            }
            List<Index> indexes = t.getIndexes();
            // Each unordered pair is compared once. For example, 5 indexes give 5 * 4 / 2 = 10
            // comparisons, and one finding per overlapping pair.
            for (int i = 0; i < indexes.size(); i++) {
                for (int j = i + 1; j < indexes.size(); j++) {
                    IndexEntry f = overlap(t, indexes.get(i), indexes.get(j));
                    if (f != null) {
                        out.add(f);
                    }
                }
            }
        }
        return out;
    }

    private static IndexEntry overlap(Table t, Index a, Index b) {
        if (a.getType().isExtentLike() || b.getType().isExtentLike()) {
            return null;
        }
        if (a.getType() != b.getType()) {
            return null;
        }
        // Both indexes need at least two columns to be reported.
        if (a.getColumnCount() < 2 || b.getColumnCount() < 2) {
            return null;
        }
        String lead = a.getLeadingColumn();
        // Leading columns are compared case-insensitively, and a null leading column on either
        // side rules the pair out.
        if (lead == null || b.getLeadingColumn() == null
                || !lead.equalsIgnoreCase(b.getLeadingColumn())) {
            return null;
        }
        if (a.isPrefixOf(b) || b.isPrefixOf(a)) {
            return null;
        }
        // Indexes with identical key lists are not reported here.
        if (a.getColumnKeys().equals(b.getColumnKeys())) {
            return null;
        }
        // The finding is attached to the index that comes first in the table's list. The
        // recommendation is null on purpose, as the class comment explains.
        return new IndexEntry("C-STR-11", Severity.INFO, t.getSchema(),
                t.getName(), a.getName(),
                "Indexes " + a.describe() + " and " + b.describe() + " both lead with "
                        + lead + " but neither is a prefix of the other",
                "Both are maintained on every change to " + lead + ". A single index over the "
                        + "combined columns often serves both reads - whether it does depends on "
                        + "the queries, which is why this is a pointer and not a recommendation.",
                null);
    }

}
