package de.velvonia.metaengine.schema2;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Builder for a plan.
 *
 */
public final class StatementPlanBuilder {

    /**
     * The Plan constructor reads these fields directly. Negative defaults mark a value as not set,
     * except totalTime, which defaults to 0.
     */
    final String      statementKey;
    final Set<String> tableKeys = new LinkedHashSet<>();
    final Set<String>  scannedTables  = new LinkedHashSet<>();
    final Set<String>  mappedTables   = new LinkedHashSet<>();
    final Set<String>  indexKeys      = new LinkedHashSet<>();
    String             planText       = "";
    long   statCount       = -1L;
    double totalTime       = 0.0;
    long   statRowCount    = -1L;
    double timeStdDev      = -1.0;
    double averageTime     = -1.0;
    /**
     * The default -1 keeps isFrozen false until 1 or 2 is set.
     */
    int    frozen          = -1;
    boolean forced         = false;
    PlanFormat planFormat    = PlanFormat.NONE;
    double approximation   = -1.0;
    boolean approximate    = false;
    boolean truncated      = false;

    StatementPlanBuilder(String statementKey) {
        this.statementKey = statementKey;
    }

    /**
     * Sets the plan text; {@code null} becomes an empty string.
     *
     * @param planText plan text
     * @return this builder
     */
    public final StatementPlanBuilder setPlanText(String planText) {
        // An empty string, not null, marks a missing plan, so getPlan never returns null.
        this.planText = planText == null ? "" : planText;
        return this;
    }

    /**
     * Adds a table key of the statement.
     *
     * @param tableKey table key
     * @return this builder
     */
    public final StatementPlanBuilder addTableKey(String tableKey) {
        addNormalized(this.tableKeys, tableKey);
        return this;
    }

    /**
     * Sets the statistics.
     *
     * @param statCount    statement count
     * @param totalTime    total time of all runs in seconds
     * @param statRowCount rows returned by all runs
     * @return this builder
     */
    public final StatementPlanBuilder setStatistics(long statCount, double totalTime, long statRowCount) {
        this.statCount    = statCount;
        this.totalTime    = totalTime;
        this.statRowCount = statRowCount;
        return this;
    }

    /**
     * Sets the standard deviation of the run time.
     *
     * @param timeStdDev standard deviation in seconds
     * @return this builder
     */
    public final StatementPlanBuilder setTimeStdDev(double timeStdDev) {
        this.timeStdDev = timeStdDev;
        return this;
    }

    /**
     * Sets the average run time.
     *
     * @param averageTime average in seconds
     * @return this builder
     */
    public final StatementPlanBuilder setAverageTime(double averageTime) {
        this.averageTime = averageTime;
        return this;
    }

    /**
     * Sets the frozen state.
     *
     * @param frozen state
     * @return this builder
     */
    public final StatementPlanBuilder setFrozen(int frozen) {
        this.frozen = frozen;
        return this;
    }

    /**
     * Marks whether the plan is forced.
     *
     * @param forced {@code true} when forced
     * @return this builder
     */
    public final StatementPlanBuilder setForced(boolean forced) {
        this.forced = forced;
        return this;
    }

    /**
     * Sets the format of the plan text.
     *
     * @param planFormat format
     * @return this builder
     */
    public final StatementPlanBuilder setPlanFormat(PlanFormat planFormat) {
        // null is accepted here; the built plan turns it into NONE.
        this.planFormat = planFormat;
        return this;
    }

    /**
     * Sets the approximation value.
     */
    public final StatementPlanBuilder setApproximation(double approximation) {
        this.approximation = approximation;
        return this;
    }

    /**
     * Adds a table scanned by the plan.
     *
     * @param tableKey table key
     * @return this builder
     */
    public final StatementPlanBuilder addScannedTable(String tableKey) {
        addNormalized(this.scannedTables, tableKey);
        return this;
    }

    /**
     * Adds a mapped table of the plan.
     *
     * @param tableKey table key
     * @return this builder
     */
    public final StatementPlanBuilder addMappedTable(String tableKey) {
        addNormalized(this.mappedTables, tableKey);
        return this;
    }

    /**
     * Marks the costs as approximate.
     */
    public final StatementPlanBuilder setApproximate(boolean approximate) {
        this.approximate = approximate;
        return this;
    }

    /**
     * Adds an index used by the plan.
     *
     * @param indexKey index key
     * @return this builder
     */
    public final StatementPlanBuilder addIndexKey(String indexKey) {
        addNormalized(this.indexKeys, indexKey);
        return this;
    }

    /**
     * Marks the plan as truncated.
     */
    public final StatementPlanBuilder setTruncated(boolean truncated) {
        this.truncated = truncated;
        return this;
    }

    /**
     * Resets the scanned, mapped and index keys, the approximation and truncation marks and the
     * plan format, so that the builder can be reused.
     *
     * @return this builder
     */
    public final StatementPlanBuilder reset() {
        // Table keys, plan text, statistics, deviation, average time, frozen and forced are not
        // reset. They carry over into the next build().
        this.scannedTables.clear();
        this.mappedTables.clear();
        this.indexKeys.clear();
        this.approximate   = false;
        this.truncated     = false;
        this.approximation = -1.0;
        this.planFormat    = PlanFormat.NONE;
        return this;
    }

    // Adds the trimmed upper-case value; null and blank values are ignored.
    private static void addNormalized(Set<String> values, String value) {
        // Example: " orders " is stored as "ORDERS", and a blank "  " is skipped. Values that are
        // equal after normalizing are stored once.
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        values.add(value.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Creates the plan.
     *
     * @return immutable plan
     */
    public final StatementPlan build() {
        return new StatementPlan(this);
    }
}
