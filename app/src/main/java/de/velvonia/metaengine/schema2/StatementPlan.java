package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Plan of a statement.
 *
 */
public final class StatementPlan {

    private final String         statementKey;
    private final String         plan;
    private final Set<String>    tableKeys;
    private final long           statCount;
    private final double         totalTime;
    private final long           statRowCount;
    private final double         timeStdDev;
    private final double         averageTime;
    private final int            frozen;
    private final boolean        forced;
    private final PlanFormat     planFormat;
    private final double         approximation;
    private final Set<String>    scannedTables;
    private final Set<String>    mappedTables;
    private final boolean        approximate;
    private final boolean        truncated;
    private final Set<String>    indexKeys;

    StatementPlan(StatementPlanBuilder builder) {
        this.statementKey    = builder.statementKey;
        this.plan            = builder.planText;
        // The sets are copied because reset() clears the builder's sets for reuse. Plans already
        // built keep their keys.
        this.tableKeys       = unmodifiableCopy(builder.tableKeys);
        this.statCount       = builder.statCount;
        this.totalTime       = builder.totalTime;
        this.statRowCount    = builder.statRowCount;
        this.timeStdDev      = builder.timeStdDev;
        this.averageTime     = builder.averageTime;
        this.frozen          = builder.frozen;
        this.forced          = builder.forced;
        // A null format becomes NONE, so hasPlanFormat never sees null.
        this.planFormat      = builder.planFormat != null ? builder.planFormat : PlanFormat.NONE;
        this.approximation   = builder.approximation;
        this.scannedTables   = unmodifiableCopy(builder.scannedTables);
        this.mappedTables    = unmodifiableCopy(builder.mappedTables);
        this.approximate     = builder.approximate;
        this.truncated       = builder.truncated;
        this.indexKeys       = unmodifiableCopy(builder.indexKeys);
    }

    /**
     * Takes a snapshot first and then wraps it, so later changes to the source set are not
     * visible.
     */
    private static Set<String> unmodifiableCopy(Set<String> values) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }

    /**
     * The plan text; empty string if none was set.
     *
     */
    public final String getPlan() {
        return this.plan;
    }

    /**
     * The statement count; {@code -1} if not set.
     *
     */
    public final long getStatCount() {
        return this.statCount;
    }

    /**
     * Returns {@code true} if a statement count is set (not negative).
     *
     */
    public final boolean hasStatCount() {
        // A count of 0 counts as set; only the default -1 and other negatives do not.
        return this.statCount >= 0;
    }

    /**
     * The total time of all runs in seconds ({@code StatTotal}); {@code 0} if not set.
     *
     */
    public final double getTotalTime() {
        return this.totalTime;
    }

    /**
     * The standard deviation of the run time ({@code StatStdDev}); {@code -1} if not set.
     *
     */
    public final double getTimeStdDev() {
        return this.timeStdDev;
    }

    /**
     * The average run time in seconds ({@code StatAverage}); {@code -1} if not set.
     *
     */
    public final double getAverageTime() {
        return this.averageTime;
    }

    /**
     * Returns {@code true} if the standard deviation is set and the average time is positive.
     *
     */
    public final boolean isEstimated() {
        // Example: deviation 0 with average 5 gives true; an average of 0 gives false.
        return this.timeStdDev >= 0.0 && this.averageTime > 0.0;
    }

    /**
     * Returns {@code true} if the frozen state is {@code 1} or {@code 2}.
     *
     */
    public final boolean isFrozen() {
        // Every other value, including the unset default -1, means not frozen.
        return 1 == this.frozen || 2 == this.frozen;
    }

    /**
     * Returns {@code true} if the plan is marked as forced.
     *
     */
    public final boolean isForced() {
        return this.forced;
    }

    /**
     * Returns {@code true} if the plan format is not {@link PlanFormat#NONE}.
     *
     */
    public final boolean hasPlanFormat() {
        return PlanFormat.NONE != this.planFormat;
    }

    /**
     * The upper-case keys of the mapped tables.
     *
     */
    public final Set<String> getMappedTables() {
        return this.mappedTables;
    }

    /**
     * Returns {@code true} if the plan is marked as truncated.
     *
     */
    public final boolean isTruncated() {
        return this.truncated;
    }

    /**
     * Returns {@code true} if the costs are marked as approximate.
     *
     */
    public final boolean isApproximate() {
        return this.approximate;
    }

    /**
     * The upper-case keys ("SCHEMA.TABLE.COLUMN") of the columns the plan tests through a function
     * or collation; empty if none.
     *
     */
    public final Set<String> getCollationTestedColumns() {
        return this.indexKeys;
    }

    /**
     * Returns {@code true} if the plan references the given table (case-insensitive).
     */
    public final boolean referencesTable(String table) {
        // Stored keys are trimmed and upper case, but the argument is only upper-cased.
        // Surrounding whitespace in the argument therefore prevents a match.
        return table != null && this.tableKeys.contains(table.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns {@code true} if the plan scans the given table (case-insensitive).
     */
    public final boolean scansTable(String table) {
        // Same matching rule as referencesTable: the argument is upper-cased but not trimmed.
        return table != null && this.scannedTables.contains(table.toUpperCase(Locale.ROOT));
    }

    @Override
    public final String toString() {
        // The plan text is left out of the string.
        return "StatementPlan[" + this.statementKey + ", " + this.planFormat
                + ", scans=" + this.scannedTables + ", maps=" + this.mappedTables
                + ", frozen=" + this.frozen + ", statCount=" + this.statCount + "]";
    }

    public static StatementPlanBuilder builder(String statementKey) {
        return new StatementPlanBuilder(statementKey);
    }
}
