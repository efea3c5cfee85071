package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.ForeignKey;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.probe.ProbeKind;
import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * C-DAT-09 - a relation that is not declared.
 *
 * <p>The column looks like a reference to another table (name and type), but no
 * foreign key constraint asserts it. Only counting tells whether it actually
 * carries orphaned rows.
 */
public final class OrphanReferenceCheck implements ScanCheck {

    @Override
    public String getId() {
        return "C-DAT-09";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.FOREIGN_KEYS;
    }

    @Override
    public ProfileLevel getLevel() {
        return ProfileLevel.T3_FULL;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        return catalog.isInterSystems();
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        return "the orphan probe joins against %ID, which only an InterSystems connection exposes";
    }

    @Override
    public List<ProbeTarget> getHints(Catalog catalog) {
        List<ProbeTarget> hints = new ArrayList<>();
        for (OrphanCandidate candidate : findOrphanCandidates(catalog)) {
            hints.add(new ProbeTarget(getId(), candidate.table.getSchema(), candidate.table.getName(), candidate.column,
                    ProbeKind.ORPHAN,
                    candidate.column + " looks like a reference to " + candidate.target.getQualifiedName()
                            + " by name and type, but no foreign key constraint asserts it - counting is the only way "
                            + "to know whether it actually carries orphaned rows",
                    candidate.target.getSchema(), candidate.target.getName()));
        }
        return hints;
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> findings = new ArrayList<>();
        for (OrphanCandidate candidate : findOrphanCandidates(catalog)) {
            if (catalog.findBinding(candidate.table.getSchema(), candidate.table.getName(), candidate.column) != null) {
                throw null;
            }
        }
        return findings;
    }

    /**
     * A column is an orphan candidate when it is neither part of the primary key
     * nor of any foreign key, its type falls into family 1, and its
     * {@code ID}-style name points at a table in the same schema.
     */
    private static List<OrphanCandidate> findOrphanCandidates(Catalog catalog) {
        List<OrphanCandidate> result = new ArrayList<>();
        for (Table table : catalog.getTables()) {
            // Tables for which isView holds are neither scanned here nor accepted as targets
            // in findParentTable.
            if (table.isView()) {
                continue;
            }
            for (Column column : table.getColumns().values()) {
                // Primary key entries are compared upper-cased with Locale.ROOT, so only
                // upper-case entries of getPrimaryKey cause a skip.
                if (table.getPrimaryKey().contains(column.getName().toUpperCase(Locale.ROOT))) {
                    continue;
                }
                if (TypeFamily.familyOf(column.getSqlType()) != 1) {
                    continue;
                }
                // Columns that are covered by any foreign key are not undeclared.
                if (hasChildIndex(table, column.getName())) {
                    continue;
                }
                Table target = findParentTable(catalog, table, column.getName());
                // The named table must also have an integer row ID, otherwise the column is no
                // candidate.
                if (target == null || !target.hasIntegerRowId()) {
                    continue;
                }
                result.add(new OrphanCandidate(table, column.getName(), target));
            }
        }
        return result;
    }

    private static boolean hasChildIndex(Table table, String column) {
        String upper = column.toUpperCase(Locale.ROOT);
        for (ForeignKey foreignKey : table.getForeignKeys()) {
            if (foreignKey.getColumnKeys().contains(upper)) {
                return true;
            }
        }
        return false;
    }

    private static Table findParentTable(Catalog catalog, Table child, String column) {
        String base = idBaseName(column);
        // Bases shorter than two characters are rejected, so columns named _ID or XID find no
        // parent.
        if (base == null || base.length() < 2) {
            return null;
        }
        // The first matching table in catalog order wins.
        for (Table candidate : catalog.getTables()) {
            if (candidate.isView() || !sameSchema(candidate, child)) {
                continue;
            }
            String name = candidate.getName().toUpperCase(Locale.ROOT);
            // Matching uses upper-case names: base CUSTOMER accepts CUSTOMER and CUSTOMERS.
            // Because && binds before ||, the last clause is the trailing-S test alone.
            if (name.equals(base) || name.equals(base + "S") || name.endsWith("S") && name.substring(0, name.length() - 1).equals(base)) {
                return candidate;
            }
        }
        return null;
    }

    /** {@code Orders_ID} and {@code OrdersID} both resolve to {@code ORDERS}. */
    private static String idBaseName(String column) {
        String upper = column.toUpperCase(Locale.ROOT);
        // _ID is tested before ID, so ORDERS_ID yields ORDERS, not ORDERS_. Any name ending in ID
        // qualifies, so PAID yields PA.
        if (upper.endsWith("_ID") && upper.length() > 3) {
            return upper.substring(0, upper.length() - 3);
        }
        // A bare ID yields null because its base would be empty.
        if (upper.endsWith("ID") && upper.length() > 2) {
            return upper.substring(0, upper.length() - 2);
        }
        return null;
    }

    private static boolean sameSchema(Table first, Table second) {
        // A null schema equals an empty one, and schema names compare case-insensitively.
        String one = first.getSchema() == null ? "" : first.getSchema().toUpperCase(Locale.ROOT);
        String two = second.getSchema() == null ? "" : second.getSchema().toUpperCase(Locale.ROOT);
        return one.equals(two);
    }
}
