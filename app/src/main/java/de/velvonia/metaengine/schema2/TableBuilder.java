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
    String               className;
    boolean              integerRowId;
    boolean              partitioned;
    TableStatistics statistics;
    String               dataGlobal;
    /**
     * -1 marks a size as not set.
     */
    double               usedMegabytes = -1.0;
    double               allocatedMegabytes = -1.0;
    WorkloadProfile         policy;
    boolean              view;
    Long                 rowChanges;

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
     * Sets the class name of the table.
     *
     * @param className class name or {@code null}
     * @return this builder
     */
    public final TableBuilder setClassName(String className) {
        this.className = className;
        return this;
    }

    /**
     * Marks whether the table has an integer row ID.
     *
     * @param integerRowId {@code true} for an integer row ID
     * @return this builder
     */
    public final TableBuilder setIntegerRowId(boolean integerRowId) {
        this.integerRowId = integerRowId;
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
     * @param dataGlobal         data global, may be {@code null}
     * @param usedMegabytes      used size of the data global in MB
     * @param allocatedMegabytes allocated size of the data global in MB
     * @return this builder
     */
    public final TableBuilder setStorage(String dataGlobal, double usedMegabytes, double allocatedMegabytes) {
        // All three values are replaced together, so a caller cannot update one alone.
        this.dataGlobal         = dataGlobal;
        this.usedMegabytes      = usedMegabytes;
        this.allocatedMegabytes = allocatedMegabytes;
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
     * Sets the rows changed by the workload; {@code null} if not given.
     */
    public final TableBuilder setRowChanges(Long rowChanges) {
        this.rowChanges = rowChanges;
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
