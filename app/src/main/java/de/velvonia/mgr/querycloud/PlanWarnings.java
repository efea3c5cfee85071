package de.velvonia.mgr.querycloud;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Warns before a federation plan that joins or aggregates the rows of several sources locally in
 * the Query Cloud instead of inside one source.
 */
public final class PlanWarnings {

    /** A join or aggregation Calcite runs itself (Enumerable operators, not pushed down). */
    private static final Pattern LOCAL_WORK = Pattern.compile("\\bEnumerable\\w*(Join|Correlate|Aggregate)\\b");

    /** One source access in the plan: everything below it runs inside that source. */
    private static final Pattern SOURCE_SCAN = Pattern.compile("\\bJdbcToEnumerableConverter\\b");

    private PlanWarnings() {
    }

    /**
     * Whether the SQL names tables of more than one source, as {@code <alias>.<table>} (the alias
     * in any case, optionally quoted). Text inside string literals does not count.
     */
    public static boolean spansSources(final String sql, final List<String> aliases) {
        final String text = sql.replaceAll("'(?:[^']|'')*'", "''");
        int named = 0;
        for (final String alias : aliases) {
            final Pattern qualifier = Pattern.compile("(?<![\\w$.])[\"`]?" + Pattern.quote(alias) + "[\"`]?\\s*\\.",
                    Pattern.CASE_INSENSITIVE);
            if (qualifier.matcher(text).find() && ++named > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The warning for a plan (the text of {@code EXPLAIN PLAN FOR}), or {@code null} when it
     * reads at most one source or joins and aggregates nothing locally.
     *
     * @param maxFederationRows the row limit of the result; 0 or less leaves it out of the text
     */
    public static String warningFor(final String planText, final int maxFederationRows) {
        if (planText == null || !LOCAL_WORK.matcher(planText).find()) {
            return null;
        }
        int sources = 0;
        for (final Matcher scan = SOURCE_SCAN.matcher(planText); scan.find(); ) {
            sources++;
        }
        if (sources < 2) {
            return null;
        }
        return "Die Abfrage fuehrt die Zeilen von " + sources + " Quellzugriffen lokal in der Query Cloud zusammen"
                + " (Join oder Aggregation ausserhalb der Quellen). Dafuer werden die Zeilen aller beteiligten"
                + " Tabellen aus den Quellen geholt, die deren Filter durchlassen"
                + (maxFederationRows > 0 ? "; das Ergebnis selbst ist auf " + maxFederationRows + " Zeilen begrenzt" : "")
                + ". Schraenken Sie die Tabellen mit WHERE-Bedingungen ein, die die Quellen selbst auswerten.";
    }
}
