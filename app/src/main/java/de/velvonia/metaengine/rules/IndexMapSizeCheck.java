/*
 * Warns about indexes on InterSystems tables whose block count in the table statistics is still
 * tiny while the table holds many rows. findings takes each table with gathered statistics, a
 * non-empty index size map and at least MINIMUM_ROWS rows. It looks up each index's block count by
 * name and compares the row count with an assumed capacity of SLACK_ROWS_PER_BLOCK rows per block.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * C-META-06 - an index map sized at the administrative minimum although the
 * table already carries rows.
 */
public final class IndexMapSizeCheck implements ScanCheck {

    /** Rows a single block of the index map is assumed to hold at most. */
    private static final long SLACK_ROWS_PER_BLOCK = 200;

    /** Tables below this row count are skipped. */
    private static final long MINIMUM_ROWS = 5_000;

    @Override
    public String getId() {
        return "C-META-06";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.TABLE_METADATA;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // Runs only when isInterSystems holds and the reserved names lack the statistics table.
        // getSkipReason distinguishes the same two conditions.
        return catalog.isInterSystems() && !catalog.getReservedNames().contains("%ExtentMgr.TableStatsInfo");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        // The message is chosen by isInterSystems alone. On an InterSystems catalog, the only
        // other condition that makes the check inapplicable is the reserved statistics table name.
        return catalog.isInterSystems() ? "could not read %ExtentMgr.TableStatsInfo"
                : "index map block counts are only reported by InterSystems servers";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<>();
        for (Table table : catalog.getTables()) {
            TableStatistics statistics = table.getStatistics();
            // A table with no index sizes gives nothing to look up, and tables under 5,000 rows
            // are left out entirely.
            if (!statistics.hasStatistics() || statistics.getIndexSizes().isEmpty()
                    || statistics.getRowCount() < MINIMUM_ROWS) {
                continue;
            }
            for (Index index : table.getIndexes()) {
                // Skips negative block counts, counts above four and extent-like index types, so
                // only indexes with 0 to 4 blocks go on.
                long blocks = statistics.getIndexSize(index.getName());
                if (blocks < 0 || blocks > 4 || index.getType().isExtentLike()) {
                    continue;
                }
                // Zero blocks count as one, so capacity runs from 200 rows (0 or 1 block) to 800
                // (4 blocks); 3 blocks give 600. At least 5,000 rows reach this point, so with the
                // current constants the test below never skips.
                long capacity = Math.max(1L, blocks) * SLACK_ROWS_PER_BLOCK;
                if (statistics.getRowCount() <= capacity) {
                    continue;
                }
                findings.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(), index.getName(),
                        "Index " + index.describe() + " occupies " + blocks + " blocks, too few to hold "
                                + statistics.getRowCount() + " rows",
                        "An index map that stayed at its administrative size was never built. It costs write time "
                                + "on every insert and answers no query.",
                        "-- rebuild the index for " + table.getQualifiedName() + ", then re-run the scan"));
            }
        }
        return findings;
    }
}
