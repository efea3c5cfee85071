/*
 * Reports foreign keys whose columns lack a supporting index: ERROR when nothing helps, WARNING
 * when only a partial or columnar index does. For each key of each table, findings walks the
 * table's indexes once. It looks for a full standard-like match and remembers the first weaker
 * cover, then builds a suggested CREATE INDEX statement. isUncovered repeats the same
 * classification without building entries, so other checks can ask whether a key would get the
 * ERROR entry. Keys with no columns, and implicit keys lying on primary key columns, produce
 * nothing in either path.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.ForeignKey;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * C-STR-01 - a foreign key without a supporting index.
 *
 * <p>A foreign key column without an index turns two things into full scans:
 * <ol>
 *   <li>every {@code DELETE} on the parent table has to check the referencing
 *       child rows, and</li>
 *   <li>every join over the constraint loses its access path.</li>
 * </ol>
 */
public final class ForeignKeyIndexCheck2 implements ScanCheck {

    @Override
    public String getId() {
        return "C-STR-01";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.FOREIGN_KEYS;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<>();
        for (Table table : catalog.getTables()) {
            for (ForeignKey foreignKey : table.getForeignKeys()) {
                // Leading index columns are upper-cased before they are looked up in this set. An
                // empty set can match nothing, so the key is skipped.
                Set<String> keyColumns = foreignKey.getColumnKeys();
                if (keyColumns.isEmpty()) {
                    continue;
                }
                // Implicit keys lying on the table's primary key columns are skipped.
                if (foreignKey.isImplicit() && table.hasPrimaryKeyColumns(keyColumns)) {
                    continue;
                }
                Index partialCover = null;
                boolean covered = false;
                // For each index: a column match with a standard-like type settles the key as
                // covered. A matching COLUMNAR index, or a standard-like index whose leading
                // column is one of the key columns, becomes the partial cover, and only the first
                // such index is kept for the message. A matching index of any other type counts
                // for nothing.
                for (Index index : table.getIndexes()) {
                    if (index.matchesColumns(keyColumns)) {
                        if (index.getType().isStandardLike()) {
                            covered = true;
                            // The first full cover ends the search, and any partial cover found
                            // before it is then ignored.
                            break;
                        }
                        if (index.getType() == IndexType.COLUMNAR && partialCover == null) {
                            partialCover = index;
                        }
                    } else if (partialCover == null && index.getLeadingColumn() != null
                            && index.getType().isStandardLike()
                            && keyColumns.contains(index.getLeadingColumn().toUpperCase(Locale.ROOT))) {
                        partialCover = index;
                    }
                }
                if (covered) {
                    continue;
                }

                String columns = String.join(", ", foreignKey.getColumns());
                // The index name is the table name, an underscore, then the key name, or FK when
                // the key is unnamed. Every character outside letters, digits and underscore
                // becomes an underscore: table Order Item with key FK-Cust gives
                // Order_Item_FK_Cust. The qualified table name and the column list are inserted
                // unchanged.
                String createSql = "CREATE INDEX " + (table.getName() + "_"
                        + (foreignKey.getName() == null ? "FK" : foreignKey.getName())).replaceAll("[^A-Za-z0-9_]", "_")
                        + " ON " + table.getQualifiedName() + " (" + columns + ")";

                // A partial cover lowers the entry to WARNING. Both branches offer the same CREATE
                // INDEX suggestion.
                if (partialCover != null) {
                    findings.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(),
                            foreignKey.getName(),
                            "Foreign key " + foreignKey.describe() + " is only partially covered by "
                                    + partialCover.describe() + " (" + partialCover.getType() + ")",
                            "The index can narrow the constraint check but not resolve it - every parent-row delete "
                                    + "still needs a filter step over the remaining rows.",
                            createSql));
                } else {
                    // Without a referenced schema name only the table is printed, and
                    // String.valueOf prints a null table as null.
                    findings.add(new IndexEntry(getId(), Severity.ERROR, table.getSchema(), table.getName(),
                            foreignKey.getName(),
                            "Foreign key " + foreignKey.describe() + " has no index on (" + columns + ")",
                            "Every delete on " + (foreignKey.getReferencedSchema() != null
                                    && !foreignKey.getReferencedSchema().isEmpty()
                                    ? foreignKey.getReferencedSchema() + "." + foreignKey.getReferencedTableName()
                                    : String.valueOf(foreignKey.getReferencedTableName()))
                                    + " turns into a full scan of " + table.getQualifiedName()
                                    + " to check this constraint, and every join over it loses its access path.",
                            createSql));
                }
            }
        }
        return findings;
    }

    /**
     * Whether no index, not even a partial or columnar one, supports the
     * foreign key.
     */
    static boolean isUncovered(Table table, ForeignKey foreignKey) {
        // Same skips as findings: an empty key set, or an implicit key on primary key columns,
        // gives false.
        Set<String> keyColumns = foreignKey.getColumnKeys();
        if (keyColumns.isEmpty()) {
            return false;
        }
        if (foreignKey.isImplicit() && table.hasPrimaryKeyColumns(keyColumns)) {
            return false;
        }
        // Returns false on exactly the indexes that findings treats as a full or partial cover. So
        // true matches the ERROR branch of findings, case by case, and the order of the indexes
        // does not change the answer.
        for (Index index : table.getIndexes()) {
            if (index.matchesColumns(keyColumns)) {
                if (index.getType().isStandardLike() || index.getType() == IndexType.COLUMNAR) {
                    return false;
                }
            } else if (index.getLeadingColumn() != null && index.getType().isStandardLike()
                    && keyColumns.contains(index.getLeadingColumn().toUpperCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }
}
