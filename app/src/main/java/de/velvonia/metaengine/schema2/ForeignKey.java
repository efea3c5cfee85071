package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A foreign key of a table.
 */
public final class ForeignKey {

    private final String       name;
    private final List<String> columns;
    private final Set<String>  columnKeys;
    private final String       referencedSchema;
    private final String       referencedTableName;
    private final List<String> referencedColumns;

    /**
     * @param name              name
     * @param columns           columns of the child table
     * @param referencedSchema  schema of the referenced parent table
     * @param referencedTableName referenced parent table
     * @param referencedColumns referenced parent columns
     */
    public ForeignKey(String       name,
                      List<String> columns,
                      String       referencedSchema,
                      String       referencedTableName,
                      List<String> referencedColumns) {
        this.name              = name;
        // List.copyOf requires non-null lists without null elements, for both column lists.
        this.columns           = List.copyOf(columns);
        this.referencedSchema  = referencedSchema;
        this.referencedTableName = referencedTableName;
        this.referencedColumns = List.copyOf(referencedColumns);

        // Case-insensitive lookup set for the child columns.
        Set<String> keys = new LinkedHashSet<>();
        // Names that differ only in case collapse to one key here, while getColumns() keeps both.
        for (String c : this.columns) {
            keys.add(c.toUpperCase(Locale.ROOT));
        }
        this.columnKeys        = Collections.unmodifiableSet(keys);
    }

    /**
     * The constraint name.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * The columns of the child table.
     */
    public final List<String> getColumns() {
        return this.columns;
    }

    /**
     * The child columns as an upper-case key set for lookups.
     */
    public final Set<String> getColumnKeys() {
        return this.columnKeys;
    }

    /**
     * The schema of the referenced parent table.
     */
    public final String getReferencedSchema() {
        return this.referencedSchema;
    }

    /**
     * The referenced parent table.
     */
    public final String getReferencedTableName() {
        return this.referencedTableName;
    }

    /**
     * The referenced parent columns.
     */
    public final List<String> getReferencedColumns() {
        return this.referencedColumns;
    }

    /**
     * Returns {@code true} if the name starts with {@code REFERENCE__} or {@code IMPLICIT_FKEY_}
     * (case-insensitive), i.e. the foreign key was created implicitly.
     */
    public final boolean isImplicit() {
        // A foreign key without a name is never treated as implicit.
        if (this.name == null) {
            return false;
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        String upper = this.name.toUpperCase(Locale.ROOT);
        return upper.startsWith("REFERENCE__") || upper.startsWith("IMPLICIT_FKEY_");
    }

    /**
     * Description in the form {@code NAME (COL1, COL2) -> SCHEMA.TABLE (REF1, REF2)}.
     */
    public final String describe() {
        StringBuilder sb = new StringBuilder();
        // A null name is printed as "null".
        sb.append(this.name).append(" (").append(String.join(", ", this.columns)).append(") -> ");
        // The schema prefix is omitted when it is null or empty. Example: "FK1 (A) -> SALES.PARENT
        // (ID)".
        if (this.referencedSchema != null && ! this.referencedSchema.isEmpty()) {
            sb.append(this.referencedSchema).append('.');
        }
        sb.append(this.referencedTableName);
        if (! this.referencedColumns.isEmpty()) {
            sb.append(" (").append(String.join(", ", this.referencedColumns)).append(')');
        }
        return sb.toString();
    }

    @Override
    public final String toString() {
        return describe();
    }
}
