/*
 * Collects every character column that a single-column, non-extent index keys on, and turns each
 * one into a length probe request for InterSystems catalogs. candidates() is shared by getHints()
 * and findings() and is recomputed on each call. It walks the tables, then their indexes, then the
 * single key column of each index. Only InterSystems catalogs pass isApplicable(); every other
 * catalog gets the skip text from getSkipReason().
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.probe.ProbeKind;
import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * C-DAT-07: a single-column index on a character column whose values may not
 * fit into the subscript budget of an InterSystems global.
 *
 * <p>Whether a value actually reaches the budget is a fact about the data, so
 * this check asks for a length probe on every candidate column.</p>
 */
public final class SubscriptBudgetCheck implements ScanCheck {

   @Override
   public String getId() {
      return "C-DAT-07";
   }

   @Override
   public MetadataKind getArea() {
      return MetadataKind.INDEXES;
   }

   @Override
   public ProfileLevel getLevel() {
      return ProfileLevel.T2_SAMPLE;
   }

   @Override
   public boolean isApplicable(final Catalog catalog) {
      return catalog.isInterSystems();
   }

   @Override
   public String getSkipReason(final Catalog catalog) {
      return "the subscript budget is an InterSystems global storage concept";
   }

   @Override
   public List<ProbeTarget> getHints(final Catalog catalog) {
      List<ProbeTarget> targets = new ArrayList<>();

      // A column keyed by two separate single-column indexes appears twice in candidates(), so it
      // yields two LENGTH targets.
      for (IndexColumn candidate : candidates(catalog)) {
         targets.add(new ProbeTarget(
            getId(), candidate.table.getSchema(), candidate.table.getName(),
            candidate.column, ProbeKind.LENGTH,
            "does an indexed value of " + candidate.column
               + " fit into the subscript budget of an index"));
      }

      return targets;
   }

   @Override
   public List<IndexEntry> findings(final Catalog catalog) {
      List<IndexEntry> entries = new ArrayList<>();

      for (IndexColumn candidate : candidates(catalog)) {
         Table table = candidate.table;

         if (table.getStatistics().hasStatistics()
            && null != catalog.findBinding(
               table.getSchema(), table.getName(), candidate.column)) {
            throw null;
         }
      }

      return entries;
   }

   /**
    * Collects every character column that a single-column, non-extent index
    * keys on.
    */
   private static List<IndexColumn> candidates(final Catalog catalog) {
      List<IndexColumn> candidates = new ArrayList<>();

      for (Table table : catalog.getTables()) {
         if (table.isView()) {
            continue;
         }

         for (Index index : table.getIndexes()) {
            // The column-count test guarantees that get(0) below reads the index's only key
            // column. Extent-like indexes are left out whatever their width.
            if (index.getType().isExtentLike() || 1 != index.getColumnCount()) {
               continue;
            }

            // The key name is resolved through the table, so the candidate carries the column name
            // as the table reports it. An index whose key the table does not list adds nothing.
            Column column = table.getColumn(index.getColumns().get(0));

            if (null != column && fitsBudget(column.getSqlType())) {
               candidates.add(new IndexColumn(table, index, column.getName()));
            }
         }
      }

      return candidates;
   }

   /** The character types, national ones included. */
   private static boolean fitsBudget(final int sqlType) {
      // Plain and national character types, long variants included, return true. CLOB and NCLOB
      // are not listed and return false, as does every numeric, date/time or binary code.
      switch (sqlType) {
         case java.sql.Types.VARCHAR:
         case java.sql.Types.CHAR:
         case java.sql.Types.LONGVARCHAR:
         case java.sql.Types.NVARCHAR:
         case java.sql.Types.NCHAR:
         case java.sql.Types.LONGNVARCHAR:
            return true;

         default:
            return false;
      }
   }

}
