/*
 * Reports judged indexes of non-view tables that nothing reads, choosing one of two paths by
 * isInterSystems; isApplicable, getSkipReason and findings all branch on it in the same way. On
 * other servers each index whose stored read counter is known and not above zero gets a WARNING,
 * with a drop statement in the dialect's form. On InterSystems servers each index that no readable
 * cached plan touching its table maps gets an INFO, because plan absence is weaker evidence than a
 * counter. Tables that no readable plan touches produce nothing on that path.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * C-WRK-02 - an index that is not read.
 *
 * On InterSystems servers there is no index usage counter, so the cached plans of the
 * statement index are read instead; other servers report their real usage counter.
 */
public final class UnusedIndexRule implements ScanCheck {

    @Override
    public String getId() {
        return "C-WRK-02";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.WORKLOAD;
    }

    @Override
    public ProfileLevel getLevel() {
        return ProfileLevel.T1_WORKLOAD;
    }

    @Override
    public boolean isApplicable(final Catalog catalog) {
        // The precondition follows the same split as findings: readable plans for InterSystems,
        // any stored usage statistic otherwise.
        if (catalog.isInterSystems()) {
            return RuleSupport.hasPlanCandidates(catalog);
        }
        return RuleSupport.hasStoredStatistics(catalog);
    }

    @Override
    public String getSkipReason(final Catalog catalog) {
        if (catalog.isInterSystems()) {
            return RuleSupport.explainPlanUnavailable(catalog);
        }
        return RuleSupport.indexUsageUnavailable(catalog);
    }

    @Override
    public List<IndexEntry> findings(final Catalog catalog) {
        // InterSystems: the cached plans stand in for a usage counter.
        if (catalog.isInterSystems()) {
            return findingsFromPlans(catalog);
        }

        final List<IndexEntry> result = new ArrayList<>();

        for (final Table table : catalog.getTables()) {
            // views are skipped
            if (table.isView()) {
                continue;
            }
            for (final Index index : table.getIndexes()) {
                if (RuleSupport.isSystemIndex(index)) {
                    continue;
                }
                // No counter entry means unknown, not unused
                final Long reads = index.getReads();

                // A negative count also passes this test and is reported together with zero.
                if (null == reads || 0L < reads) {
                    continue;
                }

                result.add(new IndexEntry(
                        getId(),
                        Severity.WARNING,
                        table.getSchema(),
                        table.getName(),
                        index.getName(),
                        "Index " + index.describe() + " has never been read",
                        "The server's real usage counter (" + RuleSupport.usageCounterName(catalog) + ") shows 0 reads of this index since it was last reset "
                        + "(server restart or a statistics reset). The index is still maintained on every INSERT, UPDATE and DELETE.",
                        RuleSupport.dropIndexStatement(catalog, table, index)
                ));
            }
        }

        return result;
    }

    private static List<IndexEntry> findingsFromPlans(final Catalog catalog) {
        final List<IndexEntry> result = new ArrayList<>();
        // The count covers readable complete plans across the whole namespace; it is computed once
        // and used only in the message text.
        int totalPlans = RuleSupport.countPlanCandidates(catalog);

        for (final Table table : catalog.getTables()) {
            // views are skipped
            if (table.isView()) {
                continue;
            }

            final List<StatementPlan> plans = RuleSupport.executedStatementsForTable(catalog, table.getSchema(), table.getName());

            // Without a plan on the table there is no evidence either way, so none of its indexes
            // is reported.
            if (plans.isEmpty()) {
                continue;
            }

            // Names of the indexes of this table that some plan reads
            final String prefix = table.getQualifiedName().toUpperCase(Locale.ROOT) + ".";
            // Index names are taken from the plans' mapped-table entries after the prefix; they
            // are compared below with the upper-cased index name, so they must be upper case to
            // count as used.
            final Set<String> usedNames = new LinkedHashSet<>();

            for (final StatementPlan plan : plans) {
                for (final String indexKey : plan.getMappedTables()) {
                    if (indexKey.startsWith(prefix)) {
                        usedNames.add(indexKey.substring(prefix.length()));
                    }
                }
            }

            for (final Index index : table.getIndexes()) {
                if (RuleSupport.isSystemIndex(index)) {
                    continue;
                }
                if (usedNames.contains(index.getName().toUpperCase(Locale.ROOT))) {
                    continue;
                }

                // The same number goes into every finding for this table, e.g. 1 gives "1 cached
                // plan" and 3 gives "3 cached plans".
                final int plansOnTable = plans.size();

                // This is reported as INFO, below the WARNING of the counter path, in line with
                // the caveat in the text. This path only runs for InterSystems catalogs, so the ON
                // form of DROP INDEX is always used.
                result.add(new IndexEntry(
                        "C-WRK-02",
                        Severity.INFO,
                        table.getSchema(),
                        table.getName(),
                        index.getName(),
                        "No cached plan uses index " + index.describe(),
                        "None of the " + plansOnTable + (1 == plansOnTable ? " cached plan" : " cached plans")
                        + " that touch this table reads this index (" + totalPlans + " plans evaluated in this namespace)."
                        + " The index is still maintained on every INSERT, UPDATE and DELETE.\n"
                        + "What this does NOT prove: the statement index is not a usage counter. It holds only the cached "
                        + "statements, it is discarded when the class is recompiled, and embedded SQL "
                        + "appears in it only after its first execution. "
                        + "Confirm against the application before dropping anything.",
                        "DROP INDEX " + index.getName() + " ON " + table.getQualifiedName()
                ));
            }
        }

        return result;
    }
}
