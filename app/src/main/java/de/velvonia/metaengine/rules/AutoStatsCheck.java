/*
 * Reports each table whose statistics mark it as skipped by automatic statistics collection, with
 * one warning per table. isApplicable limits the scan to InterSystems catalogs where the
 * table-statistics source was read, and getSkipReason gives the matching text for each case that
 * fails. findings reads the statistics of every table the catalog returns, views included, because
 * no isView test is made.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;

/** C-META-04 - automatic statistics collection is switched off for a table. */
public final class AutoStatsCheck implements ScanCheck {

    @Override
    public String getId() { return "C-META-04"; }
    @Override
    public MetadataKind getArea() { return MetadataKind.TABLE_METADATA; }

    /**
     * An InterSystems catalog whose reserved names list this name gets the "could not read" skip
     * reason, so the name's presence marks the table statistics as unavailable.
     */
    @Override
    public boolean isApplicable(Catalog catalog) {
        return catalog.isInterSystems() && !catalog.getReservedNames().contains("%ExtentMgr.TableStatsInfo");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        // The branch mirrors isApplicable: an InterSystems catalog can only fail on the unread
        // statistics source, and any other catalog fails on the vendor test alone.
        return catalog.isInterSystems()
                ? "could not read %ExtentMgr.TableStatsInfo"
                : "automatic statistics collection is an InterSystems concept";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> result = new ArrayList<IndexEntry>();
        for (Table table : catalog.getTables()) {
            if (!table.getStatistics().isAutoStatsSkipped()) continue;
            // The index slot is null because the setting belongs to the whole table, and the last
            // argument is null because no statement is suggested.
            result.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(), null,
                    "Automatic statistics collection is switched off for this table",
                    "The table is excluded from the periodic collection, so its statistics only change"
                            + " when somebody runs TUNE TABLE by hand. That is usually a deliberate setting"
                            + " from an incident that nobody reverted afterwards.",
                    null));
        }
        // The list is empty when no table has the skip flag set.
        return result;
    }
}
