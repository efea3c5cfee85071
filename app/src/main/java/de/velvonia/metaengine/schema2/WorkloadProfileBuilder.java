/*
 * Collects column names and per-call timing for a WorkloadProfile. The profile's constructor
 * copies the three sets, so later calls on the builder do not change a profile that was already
 * built.
 */
package de.velvonia.metaengine.schema2;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class WorkloadProfileBuilder {

    final Set<String> equalityColumns = new LinkedHashSet<>();
    final Set<String> rangeColumns = new LinkedHashSet<>();
    final Set<String> aggregatedColumns = new LinkedHashSet<>();
    /**
     * totalCount counts every call; countedCalls counts only calls with a non-negative counter.
     */
    int totalCount, countedCalls;
    long totalMillis, totalRows;
    double totalSeconds;

    /** Feeds one call; a negative counter counts the call but adds no timing data. */
    public WorkloadProfileBuilder addStatistics(long millis, double weightSeconds, long rows) {
        totalCount++;
        if (millis < 0) {
            return this;
        }
        countedCalls++;
        totalMillis += millis;
        // Negative weights and rows are clamped to zero, e.g. addStatistics(5, -2.0, 10) adds 5 ms, 0 s
        // and 10 rows.
        totalSeconds += Math.max(0.0, weightSeconds);
        totalRows += Math.max(0L, rows);
        return this;
    }

    /**
     * Names are trimmed and upper-cased with the root locale before they are added, and null or
     * blank names are ignored. Names that are equal after this step collapse into one entry, e.g.
     * " id " and "ID".
     */
    public WorkloadProfileBuilder addEqualityColumn(String column) { addTrimmed(equalityColumns, column); return this; }
    public WorkloadProfileBuilder addRangeColumn(String column) { addTrimmed(rangeColumns, column); return this; }
    public WorkloadProfileBuilder addAggregatedColumn(String column) { addTrimmed(aggregatedColumns, column); return this; }

    private static void addTrimmed(Set<String> target, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        target.add(value.trim().toUpperCase(Locale.ROOT));
    }

    public WorkloadProfile build() { return new WorkloadProfile(this); }
}
