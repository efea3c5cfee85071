package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableStatistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * C-META-08 - a bitmap or bitslice index occupies a large share of the blocks of the
 * table's master map.
 */
public final class BitmapBlockCheck implements ScanCheck {

    @Override
    public String getId() { return "C-META-08"; }
    @Override
    public MetadataKind getArea() { return MetadataKind.TABLE_METADATA; }

    /**
     * An InterSystems catalog whose options list this name gets the "could not read" skip reason,
     * so the check runs only when the table statistics were read.
     */
    @Override
    public boolean isApplicable(Catalog catalog) {
        return catalog.isInterSystems() && !catalog.getReservedNames().contains("%ExtentMgr.TableStatsInfo");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return catalog.isInterSystems()
                ? "could not read %ExtentMgr.TableStatsInfo"
                : "bitmap block counts are only reported by InterSystems servers";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> result = new ArrayList<IndexEntry>();
        for (Table table : catalog.getTables()) {
            if (table.isView()) continue;

            TableStatistics statistics = table.getStatistics();
            if (statistics.getIndexSizes().isEmpty()) continue; // no block counts reported

            // master map size: the first IDKEY index with a known block count, else the "IDKEY" entry
            long tableBlocks = -1;
            boolean idKeyFound = false;
            Iterator<Index> iterator = table.getIndexes().iterator();
            // The first IDKEY index with a non-negative block count wins. A negative count is
            // treated as unknown and the search moves on.
            while (!idKeyFound && iterator.hasNext()) {
                Index candidate = iterator.next();
                if (candidate.getType() == IndexType.IDKEY) {
                    long blocks = statistics.getIndexSize(candidate.getName());
                    if (blocks >= 0) {
                        tableBlocks = blocks;
                        idKeyFound = true;
                    }
                }
            }
            if (!idKeyFound) {
                // This fallback may itself be negative, in which case the size check below skips
                // the table.
                tableBlocks = statistics.getIndexSize("IDKEY");
            }
            // 32 blocks is the minimum master map size, which also keeps the divisor of the ratio
            // positive.
            if (tableBlocks < 32) {
                // master map too small to judge
                continue;
            }

            for (Index index : table.getIndexes()) {
                if (index.getType() != IndexType.BITMAP && index.getType() != IndexType.BITSLICE) {
                    continue;
                }
                long indexBlocks = statistics.getIndexSize(index.getName());
                // Bitmap and bitslice indexes of four blocks or fewer are ignored whatever their
                // ratio.
                if (indexBlocks <= 4) continue;

                // Example: 40 index blocks against a 150-block master map give 0.27 and are
                // reported; 20 blocks give 0.13 and are skipped. Exactly 0.2 is reported.
                double ratio = (double) indexBlocks / (double) tableBlocks;
                if (ratio < 0.2) continue;

                // The class name, when present, is used in the suggested call; otherwise the
                // qualified table name is used.
                result.add(new IndexEntry(getId(), Severity.INFO, table.getSchema(), table.getName(),
                        index.getName(),
                        "Index " + index.describe() + " occupies " + indexBlocks
                                + " blocks against " + tableBlocks + " blocks in the table's master map",
                        "On a table with many inserts and deletes a bitmap or bitslice index can fragment without"
                                + " ever shrinking back - measured: after a 90% delete the master map lost 86-90% of"
                                + " its blocks, the bitmap index lost none. Whether compaction helps varies (measured"
                                + " 0%, 79% and 83% blocks recovered on three otherwise similar tables), so this is a"
                                + " hint and not a promised saving - decide from the two block counts above, not from"
                                + " a percentage this check does not state.",
                        "do ##class(%SYS.Maint.Bitmap).OneClass(\""
                                + (table.getClassName() == null ? table.getQualifiedName() : table.getClassName())
                                + "\")   -- ObjectScript, run on the server (not SQL) - the Bitmap utility runs on a live system;"
                                + " the extent bitmap of this table, if any, is not compacted by this call"));
            }
        }
        return result;
    }
}
