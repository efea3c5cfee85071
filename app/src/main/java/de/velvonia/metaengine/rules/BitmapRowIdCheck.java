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
 * C-META-09 - a bitmap index on a table without an integer row ID.
 */
public final class BitmapRowIdCheck implements ScanCheck {

    @Override
    public String getId() { return "C-META-09"; }
    @Override
    public MetadataKind getArea() { return MetadataKind.TABLE_METADATA; }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // An InterSystems catalog whose options list %Dictionary.CompiledIndex gets the "could not
        // be read" skip reason, so the check runs only when index types were read.
        return catalog.isInterSystems() && !catalog.getReservedNames().contains("%Dictionary.CompiledIndex");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return catalog.isInterSystems()
                ? "index types could not be read from %Dictionary.CompiledIndex"
                : "index types are only visible on InterSystems connections";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> result = new ArrayList<IndexEntry>();
        for (Table table : catalog.getTables()) {
            // Views and tables with an integer row ID are skipped. On the others every BITMAP index
            // gets one warning, with no suggested statement.
            if (table.isView() || table.hasIntegerRowId()) continue;
            for (Index index : table.getIndexes()) {
                if (index.getType() != IndexType.BITMAP) continue;
                result.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(),
                        index.getName(),
                        "Bitmap index " + index.describe() + " sits on a table whose row identity is not a single positive integer",
                        "InterSystems bitmap indexes address rows by their integer ID. Without such an ID"
                                + " the table needs a %BID field; otherwise the index cannot be maintained"
                                + " the way a bitmap has to be, and the optimiser will not use it the way its"
                                + " definition suggests.",
                        null));
            }
        }
        return result;
    }
}
