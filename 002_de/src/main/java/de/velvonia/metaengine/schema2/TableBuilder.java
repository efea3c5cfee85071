package de.velvonia.metaengine.schema2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builder for a table.
 *
 */
public final class TableBuilder {

    /**
     * The Table constructor reads these fields directly and copies the collections.
     */
    final String               schema;
    final String               name;
    final List<Index>          indexes     = new ArrayList<>();
    final List<ForeignKey>     foreignKeys = new ArrayList<>();
    final Map<String, Column>  columns         = new LinkedHashMap<>();
    final Set<String>          primaryKeyColumns = new LinkedHashSet<>();
    String               comment;
    boolean              temporary;
    boolean              partitioned;
    TableStatistics statistics;
    String               storageEngine;
    /**
     * -1 marks an estimate as not set.
     */
    double               rowEstimate = -1.0;
    double               costEstimate = -1.0;
    WorkloadProfile         policy;
    boolean              view;
    Long                 version;

    TableBuilder(String schema, String name) {
        this.schema = schema;
        this.name   = name;
    }

    /**
     * Adds an index.
     *
     * @param index index
     * @return this builder
     */
    public final TableBuilder addIndex(Index index) {
        this.indexes.add(index);
        return this;
    }

    /**
     * Adds a foreign key.
     *
     * @param foreignKey foreign key
     * @return this builder
     */
    public final TableBuilder addForeignKey(ForeignKey foreignKey) {
        this.foreignKeys.add(foreignKey);
        return this;
    }

    /**
     * Adds a column, keyed by its upper-case name.
     *
     * @param column column
     * @return this builder
     */
    public final TableBuilder addColumn(Column column) {
        // A column whose name differs only in case replaces the earlier one but keeps its original
        // position. A null column or name throws a NullPointerException.
        this.columns.put(column.getName().toUpperCase(Locale.ROOT), column);
        return this;
    }

    /**
     * Mark a column as a primary key component.
     *
     * @param column column name
     * @return this builder
     */
    public final TableBuilder addPrimaryKeyColumn(String column) {
        // Stored in upper case, so getPrimaryKey and hasPrimaryKeyColumns compare against
        // upper-case names. A null name throws a NullPointerException.
        this.primaryKeyColumns.add(column.toUpperCase(Locale.ROOT));
        return this;
    }

    /**
     * Sets the table comment.
     *
     * @param comment comment or {@code null}
     * @return this builder
     */
    public final TableBuilder setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Marks the table as temporary.
     *
     * @param temporary {@code true} for temporary
     * @return this builder
     */
    public final TableBuilder setTemporary(boolean temporary) {
        this.temporary = temporary;
        return this;
    }

    /**
     * Marks the table as partitioned.
     *
     * @param partitioned {@code true} for partitioned
     * @return this builder
     */
    public final TableBuilder setPartitioned(boolean partitioned) {
        this.partitioned = partitioned;
        return this;
    }

    /**
     * Sets the table statistics.
     *
     * @param statistics statistics
     * @return this builder
     */
    public final TableBuilder setStatistics(TableStatistics statistics) {
        // null leaves the table with empty statistics at build time.
        this.statistics = statistics;
        return this;
    }

    /**
     * Sets the physical table properties.
     *
     * @param storageEngine storage engine, may be {@code null}
     * @param rowEstimate   row count estimate
     * @param costEstimate  cost estimate
     * @return this builder
     */
    public final TableBuilder setStorage(String storageEngine, double rowEstimate, double costEstimate) {
        // All three values are replaced together, so a caller cannot update one alone.
        this.storageEngine = storageEngine;
        this.rowEstimate   = rowEstimate;
        this.costEstimate  = costEstimate;
        return this;
    }

    /**
     * Sets the table policy.
     *
     * @param policy policy; {@code null} falls back to the default
     * @return this builder
     */
    public final TableBuilder setWorkload(WorkloadProfile policy) {
        this.policy = policy;
        return this;
    }

    /**
     * Marks the table as a view.
     */
    public final TableBuilder setView(boolean view) {
        this.view = view;
        return this;
    }

    /**
     * Sets the table version; {@code null} if not given.
     */
    public final TableBuilder setVersion(Long version) {
        this.version = version;
        return this;
    }

    /**
     * Creates the table.
     *
     * @return immutable table
     */
    public final Table build() {
        return new Table(this);
    }
}
