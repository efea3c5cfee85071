/*
 * Compares view column types against table column types by column name. A first pass collects, for
 * each upper-cased column name, the set of TypeFamily names it has across all non-view tables and
 * sets the views aside. A second pass reports a WARNING for each view column whose name has
 * exactly one table type when the view's own type name differs from it. The rule runs only when
 * the estimator is verbose.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * C-STR-12 - a view column carries a different type than every table column of the same name.
 */
public final class ViewColumnTypeRule implements ScanCheck {

    @Override
    public String getId() {
        return "C-STR-12";
    }

    @Override
    public MetadataKind getArea() {
        return MetadataKind.TABLE_METADATA;
    }

    @Override
    public boolean isApplicable(final Catalog catalog) {
        return catalog.getEstimator().isVerbose();
    }

    @Override
    public String getSkipReason(final Catalog catalog) {
        return "views are not part of the scan - switch \"Check views as well as tables\" on in the SQL Scanner settings";
    }

    @Override
    public List<IndexEntry> findings(final Catalog catalog) {
        // Column types of all tables, by column name; views are compared against them afterwards
        final Map<String, Set<String>> tableTypes = new TreeMap<>();
        final List<Table> views = new ArrayList<>();

        for (final Table table : catalog.getTables()) {
            if (table.isView()) {
                views.add(table);
                continue;
            }

            for (final Column column : table.getColumns().values()) {
                if (null == column.getName()) {
                    continue;
                }
                // The TreeMap is keyed by the upper-cased name, so "Id" and "ID" in different
                // tables share one entry. The set removes duplicates, so two tables with the same
                // type name still leave a single partner.
                tableTypes.computeIfAbsent(column.getName().toUpperCase(Locale.ROOT), x -> new LinkedHashSet<>())
                        .add(TypeFamily.typeName(column.getSqlType()));
            }
        }

        final List<IndexEntry> result = new ArrayList<>();

        for (final Table view : views) {
            for (final Column column : view.getColumns().values()) {
                if (null == column.getName()) {
                    continue;
                }

                // Only an unambiguous partner type is compared
                final Set<String> partners = tableTypes.get(column.getName().toUpperCase(Locale.ROOT));
                // A name that no table uses yields null, and a name with two different type names
                // across tables yields a set of size 2. Both are skipped, which keeps findings to
                // the case where every table agrees.
                if (null == partners || 1 != partners.size()) {
                    continue;
                }

                final String expected = partners.iterator().next();
                final String actual = TypeFamily.typeName(column.getSqlType());

                // The comparison uses the TypeFamily name of the SQL type. The declared type text
                // only appears in the message.
                if (expected.equals(actual)) {
                    continue;
                }

                // The field that holds an index name in other rules carries the view column name
                // here.
                result.add(new IndexEntry(
                        getId(),
                        Severity.WARNING,
                        view.getSchema(),
                        view.getName(),
                        column.getName(),
                        "View column " + column.getName() + " is " + column.getDeclaredType()
                                + " (" + actual + ") while every table with that column holds " + expected,

                        "A join between this view and one of those tables converts on every row and "
                                + "cannot use the index on the table side. Because the type is produced by "
                                + "the view definition, nothing on the table itself shows it.",

                        null
                ));
            }
        }

        return result;
    }
}
