package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Per-table result of SqlColumnAnalyzer; one column may sit in several sets. Sets keep insertion
 * order, and the getters return read-only views of the live sets.
 */
public final class TableUsage {

    /** Columns compared with {@code =}. */
    final Set<String> equalityColumns;

    /** Columns compared with {@code <}, {@code >} or {@code BETWEEN}. */
    final Set<String> rangeColumns;

    /** Columns appearing inside {@code SUM()}, {@code AVG()}, {@code COUNT()}. */
    final Set<String> aggregateColumns;

    /** Columns seen wrapped in a function call next to a comparison operator. */
    final Set<String> usedColumns;

    public TableUsage() {
        equalityColumns  = new LinkedHashSet<>();
        rangeColumns     = new LinkedHashSet<>();
        aggregateColumns = new LinkedHashSet<>();
        usedColumns      = new LinkedHashSet<>();
    }

    /** Columns referenced by SQL equality predicates. */
    public Set<String> getEqualityColumns() { return Collections.unmodifiableSet(equalityColumns); }

    /** Columns referenced by range predicates. */
    public Set<String> getRangeColumns() { return Collections.unmodifiableSet(rangeColumns); }

    /** Columns referenced by aggregate functions. */
    public Set<String> getAggregateColumns() { return Collections.unmodifiableSet(aggregateColumns); }

    /** Columns seen wrapped in a function call next to a comparison operator. */
    public Set<String> getUsedColumns() { return Collections.unmodifiableSet(usedColumns); }
}
