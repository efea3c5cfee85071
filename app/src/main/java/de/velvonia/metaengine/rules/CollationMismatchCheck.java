package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.NormalizationMode;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Index stores a collation that does not fit the field it indexes.
 *
 * <p>A query compares each field with the collation the field itself uses. Where index
 * and column differ the optimiser cannot match query and index, and the index is kept up
 * to date on every write while never being read. A differing collation can be
 * deliberate, which the finding text says.
 */
public final class CollationMismatchCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-IDX-07";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // getSkipReason gives one combined message for both unreadable sources.
        return catalog.isInterSystems()
                && !catalog.getReservedNames().contains("%Dictionary.CompiledIndex")
                && !catalog.getReservedNames().contains("%ExtentMgr.StorageInfo");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        if (!catalog.isInterSystems()) {
            return "index collations are only visible on InterSystems connections";
        }
        return "could not read %Dictionary.CompiledIndex / %ExtentMgr.StorageInfo"
                + " - collations stay unknown";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> out = new ArrayList<IndexEntry>();
        for (Table t : catalog.getTables()) {
            for (Index ix : t.getIndexes()) {
                // An index with no options carries no collation to compare, so it is skipped
                // before its fields are looked at.
                if (ix.getType().isExtentLike() || ix.getOptions().isEmpty()) {
                    continue;
                }
                // Each field is checked on its own, so an index on several fields can produce
                // several findings.
                for (String field : ix.getColumns()) {
                    IndexEntry f = mismatch(t, ix, field);
                    if (f != null) {
                        out.add(f);
                    }
                }
            }
        }
        return out;
    }

    private static IndexEntry mismatch(Table t, Index ix, String field) {
        // Null when the index stores no collation for this field.
        NormalizationMode fromIndex = ix.getOptionRef(field);
        if (fromIndex == null) {
            return null;
        }
        Column c = t.getColumn(field);
        if (c == null) {
            return null;
        }
        // Without a recognised collation on the column there is nothing to compare.
        NormalizationMode fromColumn = NormalizationMode.fromCode(c.getCollation());
        // An equal collation on both sides is fine.
        if (fromColumn == null || fromColumn == fromIndex) {
            return null;
        }
        // The recommendation is only SQL comments. It shows the index with the collation it stores
        // and suggests nothing that would run.
        return new IndexEntry("C-IDX-07", Severity.WARNING, t.getSchema(),
                t.getName(), ix.getName(),
                "Index " + ix.describe() + " stores " + field + " with collation " + fromIndex
                        + ", but the column itself uses " + fromColumn,
                "A search on " + field + " compares " + fromColumn + " values against "
                        + fromIndex + " keys, so the optimiser cannot use this index for it."
                        + " The index is still maintained on every insert, update and delete -"
                        + " it costs write load and returns nothing, unless the differing"
                        + " collation is deliberate (an exact-match or ordering index).",
                "-- Check the index definition of " + t.getQualifiedName() + ":\n"
                        + "--   Index " + ix.getName() + " On (" + field + " As " + fromIndex + ")\n"
                        + "-- Either drop the collation from the index definition or give the"
                        + " column the same one, then rebuild the index.");
    }

}
