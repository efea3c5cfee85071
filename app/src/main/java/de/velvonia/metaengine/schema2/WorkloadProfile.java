package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable snapshot of a WorkloadProfileBuilder; later builder calls do not change a profile that
 * was already built.
 */
public final class WorkloadProfile {

    /** Empty profile. */
    public static final WorkloadProfile DEFAULT = new WorkloadProfileBuilder().build();

    /** Columns used in equality predicates, trimmed and upper-cased. */
    private final Set<String> equalityColumns;
    /** Columns used in range predicates, trimmed and upper-cased. */
    private final Set<String> rangeColumns;
    /** Columns used in aggregates, trimmed and upper-cased. */
    private final Set<String> aggregatedColumns;
    /** Calls that contributed timing data (non-negative counter). */
    private final int         countedCalls;
    /** Sum of the counters of the counted calls. */
    private final long        totalMillis;
    /** Sum of the non-negative weights of the counted calls. */
    private final double      totalSeconds;
    /** Sum of the non-negative row counts of the counted calls. */
    private final long        totalRows;
    /** All calls fed, including those without timing data. */
    private final int         totalCount;

    WorkloadProfile(WorkloadProfileBuilder builder) {
        // The sets are copied before wrapping so later builder calls do not leak into this
        // profile; the wrappers reject modification.
        equalityColumns = Collections.unmodifiableSet(new LinkedHashSet<>(builder.equalityColumns));
        rangeColumns = Collections.unmodifiableSet(new LinkedHashSet<>(builder.rangeColumns));
        aggregatedColumns = Collections.unmodifiableSet(new LinkedHashSet<>(builder.aggregatedColumns));
        totalCount = builder.totalCount;
        countedCalls = builder.countedCalls;
        totalMillis = builder.totalMillis;
        totalSeconds = builder.totalSeconds;
        totalRows = builder.totalRows;
    }

    /**
     * False for the empty DEFAULT and when every fed call had a negative counter.
     */
    public boolean hasCountedCalls() { return countedCalls > 0; }

    public double getTotalSeconds() { return totalSeconds; }
    public Set<String> getEqualityColumns() { return equalityColumns; }
    public Set<String> getRangeColumns() { return rangeColumns; }
    public Set<String> getAggregatedColumns() { return aggregatedColumns; }

    public static WorkloadProfileBuilder builder() { return new WorkloadProfileBuilder(); }
}
