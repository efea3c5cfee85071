/*
 * Warns once for each table that has at least one BITMAP index but no EXTENT index, and names the
 * first bitmap index in the table's index order. isApplicable limits the scan to InterSystems
 * catalogs, and getSkipReason gives the text for any other catalog. The suggested text is a
 * commented-out class-definition snippet, not a statement to execute. It names the class, or the
 * qualified table name when there is no class name.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * C-IDX-03 - bitmap indexes exist, but no bitmap extent index.
 */
public final class MissingExtentCheck implements ScanCheck {

    @Override
    public String getId() { return "C-IDX-03"; }
    @Override
    public MetadataKind getArea() { return MetadataKind.INDEXES; }

    @Override
    public boolean isApplicable(Catalog catalog) {
        return catalog.isInterSystems();
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return "bitmap extent indexes are an InterSystems concept";
    }

    /**
     * Unlike the other table checks, views are not skipped here, so every table
     * is scanned.
     */
    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> result = new ArrayList<IndexEntry>();
        for (Table table : catalog.getTables()) {
            // Both flags are gathered over the full index list before any decision, because an
            // extent index may come after the bitmap indexes.
            boolean hasBitmap = false;
            boolean hasExtent = false;
            String firstBitmap = null;
            for (Index index : table.getIndexes()) {
                if (index.getType() == IndexType.EXTENT) {
                    hasExtent = true;
                } else if (index.getType() == IndexType.BITMAP) {
                    hasBitmap = true;
                    // Only the first bitmap name is kept, so later bitmap indexes leave it
                    // unchanged and the finding points at the earliest one in list order.
                    if (firstBitmap == null) firstBitmap = index.getName();
                }
            }
            // A table with no bitmap index, or with an extent index anywhere in its list, produces
            // nothing. A table with an empty index list also drops out here.
            if (!hasBitmap || hasExtent) continue;

            // The class name, when present, names the class in the suggested text; otherwise
            // the qualified table name is used.
            result.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(), firstBitmap,
                    "Table has bitmap indexes but no bitmap extent index",
                    "Without the extent bitmap there is no cheap way to resolve which rows exist,"
                            + " so every bitmap operation and every COUNT has to determine the row set some other way.",
                    "-- add a bitmap extent index to the class definition of "
                            + (table.getClassName() == null ? table.getQualifiedName() : table.getClassName())
                            + "\n-- Index DDLBEIndex [ Extent, SqlName = %%DDLBEIndex, Type = bitmap ];"));
        }
        // The list is empty when every table either lacks bitmap indexes or already has an extent
        // index.
        return result;
    }
}
