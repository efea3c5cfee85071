package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.IndexType;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.NormalizationMode;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * C-STR-02: an index whose column set is contained in that of another index of
 * the same table.
 *
 * <p><strong>Subtle point:</strong> a shared prefix is not enough.
 * {@code (LastName)} is not contained in {@code (LastName, FirstName)} if the
 * former is UNIQUE and the latter is not: wherever the contained index is
 * unique, the container has to be unique as well.</p>
 *
 * <p>Options per key element have to agree. Where an option is only written
 * on one side, it has to match the column's default so that the container is
 * not narrowed.</p>
 *
 * <p>The suggested DDL drop names recompiling the affected cached queries
 * afterwards.</p>
 */
public final class RedundantIndexCheck implements ScanCheck {

   /** Names of system indexes that never count as redundant. */
   private static final Set<String> systemIndexNames =
      Set.of("IDKEY", "EXTENT", "%%DDLBEINDEX", "DDLBEINDEX");

   @Override
   public String getId() {
      return "C-STR-02";
   }

   @Override
   public MetadataKind getArea() {
      return MetadataKind.INDEXES;
   }

   @Override
   public List<IndexEntry> findings(final Catalog catalog) {
      List<IndexEntry> findings = new ArrayList<>();

      for (Table table : catalog.getTables()) {
         List<Index> indexes = table.getIndexes();

         // Every index is held against every other index of the same table.
         for (Index index : indexes) {
            // A primary index is never reported itself, but it can still serve as the container
            // for another index.
            if (isIgnorable(index) || index.isPrimary()
               || !isBtreeIndex(index)) {
               continue;
            }

            Index container = null;

            // The first compatible candidate in index order wins, so each index yields at most one
            // finding.
            for (Index candidate : indexes) {
               // The types must be equal, so an index is only ever contained in one of exactly the
               // same type.
               if (index == candidate || isIgnorable(candidate)
                  || !isBtreeIndex(candidate)
                  || !index.getType().equals(candidate.getType())
                  || !index.isPrefixOf(candidate)) {
                  continue;
               }

               // Shorter always, identical length by name - two indexes with
               // the same column list may not drop each other.
               if (index.getColumnCount() == candidate.getColumnCount()
                  && upperName(index)
                     .compareTo(upperName(candidate)) <= 0) {
                  continue;
               }

               // The container must not lose uniqueness enforcement.
               if (index.isUnique() && !candidate.isUnique()) {
                  continue;
               }

               // The container has to keep delivering this index's INCLUDE list.
               if (!toUpperSet(candidate.getIncludedColumns())
                  .containsAll(toUpperSet(index.getIncludedColumns()))) {
                  continue;
               }

               // Per key column: absent on both sides agrees, and present on both sides must match
               // ignoring case.
               boolean compatible = true;

               for (String column : index.getColumns()) {
                  String its = index.getOptionValue(column);
                  String own = candidate.getOptionValue(column);

                  if (null == its && null == own) {
                     continue;
                  }

                  if (null != its && null != own) {
                     if (its.equalsIgnoreCase(own)) {
                        continue;
                     }

                     compatible = false;
                     break;
                  }

                  // An option written on one side only has to match the
                  // column's own default.
                  NormalizationMode other = null == its
                     ? candidate.getOptionRef(column)
                     : index.getOptionRef(column);

                  Column columnDef = table.getColumn(column);
                  NormalizationMode defaultMode =
                     null == columnDef ? null : NormalizationMode.fromCode(
                        columnDef.getCollation());

                  // Missing information on either side (no option reference, no column, or a
                  // default that does not parse) counts as a mismatch, which keeps the index.
                  if (null == other || null == defaultMode
                     || other != defaultMode) {
                     compatible = false;
                     break;
                  }
               }

               if (compatible) {
                  container = candidate;
                  break;
               }
            }

            // The drop DDL carries the reminder to recompile the affected cached queries.
            if (null != container) {
               findings.add(new IndexEntry(
                  getId(), Severity.WARNING,
                  table.getSchema(), table.getName(), index.getName(),
                  "Index " + index.describe() + " is contained in "
                     + container.describe(),
                  "Every query that " + index.getName()
                     + " could serve can be served by " + container.getName()
                     + " as well, so " + index.getName()
                     + " only adds write cost on every insert, update"
                     + " and delete.",
                  "DROP INDEX " + index.getName() + " ON "
                     + table.getQualifiedName()
                     + "   -- recompile the affected cached queries afterwards"));
            }
         }
      }

      return findings;
   }

   /**
    * Extent-like indexes, the listed system names, and names starting with "$" or "%%" are
    * ignorable. An unnamed index is not.
    */
   private static boolean isIgnorable(final Index index) {
      if (index.getType().isExtentLike()) {
         return true;
      }

      String name = upperName(index);

      return systemIndexNames.contains(name)
         || name.startsWith("$") || name.startsWith("%%");
   }

   /** iFind and columnar indexes take no part in the comparison. */
   private static boolean isBtreeIndex(final Index index) {
      IndexType type = index.getType();

      return !(IndexType.IFIND == type || IndexType.COLUMNAR == type);
   }

   /**
    * A null name becomes "", which sorts before every named index in the tie-break above.
    */
   private static String upperName(final Index index) {
      if (null == index.getName()) {
         return "";
      }

      return index.getName().toUpperCase(Locale.ROOT);
   }

   private static Set<String> toUpperSet(final List<String> columns) {
      Set<String> set = new LinkedHashSet<>();

      for (String column : columns) {
         set.add(column.toUpperCase(Locale.ROOT));
      }

      return set;
   }

}
