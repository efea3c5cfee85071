/*
 * Flags large base tables whose executed, cached plans walk the whole master map, and rates each
 * table by measured server time. findings narrows each table's executed statements to those that
 * ran at least once and scan that table, then sorts them by total time. It builds one entry per
 * table with counts, time, the namespace share when known and up to three flattened plan texts.
 * suggestIndex reads the same ranked plans through SqlColumnAnalyzer to propose one missing index.
 * isApplicable and getSkipReason test the same two conditions in the same order, so the reason
 * names the test that failed.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.SqlColumnAnalyzer;
import de.velvonia.metaengine.schema2.StatementPlan;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableUsage;
import de.velvonia.metaengine.schema2.TimingSummary;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * C-WRK-01 Full scan on a large table, weighted by the measured cost of all
 * statements that walk the master map.
 *
 * The access path is taken from the stored plan. Strength of the finding:
 *   - number of cached statement entries that walk the map (count),
 *   - cost share (%) of the measured statement time in the namespace,
 *   - execution volume.
 *
 * Severity follows the measured load: ERROR from 5 % of the measured
 * statement time in the namespace, WARNING otherwise.
 */
public final class FullTableScanCheck implements ScanCheck {

    /** Smallest table, in rows, this check looks at. */
    private static final long MIN_ROWS = 100_000;

    /** No finding without at least one measured execution. */
    private static final long MIN_EXECUTIONS = 1;

    /** Share of the measured statement time that makes the finding an error. */
    private static final double ERROR_SHARE = 0.05;

    @Override
    public String getId() {
        return "C-WRK-01";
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
    public boolean isApplicable(Catalog catalog) {
        // Checked first so that getSkipReason can tell a missing plan source apart from plans that
        // merely have no execution counters yet.
        if (!RuleSupport.hasPlanCandidates(catalog)) {
            return false;
        }
        // Needs at least one plan with measured executions.
        return catalog.getPlans().stream()
            .anyMatch(plan -> !plan.isTruncated() && plan.hasStatCount() && plan.getStatCount() > 0);
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        if (!RuleSupport.hasPlanCandidates(catalog)) {
            return RuleSupport.explainPlanUnavailable(catalog);
        }
        return "the statement index carries no execution counters yet"
            + " - IRIS writes StatCount from a background task, so a freshly started instance has plans but no weights";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        var out = new ArrayList<IndexEntry>();
        TimingSummary options = catalog.getOptions();
        for (Table t : catalog.getTables()) {
            // Views are skipped; the row-count threshold and the CREATE INDEX suggestion are only
            // built for base tables.
            if (t.isView()) {
                continue;
            }
            long masterMapSize = t.getStatistics().getRowCount();
            // The threshold is inclusive: a table with 99,999 rows is skipped, one with 100,000 is
            // checked.
            if (masterMapSize < MIN_ROWS) {
                continue;
            }
            // Two filters: at least MIN_EXECUTIONS runs, and a plan that scansTable reports as
            // scanning this table's qualified name. The result is collected into a mutable
            // ArrayList so it can be sorted in place.
            List<StatementPlan> statements = RuleSupport
                .executedStatementsForTable(catalog, t.getSchema(), t.getName()).stream()
                .filter(plan -> plan.getStatCount() >= MIN_EXECUTIONS)
                .filter(plan -> plan.scansTable(t.getQualifiedName()))
                .collect(Collectors.toCollection(ArrayList::new));
            // Rank by measured server time, most expensive first.
            statements.sort((a, b) -> Double.compare(b.getTotalTime(), a.getTotalTime()));
            if (statements.isEmpty()) {
                continue;
            }
            long executions = statements.stream().mapToLong(StatementPlan::getStatCount).sum();
            double totalSeconds = statements.stream().mapToDouble(StatementPlan::getTotalTime).sum();
            // Without counted namespace time the share is -1. That is below ERROR_SHARE, so the
            // entry stays a WARNING and the percentage is left out of the text. Example: a share
            // of 0.06 gives ERROR and prints "6.0 %"; 0.04 gives WARNING.
            double share = options.hasCountedTime() ? options.fractionOf(totalSeconds) : -1;
            Severity severity = share >= ERROR_SHARE ? Severity.ERROR : Severity.WARNING;

            var sb = new StringBuilder();
            sb.append(statements.size()).append(statements.size() == 1 ? " cached plan reads" : " cached plans read")
                .append(" the master map of this table, so every one of its ").append(masterMapSize)
                .append(" rows is touched on each run. Measured: ").append(executions).append(" executions, ")
                .append(String.format(Locale.ROOT, "%.1f", totalSeconds)).append(" s of server time");
            if (share >= 0) {
                sb.append(String.format(Locale.ROOT, " (%.1f %% of all measured statement time in this namespace)",
                    share * 100));
            }
            sb.append(". The access path comes from the stored plan, not from reading the statement text"
                + " - the plan names the map it walks.");
            // Because the list is sorted by total time, only the three most expensive plans are
            // quoted. Each is collapsed to single spaces and cut at 160 characters with " ..."
            // appended; a null plan prints an empty indented line.
            for (int i = 0; i < statements.size() && i < 3; i++) {
                String text = statements.get(i).getPlan();
                String flat = text == null ? "" : text.trim().replaceAll("\\s+", " ");
                sb.append("\n  ").append(flat.length() <= 160 ? flat : flat.substring(0, 160) + " ...");
            }
            // The suggested statement may be null when no statement yields a column list that
            // existing indexes do not already cover.
            out.add(new IndexEntry(getId(), severity, t.getSchema(), t.getName(), null,
                "Cached plans walk the whole table (" + masterMapSize + " rows) instead of using an index",
                sb.toString(),
                suggestIndex(t, statements)));
        }
        return out;
    }

    /**
     * Returns a CREATE INDEX for the first statement, in the caller's time order, whose analysed
     * columns are not yet indexed, so the most expensive such statement wins; returns null if none
     * qualifies. The analyzer gets a one-entry map from the upper-cased qualified table name to
     * its column names, and the usage is read back under that same key.
     */
    private static String suggestIndex(Table t, List<StatementPlan> statements) {
        Map<String, Set<String>> cols = Map.of(t.getQualifiedName().toUpperCase(Locale.ROOT),
            new LinkedHashSet<>(t.getColumns().keySet()));
        for (StatementPlan st : statements) {
            TableUsage u = SqlColumnAnalyzer.analyze(st.getPlan(), cols)
                .get(t.getQualifiedName().toUpperCase(Locale.ROOT));
            if (u == null) {
                continue;
            }
            // Equality columns first, range columns after.
            List<String> list = new ArrayList<>(u.getEqualityColumns());
            // Range columns are appended after the equality columns unless already present; the
            // check is exact, case-sensitive string matching.
            for (String c : u.getRangeColumns()) {
                if (!list.contains(c)) {
                    list.add(c);
                }
            }
            if (list.isEmpty()) {
                continue;
            }
            // The upper-cased key is only used for comparing against existing indexes through
            // matchesColumns; the emitted statement keeps the analyzer's spelling.
            Set<String> key = new LinkedHashSet<>();
            for (String c : list) {
                key.add(c.toUpperCase(Locale.ROOT));
            }
            // A statement whose columns an existing index already matches is passed over, and the
            // next statement is tried.
            if (t.getIndexes().stream()
                .anyMatch(ix -> ix.matchesColumns(key))) {
                continue;
            }
            // Example: equality [Status] and range [Created] on S.Orders give "CREATE INDEX
            // ix_status_created ON S.Orders (Status, Created)".
            var name = new StringBuilder("ix");
            for (String c : list) {
                name.append('_').append(c.toLowerCase(Locale.ROOT));
            }
            return "CREATE INDEX " + name + " ON " + t.getQualifiedName()
                + " (" + String.join(", ", list) + ")";
        }
        return null;
    }
}
