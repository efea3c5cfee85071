/*
 * Reports, as warnings, the indexed columns of each non-view table that cached statements test in
 * a form other than the plain column. Each table is checked twice: first by running the text
 * analyzer over every complete stored statement that touches it, then by reading the
 * collation-tested columns of its stored plans. Both paths map a column to the first judged index
 * that contains it through findIndexByColumn and skip the column when there is none. Each path
 * keeps its own seen-set, so one column can produce one finding from each path but never two from
 * the same path.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.SqlColumnAnalyzer;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.StatementPlan;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableUsage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * C-WRK-05 - a cached statement tests a function of an indexed column instead of the column
 * itself, so the index on that column is not used for the predicate.
 *
 * Two sources are read: the statement text, analysed for columns wrapped in a function, and
 * the stored execution plan, which lists the columns tested through a collation function.
 */
public final class FunctionWrappedPredicateRule implements ScanCheck {

    @Override
    public String getId() {
        return "C-WRK-05";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.WORKLOAD;
    }

    @Override
    public ProfileLevel getLevel() {
        return ProfileLevel.T1_WORKLOAD;
    }

    /**
     * Applicability needs a complete statement with a readable plan, even though the text path
     * also reads statements that have no plan.
     */
    @Override
    public boolean isApplicable(final Catalog catalog) {
        return RuleSupport.hasPlanCandidates(catalog);
    }

    @Override
    public String getSkipReason(final Catalog catalog) {
        return RuleSupport.explainPlanUnavailable(catalog);
    }

    @Override
    public List<IndexEntry> findings(final Catalog catalog) {
        // Findings keep table order, and within a table the analyzer findings come before the plan
        // findings.
        final List<IndexEntry> result = new ArrayList<>();

        for (final Table table : catalog.getTables()) {
            // views are skipped
            if (table.isView()) {
                continue;
            }
            result.addAll(findingsFromColumnAnalyzer(catalog, table));
            result.addAll(findingsFromPlans(catalog, table));
        }

        return result;
    }

    /**
     * The stored plan names the columns of this table that a scan tests through a collation
     * function; each one that carries an index is reported once.
     */
    private List<IndexEntry> findingsFromPlans(final Catalog catalog, final Table table) {
        final List<IndexEntry> result = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        // The prefix is the upper-cased qualified name plus a dot, e.g. "SALES.ORDERS.". The
        // startsWith test is case-sensitive, so only plan entries written in that upper-case form
        // can match.
        final String prefix = table.getQualifiedName().toUpperCase(Locale.ROOT) + ".";

        // Only complete statements that carry a readable plan come back here; no execution counter
        // is checked.
        for (final StatementPlan plan : RuleSupport.executedStatementsForTable(catalog, table.getSchema(), table.getName())) {
            for (final String testedColumn : plan.getCollationTestedColumns()) {
                if (!testedColumn.startsWith(prefix)) {
                    continue;
                }
                // For example, "SALES.ORDERS.NAME" with the prefix "SALES.ORDERS." leaves "NAME".
                final String column = testedColumn.substring(prefix.length());
                final Index index = findIndexByColumn(table, column);

                if (null == index) {
                    continue;
                }
                // A column is added to the set only after an index was found, so each indexed
                // column gets one finding per table no matter how many plans test it.
                if (!seen.add(column)) {
                    continue;
                }

                result.add(new IndexEntry(
                        getId(),
                        Severity.WARNING,
                        table.getSchema(),
                        table.getName(),
                        index.getName(),
                        "A predicate on " + column + " is tested through a collation function during a scan",

                        "The stored execution plan tests " + column
                                + " against a collation function (the same thing the text plan spells out literally, "
                                + "e.g. \"Test the = condition on %SQLUPPER(...)\") instead of resolving it through an index"
                                + " - the same class of mismatch C-IDX-07 finds from the index side, here seen from the query side. The index "
                                + index.describe()
                                + " is maintained on every write and, on this plan, not used for this predicate.",

                        null
                ));
            }
        }

        return result;
    }

    /**
     * Analyses the text of every complete statement that touches the table and reports each used
     * column that some judged index contains, once per table. The message quotes the first
     * statement in list order that used the column, shortened to 160 characters.
     */
    private List<IndexEntry> findingsFromColumnAnalyzer(
            final Catalog catalog,
            final Table table
    ) {
        final List<IndexEntry> result = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        // Only the scanned table's columns are known to the analyzer
        final Map<String, Set<String>> knownColumnsByTable = Map.of(
                table.getQualifiedName().toUpperCase(Locale.ROOT), new LinkedHashSet<>(table.getColumns().keySet())
        );

        for (final StatementPlan plan : RuleSupport.statementsForTable(catalog, table.getSchema(), table.getName())) {
            // The result is looked up under the same upper-cased qualified name used as the key
            // above; no entry means the analyzer found no usage of this table, and the statement
            // is skipped.
            final TableUsage tableUsage
                    = SqlColumnAnalyzer.analyze(plan.getPlan(), knownColumnsByTable)
                            .get(table.getQualifiedName().toUpperCase(Locale.ROOT));

            if (null == tableUsage) {
                continue;
            }

            for (final String column : tableUsage.getUsedColumns()) {
                final Index idx = findIndexByColumn(table, column);

                if (null == idx) {
                    continue;
                }

                if (!seen.add(column)) {
                    continue;
                }

                result.add(new IndexEntry(
                        getId(),
                        Severity.WARNING,
                        table.getSchema(),
                        table.getName(),
                        idx.getName(),
                        "A predicate wraps indexed column " + column + " in a function call",

                        "A cached statement compares a function of " + column + " instead of the column itself: "
                                + tighten(plan.getPlan(), 160) + "\n"
                                + "The index " + idx.describe() + " is built on the stored value of " + column + " - the optimiser "
                                + "cannot use it for a value that a function first transforms, the same class of "
                                + "problem Oracle calls \"implicit data type conversion\" when the function is a cast.",

                        null
                ));
            }
        }

        return result;
    }

    /** Collapses whitespace and cuts the text after {@code maxLength} characters. */
    private static String tighten(final String text, final int maxLength) {
        // A null text becomes empty. A text longer than maxLength is cut and gets " ..." appended,
        // so with 160 the result is at most 164 characters.
        final String collapsed = null == text ? "" : text.trim().replaceAll("\\s+", " ");
        return collapsed.length() <= maxLength ? collapsed : collapsed.substring(0, maxLength) + " ...";
    }

    /** The first judged index of the table whose columns contain the given column. */
    private static Index findIndexByColumn(final Table table, final String column) {
        // Only the column is upper-cased here, so the index column keys must already be upper case
        // to match.
        final String target = column.toUpperCase(Locale.ROOT);

        for (final Index index : table.getIndexes()) {
            // Primary, unique, extent and IDKEY indexes are skipped, as are names starting with
            // "%%" or "$".
            if (RuleSupport.isSystemIndex(index)) {
                continue;
            }
            if (!index.getColumnKeys().contains(target)) {
                continue;
            }

            // The first match in getIndexes order wins, even when the column is not the index's
            // leading column.
            return index;
        }

        return null;
    }
}
