/*
 * Flags foreign key columns whose JDBC type falls into a different family than the column they
 * reference. findings resolves the referenced table through the catalog, pairs child and parent
 * columns by position and compares them through typeFamily. typeFamily groups character, integer,
 * floating or decimal, and date/time codes. Keys whose target table or columns cannot be found are
 * skipped, and each mismatched position yields its own WARNING.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.ForeignKey;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * C-STR-04 - foreign key column and referenced column declared with different
 * type families.
 *
 * <p>The join then has to convert on every row, which keeps the optimiser from
 * driving the lookup through the index on the referenced side.
 */
public final class ForeignKeyTypeCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-STR-04";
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
                // When findTable returns null, the whole key is skipped without an entry.
                Table referenced = catalog.findTable(foreignKey.getReferencedSchema(), foreignKey.getReferencedTableName());
                if (referenced == null) {
                    continue;
                }
                // Pairs columns up to the shorter list: three key columns against two referenced
                // ones compare only positions 0 and 1.
                int pairs = Math.min(foreignKey.getColumns().size(), foreignKey.getReferencedColumns().size());
                for (int position = 0; position < pairs; position++) {
                    Column child = table.getColumn(foreignKey.getColumns().get(position));
                    Column parent = referenced.getColumn(foreignKey.getReferencedColumns().get(position));
                    // A column name missing on either side skips only that position, not the rest
                    // of the key.
                    if (child == null || parent == null) {
                        continue;
                    }
                    // Equal families pass. VARCHAR against NVARCHAR (both 3) is accepted, while
                    // BIGINT against DECIMAL (1 against 2) is reported.
                    if (typeFamily(child.getSqlType()) == typeFamily(parent.getSqlType())) {
                        continue;
                    }
                    findings.add(new IndexEntry(getId(), Severity.WARNING, table.getSchema(), table.getName(),
                            foreignKey.getName(),
                            "Foreign key column " + child.getName() + " " + child.getDeclaredType()
                                    + " references " + referenced.getQualifiedName() + "." + parent.getName()
                                    + " " + parent.getDeclaredType(),
                            "The join has to convert on every row, which keeps the optimiser from driving the "
                                    + "lookup through the index on the referenced side.",
                            null));
                }
            }
        }
        return findings;
    }

    /**
     * Maps a java.sql.Types code to a family number. Only whether two results are equal matters,
     * not the numbers themselves.
     */
    private static int typeFamily(int sqlType) {
        switch (sqlType) {
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            case Types.LONGNVARCHAR:
                return 3;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.BIGINT:
            case Types.INTEGER:
                return 1;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 2;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 4;
            // Any other code gets 100 plus its own value, so an unlisted type matches only the
            // identical code. Two BOOLEAN columns agree (116 and 116), while BOOLEAN against BIT
            // (116 against 93) is reported.
            default:
                return 100 + sqlType;
        }
    }
}
