/*
 * Reports an INFO for each index on every catalog entry, views included, that spans more than six
 * columns, unless its type is extent-like. The check reads only the column count and the index
 * type, and it suggests no statement.
 */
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

/** C-STR-05 - index with more than 6 columns. */
public final class WideIndexRule implements ScanCheck {

    @Override
    public String getId() {
        return "C-STR-05";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public List<IndexEntry> findings(final Catalog catalog) {
        final List<IndexEntry> result = new ArrayList<>();

        for (final Table table : catalog.getTables()) {
            for (final Index index : table.getIndexes()) {
                // Extent-like types are dropped before the width test, whatever their column
                // count.
                if (index.getType().isExtentLike()) {
                    continue;
                }
                // Exactly six columns is still accepted; seven or more is reported.
                if (index.getColumnCount() <= 6) {
                    continue;
                }

                result.add(new IndexEntry(
                        getId(),
                        Severity.INFO,
                        table.getSchema(),
                        table.getName(),
                        index.getName(),
                        "Index " + index.describe() + " spans " + index.getColumnCount() + " columns",

                        "An index this wide can only be driven from the left, so in practice it serves "
                        + "one statement. Check the cached queries to see whether that statement still exists.",

                        null
                ));
            }
        }

        return result;
    }
}
