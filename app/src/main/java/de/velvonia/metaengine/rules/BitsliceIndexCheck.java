/*
 * Reports, as warnings, columns that a table's policy lists as equality columns, that belong
 * neither to the primary key nor to any foreign key, and whose leading-column indexes include a
 * bitslice but no standard-like or columnar index. findings walks each table's equality columns,
 * drops key columns via coveredByForeignKey, and passes the rest to finding, which builds the
 * entry with a suggested CREATE INDEX. The check runs only on InterSystems catalogs whose reserved
 * names list neither dictionary source it needs.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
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

/**
 * Searched columns whose only index is a bitslice.
 *
 * <p>A bitslice index answers SUM, COUNT and AVG over the field and nothing else: the
 * optimiser cannot use it for an equality or join condition. So a column that appears in
 * the cached plans, whose only index is a bitslice, is a column every query searches
 * without one.
 */
public final class BitsliceIndexCheck implements ScanCheck {

    @Override
    public String getId() {
        // The same id is written literally into every IndexEntry built in finding, so the two must
        // stay equal.
        return "C-IDX-04";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.INDEXES;
    }

    @Override
    public boolean isApplicable(Catalog catalog) {
        // getSkipReason tests these conditions in the same order, so its message names the first
        // one that failed.
        return catalog.isInterSystems()
                && !catalog.getReservedNames().contains("%Dictionary.CompiledIndex")
                && !catalog.getReservedNames().contains("INFORMATION_SCHEMA.STATEMENTS");
    }

    @Override
    public String getSkipReason(Catalog catalog) {
        if (!catalog.isInterSystems()) {
            return "index types are only visible on InterSystems connections";
        }
        if (catalog.getReservedNames().contains("%Dictionary.CompiledIndex")) {
            return "could not read %Dictionary.CompiledIndex - index types stay unknown";
        }
        // Reached on an InterSystems catalog whose compiled-index dictionary was readable, so for
        // an inapplicable check the statements table is the missing source.
        return "could not read INFORMATION_SCHEMA.STATEMENTS"
                + " - without the cached plans there is no evidence which columns are searched";
    }

    @Override
    public List<IndexEntry> findings(Catalog catalog) {
        List<IndexEntry> out = new ArrayList<IndexEntry>();
        for (Table t : catalog.getTables()) {
            // Primary-key columns and columns listed in any foreign key are skipped before finding
            // is asked, even when their only index is a bitslice.
            for (String col : t.getPolicy().getEqualityColumns()) {
                if (t.getPrimaryKey().contains(col) || coveredByForeignKey(t, col)) {
                    continue;
                }
                IndexEntry f = finding(t, col);
                // finding returns null when the column has no bitslice index or also has a
                // standard-like or columnar one, so only actual findings are added.
                if (f != null) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /**
     * True as soon as any foreign key lists the column among its column keys, in any position; a
     * table without foreign keys gives false.
     */
    private static boolean coveredByForeignKey(Table t, String column) {
        for (ForeignKey fk : t.getForeignKeys()) {
            if (fk.getColumnKeys().contains(column)) {
                return true;
            }
        }
        return false;
    }

    private static IndexEntry finding(Table t, String column) {
        // A standard or columnar index leading with the column settles it; other index
        // types besides bitslice are ignored.
        Index bitslice = null;
        // The whole list is scanned: a qualifying standard-like or columnar index returns null
        // wherever it sits, even after a bitslice was seen, and with several bitslice indexes the
        // last one is reported.
        for (Index i : t.getIndexes()) {
            String lead = i.getLeadingColumn();
            // Only the leading column counts. It is upper-cased with Locale.ROOT while the
            // equality column is compared as given, so the two match only when that name is
            // already upper case. Indexes without a leading column are skipped.
            if (lead == null || !lead.toUpperCase(Locale.ROOT).equals(column)) {
                continue;
            }
            if (i.getType() == IndexType.BITSLICE) {
                bitslice = i;
                continue;
            }
            if (i.getType().isStandardLike() || i.getType() == IndexType.COLUMNAR) {
                return null;
            }
        }
        if (bitslice == null) {
            return null;
        }
        Column c = t.getColumn(column);
        // Falls back to the policy's column string when the table has no such column, so the
        // message and DDL still carry a name.
        String name = c == null ? column : c.getName();

        // The suggested index is named after the column plus _idx, e.g. column AMOUNT gives CREATE
        // INDEX AMOUNT_idx ON the qualified table name (AMOUNT), and a trailing SQL comment keeps
        // the bitslice index by name.
        return new IndexEntry("C-IDX-04", Severity.WARNING, t.getSchema(),
                t.getName(), bitslice.getName(),
                "Bitslice index " + bitslice.describe() + " is the only index on " + name
                        + ", and the cached plans search that column",
                "A bitslice index answers SUM, COUNT and AVG over numeric fields and nothing"
                        + " else. The optimiser cannot use it for an equality or join condition,"
                        + " so every one of those queries scans the table while the index still"
                        + " costs write load.",
                "CREATE INDEX " + name + "_idx ON " + t.getQualifiedName() + " (" + name + ")\n"
                        + "-- keep " + bitslice.getName()
                        + " if the aggregates over " + name + " matter; it is not a replacement"
                        + " for the index above");
    }

}
