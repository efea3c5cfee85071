/*
 * Flags indexes whose write count is at least ten times their read count, using one of two
 * evidence sources chosen by vendor. On InterSystems catalogs, findings sums the execution counts
 * of cached write and read plans for each table and index. On other catalogs it reads per-index
 * usage counters, with the table's row changes as a fallback for writes. getSkipReason returns the
 * RuleSupport text that matches whichever source isApplicable tested.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.StatementPlan;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** C-WRK-03 - index carries writes and nobody reads it. */
public final class WorkloadIndexCheck2 implements ScanCheck {

    @Override
    public String getId() { return "C-WRK-03"; }
    @Override
    public MetadataKind getArea() { return MetadataKind.WORKLOAD; }
    @Override
    public ProfileLevel getLevel() { return ProfileLevel.T1_WORKLOAD; }

    /**
     * InterSystems catalogs are judged from cached plans, so they need at least one plan and at
     * least one executed statement. Any other catalog needs stored statistics instead.
     */
    @Override
    public boolean isApplicable(Catalog catalog) {
        if (catalog.isInterSystems()) {
            return !catalog.getPlans().isEmpty() && RuleSupport.hasExecutedStatements(catalog);
        }
        return RuleSupport.hasStoredStatistics(catalog);
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return catalog.isInterSystems()
                ? RuleSupport.statementCounterUnavailable(catalog)
                : RuleSupport.indexUsageUnavailable(catalog);
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> result = new ArrayList<IndexEntry>();

        // InterSystems catalogs use plan execution counts and return from inside this branch, so
        // the usage-counter loop below runs only for the other catalogs.
        if (catalog.isInterSystems()) {
            /*
             * Write-to-read ratio computed from the execution counters of the statement index:
             * an index that is written to and never read.
             */
            for (Table table : catalog.getTables()) {
                if (table.isView() || table.getIndexes().isEmpty()) continue;
                // A table that no cached statement touches gives no evidence either way, so it is
                // skipped.
                List<StatementPlan> statements = RuleSupport.statementsForTable(catalog, table.getSchema(), table.getName());
                if (statements.isEmpty()) continue;

                // Writes are summed once per table over every write plan with a positive count.
                // The same total is then compared against each index of the table below.
                long writes = 0;
                for (StatementPlan plan : statements) {
                    if (plan.getStatCount() > 0
                            && RuleSupport.classifyStatement(plan.getPlan()) == StatementKind.WRITE) {
                        writes += plan.getStatCount();
                    }
                }
                // With no measured writes there is no write load to report, and the ratio would be
                // zero anyway.
                if (writes <= 0) continue;

                for (Index index : table.getIndexes()) {
                    // RuleSupport decides which indexes count as system indexes, and those are
                    // never reported.
                    if (RuleSupport.isSystemIndex(index)) continue;

                    // The key is the qualified table name and the index name, upper-cased with
                    // Locale.ROOT so the result does not depend on the default locale. A read plan
                    // counts only if its mapped-table entries hold the key in exactly this form.
                    String key = table.getQualifiedName().toUpperCase(Locale.ROOT)
                            + "." + index.getName().toUpperCase(Locale.ROOT);
                    long reads = 0;
                    // Only read plans with a positive count that map this index contribute, so an
                    // index that no cached plan reads keeps reads at 0.
                    for (StatementPlan plan : statements) {
                        if (plan.getStatCount() > 0
                                && RuleSupport.classifyStatement(plan.getPlan()) == StatementKind.READ
                                && plan.getMappedTables().contains(key)) {
                            reads += plan.getStatCount();
                        }
                    }

                    // Math.max(1, reads) avoids division by zero. For example, 1200 writes and 0
                    // reads give 1200:1, while 1200 writes and 150 reads give 8:1 and are skipped.
                    double ratio = (double) writes / (double) Math.max(1, reads);
                    // A ratio of exactly 10:1 is still reported, so the threshold is inclusive, as
                    // the message text says.
                    if (ratio < 10.0) continue;

                    // Here the drop statement is plain DROP INDEX text built inline. The other
                    // branch gets its statement from RuleSupport.dropIndexStatement instead.
                    result.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(),
                            index.getName(),
                            "Index " + index.describe() + " carries write load without measurable read load",
                            "Measured " + writes + " write executions (INSERT/UPDATE/DELETE) against "
                                    + reads + " read executions of a cached plan that uses this index"
                                    + " - a ratio of " + String.format(Locale.ROOT, "%.0f", Double.valueOf(ratio))
                                    + ":1, at or above the 10:1 threshold sp_BlitzIndex calls \"index hoarding\"."
                                    + " The index is maintained on every write and, on this evidence, never read.\n"
                                    + "What this does NOT prove: the statement index only knows the cached plans"
                                    + " of this namespace, not the whole application history. Confirm before"
                                    + " dropping anything.",
                            "DROP INDEX " + index.getName() + " ON " + table.getQualifiedName()));
                }
            }
            return result;
        }

        for (Table table : catalog.getTables()) {
            if (table.isView() || table.getIndexes().isEmpty()) continue;
            for (Index index : table.getIndexes()) {
                if (RuleSupport.isSystemIndex(index)) continue;

                // The recorded reads and writes of the index, as the message states. When no
                // write count is recorded, the table version is used in its place.
                Long reads = index.getReads();
                // An index write count takes precedence whenever it is present, even when it is
                // zero. A zero is then skipped by the checks below and does not fall back to row
                // changes.
                Long writes = index.getWrites() != null ? index.getWrites() : table.getRowChanges();
                // An index with no recorded read count cannot be judged, so it is skipped rather
                // than treated as having zero reads.
                if (reads == null) continue;
                // Missing or non-positive writes, from either source, leave nothing to report.
                if (writes == null || writes.longValue() <= 0) continue;

                // Example: 500 writes and 0 reads give 500:1; 500 writes and 60 reads give
                // about 8.3:1 and are skipped.
                double ratio = (double) writes.longValue() / (double) Math.max(1, reads.longValue());
                if (ratio < 10.0) continue;

                // The suggested drop statement comes from RuleSupport, which is given the catalog
                // as well as the table and the index.
                result.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(),
                        index.getName(),
                        "Index " + index.describe() + " carries write load without measurable read load",
                        "The real usage counter (" + RuleSupport.usageCounterName(catalog) + ") shows "
                                + writes.longValue() + " write operations against " + reads.longValue()
                                + " read operations of this index - a ratio of "
                                + String.format(Locale.ROOT, "%.0f", Double.valueOf(ratio))
                                + ":1, at or above the 10:1 threshold sp_BlitzIndex calls \"index hoarding\"."
                                + " The index is maintained on every write and, on this evidence, never read"
                                + " since the counter was last reset.",
                        RuleSupport.dropIndexStatement(catalog, table, index)));
            }
        }
        // The list is empty when no non-system index reaches the 10:1 ratio.
        return result;
    }
}
