package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.ForeignKey;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * C-STR-07 / C-STR-08 - the relation is not a clean N:1 line.
 *
 * <ul>
 *   <li><b>C-STR-07</b> (INFO): a composite foreign key mixes nullable and
 *       mandatory columns. A single NULL makes the constraint skip the whole
 *       check for that row - part of the relation is unenforced and those rows
 *       never enter the index either.
 *   <li><b>C-STR-08</b> (WARNING): two foreign keys bind the same columns to the
 *       same target. Every write then validates the same relation twice, and an
 *       administrator who drops one of them still keeps the other.
 * </ul>
 */
public final class CompositeKeyNullCheck implements ScanCheck {

    @Override
    public String getId() {
        // This check emits two codes. Partial-NULL entries carry this id, while duplicate pairs
        // are built with C-STR-08 directly, and getCodes lists both.
        return "C-STR-07";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.FOREIGN_KEYS;
    }

    @Override
    public Set<String> getCodes() {
        return Set.of("C-STR-07", "C-STR-08");
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<>();
        for (Table table : catalog.getTables()) {
            // Tables for which isView holds are skipped for both codes.
            if (table.isView()) {
                continue;
            }
            List<ForeignKey> foreignKeys = table.getForeignKeys();
            for (ForeignKey foreignKey : foreignKeys) {
                IndexEntry partial = inspectPartialNull(table, foreignKey);
                if (partial != null) {
                    findings.add(partial);
                }
            }
            // Duplicate detection sees the table's full foreign key list, including keys that
            // already produced a partial-NULL entry.
            findings.addAll(findDuplicatePairs(table, foreignKeys));
        }
        return findings;
    }

    private IndexEntry inspectPartialNull(Table table, ForeignKey foreignKey) {
        // A single-column FK cannot be partially NULL.
        if (foreignKey.getColumns().size() < 2) {
            return null;
        }
        List<String> nullableColumns = new ArrayList<>();
        for (String column : foreignKey.getColumns()) {
            Column definition = table.getColumn(column);
            // A column the table cannot resolve counts as mandatory here. A key with one nullable
            // and one unknown column is therefore still reported.
            if (definition != null && definition.isNullable()) {
                nullableColumns.add(definition.getName());
            }
        }
        if (nullableColumns.isEmpty() || nullableColumns.size() == foreignKey.getColumns().size()) {
            // Fully nullable or fully mandatory - both are consistent on their own.
            return null;
        }
        return new IndexEntry(getId(), Severity.INFO, table.getSchema(), table.getName(), foreignKey.getName(),
                "Composite foreign key " + foreignKey.describe() + " has nullable columns ("
                        + String.join(", ", nullableColumns) + ") next to mandatory ones",
                "With a NULL in any column the constraint stops checking that row, so part of the relation is "
                        + "unenforced - and those rows never enter the index, which makes it less useful than "
                        + "its definition suggests.",
                null);
    }

    private List<IndexEntry> findDuplicatePairs(Table table, List<ForeignKey> foreignKeys) {
        List<IndexEntry> findings = new ArrayList<>();
        Set<String> reported = new LinkedHashSet<>();
        // Every unordered pair is compared once (j > i). Three identical keys A, B and C yield
        // three entries: A|B, A|C and B|C.
        for (int i = 0; i < foreignKeys.size(); i++) {
            for (int j = i + 1; j < foreignKeys.size(); j++) {
                ForeignKey first = foreignKeys.get(i);
                ForeignKey second = foreignKeys.get(j);
                // getColumnKeys is compared as a set, so (A, B) and (B, A) count as the same
                // columns. Target schema and table names compare case-insensitively.
                if (!first.getColumnKeys().equals(second.getColumnKeys()) || !sameText(first.getReferencedSchema(),
                        second.getReferencedSchema()) || !sameText(first.getReferencedTableName(), second.getReferencedTableName())) {
                    continue;
                }
                String key = first.getName() + "|" + second.getName();
                // Prevents emitting the same name pair twice, which can only occur when keys share
                // names.
                if (!reported.add(key)) {
                    continue;
                }
                // The suggested DROP always names the later key of the pair in list order.
                findings.add(new IndexEntry("C-STR-08", Severity.WARNING, table.getSchema(), table.getName(), first.getName(),
                        "Foreign keys " + first.getName() + " and " + second.getName()
                                + " cover the same columns and the same target: " + first.describe(),
                        "Every insert and update checks the same relation twice, and dropping one of them looks "
                                + "like removing the constraint when it is still there.",
                        "ALTER TABLE " + table.getQualifiedName() + " DROP CONSTRAINT " + second.getName()));
            }
        }
        return findings;
    }

    private static boolean sameText(String left, String right) {
        // Two nulls are equal, and null never equals a non-null name.
        if (left == null) {
            return right == null;
        }
        return left.equalsIgnoreCase(right);
    }
}
