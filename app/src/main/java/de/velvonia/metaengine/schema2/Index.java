package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An index of a table.
 */
public final class Index {

    private final String        name;
    private final List<String>  columns;
    private final Set<String>   columnKeys;
    private final boolean       unique;
    private final boolean       primary;
    private final IndexType     type;
    private final List<String>  includedColumns;
    private final boolean       enabled;
    private final Map<String, String> options;
    private final Long          reads;
    private final Long          writes;

    /**
     * @param name            name, may be {@code null}
     * @param columns         indexed columns
     * @param unique          {@code true} for UNIQUE
     * @param primary         {@code true} for PRIMARY KEY
     * @param type            index type
     * @param includedColumns included non-key columns
     * @param enabled         {@code true} if the index map is selectable
     */
    public Index(String            name,
                 List<String>      columns,
                 boolean           unique,
                 boolean           primary,
                 IndexType         type,
                 List<String>      includedColumns,
                 boolean           enabled) {
        // Read and write counts can only be attached afterwards through withUsage.
        this(name, columns, unique, primary, type, includedColumns, enabled, Map.of());
    }

    /**
     * @param options index options keyed by upper-case name
     */
    public Index(String            name,
                 List<String>      columns,
                 boolean           unique,
                 boolean           primary,
                 IndexType         type,
                 List<String>      includedColumns,
                 boolean           enabled,
                 Map<String, String> options) {
        this(name, columns, unique, primary, type, includedColumns, enabled, options, null, null);
    }

    private Index(String            name,
                  List<String>      columns,
                  boolean           unique,
                  boolean           primary,
                  IndexType         type,
                  List<String>      includedColumns,
                  boolean           enabled,
                  Map<String, String> options,
                  Long              reads,
                  Long              writes) {
        // Option keys are copied as given and not upper-cased. getOptionValue upper-cases the name
        // it looks up, so only keys supplied in upper case can be found.
        this.options         = options == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(options));
        this.name            = name;
        // columns must be non-null and free of null elements; included columns may be null and
        // then become empty.
        this.columns         = List.copyOf(columns);
        this.unique          = unique;
        this.primary         = primary;
        // A missing type becomes UNKNOWN, so getType never returns null.
        this.type            = type != null ? type : IndexType.UNKNOWN;
        this.includedColumns = includedColumns != null ? List.copyOf(includedColumns) : List.of();
        this.enabled         = enabled;
        this.reads           = reads;
        this.writes          = writes;

        // Case-insensitive lookup set for the indexed columns.
        Set<String> keys = new LinkedHashSet<>();
        for (String c : this.columns) {
            keys.add(c.toUpperCase(Locale.ROOT));
        }
        this.columnKeys      = Collections.unmodifiableSet(keys);
    }

    /**
     * Attaches the index read and write counts. Returns a copy with the given values; if both are
     * {@code null}, this instance is returned unchanged.
     *
     * @param reads recorded reads or {@code null}
     * @param writes recorded writes or {@code null}
     * @return own instance or copy with read and write counts
     */
    public final Index withUsage(Long reads, Long writes) {
        // Passing two nulls returns this instance, so existing usage counts cannot be cleared this
        // way. If only one value is null, that count is null in the copy.
        if (reads == null && writes == null) {
            return this;
        }

        // The private constructor copies the lists and options again, so the copy shares no
        // mutable state.
        return new Index(this.name, this.columns, this.unique, this.primary, this.type,
                         this.includedColumns, this.enabled, this.options, reads, writes);
    }

    /**
     * The recorded reads of the index, or {@code null} if not available.
     *
     */
    public final Long getReads() {
        return this.reads;
    }

    /**
     * The recorded writes of the index, or {@code null} if not available.
     *
     */
    public final Long getWrites() {
        return this.writes;
    }

    /**
     * The index name; may be {@code null}.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * The indexed columns.
     */
    public final List<String> getColumns() {
        return this.columns;
    }

    /**
     * Returns {@code true} for a unique index.
     */
    public final boolean isUnique() {
        return this.unique;
    }

    /**
     * Returns {@code true} for a primary key index.
     */
    public final boolean isPrimary() {
        return this.primary;
    }

    /**
     * The index type; never {@code null}.
     */
    public final IndexType getType() {
        return this.type;
    }

    /**
     * The included non-key columns; empty if there are none.
     */
    public final List<String> getIncludedColumns() {
        return this.includedColumns;
    }

    /**
     * Returns {@code true} if the index map is selectable, i.e. enabled.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * The raw value of an index option, looked up case-insensitively; {@code null} if the
     * name is {@code null} or the option is not set.
     *
     * @param name option name; case-insensitive
     */
    public final String getOptionValue(String name) {
        if (name == null) {
            return null;
        }

        // Matches only keys that were stored in upper case.
        return this.options.get(name.toUpperCase(Locale.ROOT));
    }

    /**
     * An index option converted to a {@link NormalizationMode}.
     *
     * @param name option name; case-insensitive
     */
    public final NormalizationMode getOptionRef(String name) {
        return NormalizationMode.fromAlias(getOptionValue(name));
    }

    /**
     * All option values of this index; unmodifiable.
     */
    public final Map<String, String> getOptions() {
        return this.options;
    }

    /**
     * Number of indexed columns.
     */
    public final int getColumnCount() {
        return this.columns.size();
    }

    /**
     * The indexed columns as an upper-case key set for lookups.
     */
    public final Set<String> getColumnKeys() {
        return this.columnKeys;
    }

    /**
     * Returns {@code true} if the given upper-case {@code fields} are exactly the first columns
     * of this index, in any order.
     */
    public final boolean matchesColumns(Set<String> fields) {
        // An empty set never matches, and neither does a set with more fields than the index has
        // columns.
        if (fields.isEmpty() || this.columns.size() < fields.size()) {
            return false;
        }

        Set<String> prefix = new LinkedHashSet<>();

        // Compares the set of the first n columns, where n is the number of fields, so order does
        // not matter. Example: index (A, B, C) with {B, A} gives true, and with {A, C} gives
        // false. fields must already be upper case.
        for (int i = 0; i < fields.size(); i++) {
            prefix.add(this.columns.get(i).toUpperCase(Locale.ROOT));
        }

        return prefix.equals(fields);
    }

    /**
     * Returns {@code true} if this index is a column-wise prefix of {@code other}.
     */
    public final boolean isPrefixOf(Index other) {
        // An index without columns is never a prefix. An index with the same columns as the other
        // counts as a prefix.
        if (this.columns.isEmpty() || this.columns.size() > other.columns.size()) {
            return false;
        }

        for (int i = 0; i < this.columns.size(); i++) {
            if (! this.columns.get(i).equalsIgnoreCase(other.columns.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * The leading column of the index; {@code null} if no columns exist.
     */
    public final String getLeadingColumn() {
        if (this.columns.isEmpty()) {
            return null;
        }

        return this.columns.get(0);
    }

    /**
     * Description in the form {@code NAME (COL1, COL2)}.
     */
    public final String describe() {
        // A null name is printed as "null".
        return this.name + " (" + String.join(", ", this.columns) + ")";
    }

    @Override
    public final String toString() {
        return describe();
    }
}
