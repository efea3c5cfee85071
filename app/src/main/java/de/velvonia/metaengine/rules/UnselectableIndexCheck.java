package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * C-IDX-06: index the optimiser will not pick.
 */
public final class UnselectableIndexCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-IDX-06";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public boolean isApplicable(Catalog cat) {
        // MAP_STATUS is an InterSystems extension
        return cat.isInterSystems();
    }

    @Override
    public String getSkipReason(Catalog cat) {
        // This reason belongs to the isInterSystems() test in isApplicable.
        return "map status is only reported by InterSystems servers";
    }

    @Override
    public List<IndexEntry> findings(Catalog cat) {
        var out = new ArrayList<IndexEntry>();
        for (Table t : cat.getTables()) {
            for (var ix : t.getIndexes()) {
                // Every index whose isEnabled() is false is reported as an ERROR, with one entry
                // per index and no further filter.
                if (!ix.isEnabled()) {
                    // The code is written out here and equals getId(). The suggested query puts
                    // the schema and table name between single quotes.
                    out.add(new IndexEntry("C-IDX-06", Severity.ERROR, t.getSchema(), t.getName(), ix.getName(),
                        "Index " + ix.describe() + " is not selectable by the optimiser",
                        "The index is defined and maintained on every write, but no query plan can use it. "
                            + "This is what an index looks like that was never rebuilt after the class changed.",
                        "-- rebuild the index, then verify MAP_STATUS:\n"
                            + "SELECT INDEX_NAME, MAP_STATUS FROM INFORMATION_SCHEMA.INDEXES\n"
                            + " WHERE TABLE_SCHEMA = '" + t.getSchema() + "' AND TABLE_NAME = '" + t.getName() + "'"));
                }
            }
        }
        return out;
    }
}
