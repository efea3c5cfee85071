package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * C-STR-03: a table with neither a primary key nor a unique index. Nothing
 * prevents duplicate rows and nothing addresses a single row - the grid
 * editor has to fall back to the row identity.
 */
public final class MissingKeyCheck implements ScanCheck {

   @Override
   public String getId() {
      return "C-STR-03";
   }

   @Override
   public MetadataKind getArea() {
      return MetadataKind.INDEXES;
   }

   @Override
   public List<IndexEntry> findings(final Catalog catalog) {
      // Every table is visited, whatever isView() reports. Only column-less tables and tables
      // where hasKeysOrIndexes() is true are passed over.
      List<IndexEntry> entries = new ArrayList<>();

      for (Table table : catalog.getTables()) {
         // No columns at all is an incomplete table, not a table without keys.
         if (table.getColumns().isEmpty() || table.hasKeysOrIndexes()) {
            continue;
         }

         // One entry per table. It names no index and carries no DDL.
         entries.add(new IndexEntry(
            getId(), Severity.WARNING,
            table.getSchema(), table.getName(), null,
            "Table has neither a primary key nor a unique index",
            "Nothing prevents duplicate rows, and no tool can address a"
               + " single row for an update - the grid editor has to fall"
               + " back to the row identity.",
            null));
      }

      return entries;
   }

}
