package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A table in its schema.
 *
 */
public final class Table {

    private final String                schema;
    private final String                name;
    private final List<Index>           indexes;
    private final List<ForeignKey>      foreignKeys;
    private final Map<String, Column>   columns;
    private final Set<String>           primaryKeyColumns;
    private final String                className;
    private final boolean               integerRowId;
    private final boolean               partitioned;
    private final TableStatistics statistics;
    private final String         dataGlobal;
    private final double         usedMegabytes;
    private final double         allocatedMegabytes;
    private final WorkloadProfile   policy;
    private final boolean               view;
    private final Long                  rowChanges;

    Table(TableBuilder builder) {
        // The lists and sets are copied, so a builder reused after build() does not change this
        // table.
        this.view              = builder.view;
        this.schema            = builder.schema;
        this.name              = builder.name;
        // List.copyOf fails with a NullPointerException if a null index or foreign key was added.
        this.indexes           = List.copyOf(builder.indexes);
        this.foreignKeys       = List.copyOf(builder.foreignKeys);
        // The keys are already upper case because TableBuilder.addColumn stores them that way.
        // getColumn relies on this.
        this.columns           = Collections.unmodifiableMap(new LinkedHashMap<>(builder.columns));
        this.primaryKeyColumns = Collections.unmodifiableSet(new LinkedHashSet<>(builder.primaryKeyColumns));
        this.className         = builder.className;
        this.integerRowId      = builder.integerRowId;
        this.partitioned       = builder.partitioned;
        // An empty statistics object stands in for a missing one, so getStatistics is never null
        // and hasStatistics() is false.
        this.statistics        = builder.statistics != null ? builder.statistics : new TableStatisticsBuilder().build();
        this.dataGlobal        = builder.dataGlobal;
        this.usedMegabytes     = builder.usedMegabytes;
        this.allocatedMegabytes = builder.allocatedMegabytes;
        // A missing policy falls back to WorkloadProfile.DEFAULT.
        this.policy            = builder.policy != null ? builder.policy : WorkloadProfile.DEFAULT;
        this.rowChanges        = builder.rowChanges;
    }

    /**
     * The schema of the table; may be {@code null}.
     *
     */
    public final String getSchema() {
        return this.schema;
    }

    /**
     * The table name.
     *
     */
    public final String getName() {
        return this.name;
    }

    /**
     * The qualified name in the form {@code schema.name} (or just {@code name}).
     *
     */
    public final String getQualifiedName() {
        // An empty schema is treated like a null one.
        if (this.schema != null && ! this.schema.isEmpty()) {
            return this.schema + "." + this.name;
        }
        return this.name;
    }

    /**
     * Returns {@code true} if the table is a view.
     *
     */
    public final boolean isView() {
        return this.view;
    }

    /**
     * The indexes of the table; an empty list for no indexes.
     *
     */
    public final List<Index> getIndexes() {
        return this.indexes;
    }

    /**
     * The foreign keys of the table; an empty list if there are none.
     *
     */
    public final List<ForeignKey> getForeignKeys() {
        return this.foreignKeys;
    }

    /**
     * Returns the column with the given name (case-insensitive); {@code null} if not present.
     *
     */
    public final Column getColumn(String name) {
        if (name == null) {
            return null;
        }
        // Works only because keys were upper-cased with Locale.ROOT when the column was added.
        return this.columns.get(name.toUpperCase(Locale.ROOT));
    }

    /**
     * All columns of the table, keyed by upper-case name, in the order they were added.
     *
     */
    public final Map<String, Column> getColumns() {
        return this.columns;
    }

    /**
     * The upper-case columns of the primary key; empty if there is none.
     *
     */
    public final Set<String> getPrimaryKey() {
        return this.primaryKeyColumns;
    }

    /**
     * Returns {@code true} if the primary key is present and contains all given columns.
     */
    public final boolean hasPrimaryKeyColumns(Set<String> fields) {
        // A table without a primary key gives false, even for an empty set. With a primary key, an
        // empty set gives true. fields must be upper case.
        return ! this.primaryKeyColumns.isEmpty() && this.primaryKeyColumns.containsAll(fields);
    }

    /**
     * The class name of the table; {@code null} if not set.
     *
     */
    public final String getClassName() {
        return this.className;
    }

    /**
     * Returns {@code true} if the table has an integer row ID (no primary key, or a primary key
     * of one integer column).
     *
     */
    public final boolean hasIntegerRowId() {
        return this.integerRowId;
    }

    /**
     * The table statistics; never {@code null} - without statistics this is an empty
     * statistics object with {@code hasStatistics()} = {@code false}.
     *
     */
    public final TableStatistics getStatistics() {
        return this.statistics;
    }

    /**
     * The data global of the table; {@code null} if not set.
     *
     */
    public final String getDataGlobal() {
        return this.dataGlobal;
    }

    /**
     * Used size of the data global in MB; {@code -1} if not set.
     *
     */
    public final double getUsedMegabytes() {
        return this.usedMegabytes;
    }

    /**
     * The table policy; never {@code null} (at least {@link WorkloadProfile#DEFAULT}).
     *
     */
    public final WorkloadProfile getPolicy() {
        return this.policy;
    }

    /**
     * Rows changed by the workload; {@code null} if not set.
     * 
     */
    public final Long getRowChanges() {
        return this.rowChanges;
    }

    /**
     * Returns {@code true} if the table is partitioned, has a primary key, or has a unique or
     * primary index with columns.
     */
    public final boolean hasKeysOrIndexes() {
        // A partitioned table counts even without any key or index.
        if (this.partitioned || ! this.primaryKeyColumns.isEmpty()) {
            return true;
        }

        for (Index index : this.indexes) {
            // Unique or primary indexes without columns are ignored.
            if ((index.isUnique() || index.isPrimary()) && ! index.getColumns().isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts building a new table.
     *
     * @param schema schema; may be {@code null}
     * @param name   table name
     * @return builder
     */
    public static TableBuilder builder(String schema, String name) {
        return new TableBuilder(schema, name);
    }

    @Override
    public final String toString() {
        return getQualifiedName();
    }
}
