package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * C-META-07 - the gathered row count and the measured data size tell two
 * different stories.
 *
 * <p><i>over-reported</i>: the statistics claim far more volume than the tables
 * hold - the usual trace of a mass delete after the last gathering run.
 *
 * <p><i>under-reported</i>: the tables are far bigger than the statistics know,
 * which either means the statistics lag behind the data or that the storage
 * carries volume that does not belong to the tables' declared rows - subscript
 * mapping can do that.
 */
public final class GlobalSizeCheck implements ScanCheck {

    /** Factor by which the two sizes must differ to be reported. */
    private static final double MINIMUM_GAP = 10.0;

    /** Tables below this row count are skipped. */
    private static final long MINIMUM_ROWS = 1_000;

    @Override
    public String getId() {
        return "C-META-07";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.TABLE_METADATA;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // Needs isInterSystems and neither reserved name. getSkipReason tests the statistics table
        // first, so it reports that one when both are present.
        return catalog.isInterSystems() && !catalog.getReservedNames().contains("%ExtentMgr.TableStatsInfo")
                && !catalog.getReservedNames().contains("%SYS.GlobalQuery_Size");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        if (!catalog.isInterSystems()) {
            return "global sizes are only available on InterSystems connections";
        }
        return catalog.getReservedNames().contains("%ExtentMgr.TableStatsInfo")
                ? "could not read %ExtentMgr.TableStatsInfo - no extent size to compare"
                : "could not read %SYS.GlobalQuery_Size - no storage size to compare";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<>();
        for (Table table : catalog.getTables()) {
            IndexEntry entry = inspect(table);
            if (entry != null) {
                findings.add(entry);
            }
        }
        return findings;
    }

    private IndexEntry inspect(Table table) {
        TableStatistics statistics = table.getStatistics();
        // Tables without a data global are skipped because its name is the entry's
        // object. Tables whose getUsedMegabytes is negative are skipped as well.
        if (!statistics.hasStatistics() || statistics.getRowCount() < MINIMUM_ROWS
                || null == table.getDataGlobal() || table.getUsedMegabytes() < 0) {
            return null;
        }
        double averageRowMegabytes = statistics.getTotalColumnSize();
        // A zero or negative column size would make the claimed size zero, so such tables produce
        // no entry.
        if (averageRowMegabytes <= 0) {
            return null;
        }
        // Dividing by 1,048,576 (2^20) scales the product to megabytes. Example: 50,000 rows at
        // 200 per row gives 10,000,000 / 1,048,576, about 9.54 MB.
        double claimedMegabytes = statistics.getRowCount() * averageRowMegabytes / 1.048576E06;
        double measuredMegabytes = table.getUsedMegabytes();

        // With a factor of 10, 9.54 MB claimed against 0.9 MB measured is reported, but against
        // 1.0 MB it is not. For non-negative sizes both branches cannot hold at once, so a table
        // yields at most one entry.
        if (claimedMegabytes > measuredMegabytes * MINIMUM_GAP) {
            return new IndexEntry(getId(), Severity.INFO, table.getSchema(), table.getName(), table.getDataGlobal(),
                    "Statistics claim " + statistics.getRowCount() + " rows (about "
                            + formatMegabytes(claimedMegabytes) + " of data), but " + table.getDataGlobal()
                            + " holds only " + formatMegabytes(measuredMegabytes),
                    "The data does not fit the row count the optimiser plans with. The usual cause is a mass delete "
                            + "without a new gathering run - the plans then still assume the table that used to be there.",
                    "TUNE TABLE " + table.getQualifiedName() + " %RECOMPILE_CQ");
        }
        if (measuredMegabytes > claimedMegabytes * MINIMUM_GAP) {
            return new IndexEntry(getId(), Severity.INFO, table.getSchema(), table.getName(), table.getDataGlobal(),
                    table.getDataGlobal() + " holds " + formatMegabytes(measuredMegabytes)
                            + ", but the statistics (" + statistics.getRowCount() + " rows) only account for about "
                            + formatMegabytes(claimedMegabytes),
                    "The global carries an order of magnitude more data than this table's row count can explain. "
                            + "Either the statistics are stale, or the global holds data that does not belong to "
                            + "this table - subscript mapping is the usual reason.",
                    "TUNE TABLE " + table.getQualifiedName());
        }
        return null;
    }

    /** Sub-megabyte values would otherwise print as an unhelpful zero. */
    private static String formatMegabytes(double megabytes) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale. 0.25 prints
        // as 0.250 MB, and 9.54 prints as 9.5 MB.
        return String.format(Locale.ROOT, megabytes < 1.0 ? "%.3f MB" : "%.1f MB", megabytes);
    }
}
