/*
 * Walks the foreign keys of every non-view table, resolves each referenced table through the
 * catalog, and keeps those relations whose referenced columns neither the target's primary key nor
 * a standard-like index matches. Uncovered relations are grouped per target table first, and only
 * then turned into one WARNING entry per target that lists all of them.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.ForeignKey;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Determines foreign key relationships pointing at a table whose referenced columns
 * are covered neither by its primary key nor by any usable index.
 *
 * <p>Referenced columns are compared as an upper-case <em>set</em>. References within
 * the same table and references into views are skipped.</p>
 */
public final class ForeignKeyIndexCheck implements ScanCheck {

	@Override
	public String getId() {
		return "C-STR-09";
	}

	@Override
	public MetadataKind getArea() {
		return MetadataKind.FOREIGN_KEYS;
	}

	@Override
	public List<IndexEntry> findings(final Catalog catalog) {
		// LinkedHashMap keeps the targets in first-seen scan order, so entries come out in catalog
		// order; the inner LinkedHashSet drops a relation label that occurs twice.
		final Map<Table, Set<String>> uncoveredByTarget = new LinkedHashMap<>();

		for (final Table table : catalog.getTables()) {
			if (table.isView()) {
				continue;
			}
			for (final ForeignKey foreignKey : table.getForeignKeys()) {
				final Table target = catalog.findTable(foreignKey.getReferencedSchema(),
						foreignKey.getReferencedTableName());
				// Unresolved targets, references back into the same table and target
				// views are skipped.
				if (target == null || target == table || target.isView()) {
					continue;
				}

				// Collecting upper-cased names into a set collapses duplicates and case variants,
				// e.g. (id, ID) becomes {ID}, before the primary key and index matching.
				final Set<String> referenced = new LinkedHashSet<>();
				for (final String column : foreignKey.getReferencedColumns()) {
					if (column != null && !column.isBlank()) {
						referenced.add(column.toUpperCase(Locale.ROOT));
					}
				}
				// A key whose referenced columns are all null or blank yields an empty set and is
				// skipped instead of being reported.
				if (referenced.isEmpty()) {
					continue;
				}

				// The index loop runs only when the primary key does not match, and it stops at
				// the first standard-like index that matches.
				boolean covered = target.hasPrimaryKeyColumns(referenced);
				if (!covered) {
					for (final Index index : target.getIndexes()) {
						if (index.getType().isStandardLike() && index.matchesColumns(referenced)) {
							covered = true;
							break;
						}
					}
				}
				if (!covered) {
					// The label uses the referenced columns as declared, not the upper-cased set,
					// e.g. "S.ORDERS.FK_CUST -> (id)".
					uncoveredByTarget.computeIfAbsent(target, t -> new LinkedHashSet<>())
							.add(table.getQualifiedName() + "." + foreignKey.getName()
									+ " -> (" + String.join(", ", foreignKey.getReferencedColumns()) + ")");
				}
			}
		}

		final List<IndexEntry> entries = new ArrayList<>();
		for (final Map.Entry<Table, Set<String>> entry : uncoveredByTarget.entrySet()) {
			final Table target = entry.getKey();
			final Set<String> relations = entry.getValue();
			// The count in the text is the number of distinct labels for this target; the column
			// argument is null, so the finding is attached to the table as a whole.
			entries.add(new IndexEntry(
					getId(),
					Severity.WARNING,
					target.getSchema(),
					target.getName(),
					null,
					"Referenced by " + relations.size() + " foreign key(s) whose target columns no index covers: "
							+ String.join(", ", relations),
					"Every check of that relation - and every join through it - reads the whole table, "
							+ "and this table sits on the hot path of every change to the referencing side.",
					null));
		}
		return entries;
	}
}
