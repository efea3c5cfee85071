package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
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
 * C-STR-10: a standard index on a column that cannot hold many distinct
 * values.
 *
 * <p>The cardinality is read off the declared type and the column name, not
 * measured, so the finding is an INFO and is only raised for tables without
 * statistics.</p>
 */
public final class LowCardinalityIndexCheck implements ScanCheck {

   /** Name parts that mark a small integer column as a flag. */
   private static final String[] booleanPrefixes = {
      "IS", "HAS", "FLAG", "ACTIVE", "DELETED", "ENABLED",
      "VALID", "LOCKED", "VISIBLE"
   };

   @Override
   public String getId() {
      return "C-STR-10";
   }

   @Override
   public MetadataKind getArea() {
      return MetadataKind.INDEXES;
   }

   @Override
   public List<IndexEntry> findings(final Catalog catalog) {
      List<IndexEntry> findings = new ArrayList<>();

      for (Table table : catalog.getTables()) {
         if (table.isView()) {
            continue;
         }

         boolean hasStatistics = table.getStatistics().hasStatistics();

         for (Index index : table.getIndexes()) {
            // Only non-unique, non-primary standard or unknown-type indexes on one column pass. A
            // unique or primary index holds distinct values, so it cannot be low-cardinality.
            if (!(IndexType.STANDARD == index.getType()
               || IndexType.UNKNOWN == index.getType())
               || index.isUnique() || index.isPrimary()
               || 1 != index.getColumnCount()) {
               continue;
            }

            String columnName = index.getLeadingColumn();
            Column column = table.getColumn(columnName);

            // A leading column the table does not list cannot be typed, so the index is skipped.
            if (null == column) {
               continue;
            }

            boolean lowCardinality = false;

            switch (column.getSqlType()) {
               // Booleans hold two values at most.
               case java.sql.Types.BIT:
               case java.sql.Types.BOOLEAN:
                  lowCardinality = true;
                  break;

               // Only a one-character string has few possible values.
               case java.sql.Types.CHAR:
               case java.sql.Types.NCHAR:
                  // CHAR(1) qualifies. CHAR(2) and wider do not.
                  lowCardinality = 1 == column.getSize();
                  break;

               // A small integer counts only when its name reads like a flag.
               case java.sql.Types.TINYINT:
               case java.sql.Types.SMALLINT:
                  String name = column.getName();

                  if (null != name) {
                     String upperName = name.toUpperCase(Locale.ROOT);

                     // Example: "IS_ACTIVE" starts with IS and counts. "THIS_ID" contains IS but
                     // does not start with it, so it does not count. "USER_FLAG" contains FLAG and
                     // counts.
                     for (String prefix : booleanPrefixes) {
                        // Short prefixes only count at the start of the name.
                        if (prefix.length() <= 3
                           ? upperName.startsWith(prefix)
                           : upperName.contains(prefix)) {
                           lowCardinality = true;
                           break;
                        }
                     }
                  }
                  break;

               default:
                  break;
            }

            // A table with statistics never yields a finding from this check, whatever its column
            // types.
            if (!lowCardinality || hasStatistics) {
               continue;
            }

            // DDL is only offered when catalog.isInterSystems(); otherwise the entry carries null.
            // The bitmap index is created before the standard one is dropped, so the column stays
            // indexed between the two statements. Example: column ACTIVE on S.T gives "CREATE
            // BITMAP INDEX ACTIVE_bm ON S.T (ACTIVE)".
            findings.add(new IndexEntry(
               getId(), Severity.INFO,
               table.getSchema(), table.getName(), index.getName(),
               "Standard index " + index.describe() + " indexes "
                  + column.getDeclaredType() + " - a type that can only hold"
                  + " a handful of distinct values",
               "A standard index has to walk one entry per row for a value"
                  + " that half the table shares. On InterSystems a bitmap"
                  + " index is the structure for this; elsewhere the index"
                  + " is usually better dropped than kept. No statistics"
                  + " have been gathered for this table, so this is read"
                  + " off the type, not measured - C-IDX-01 says more once"
                  + " TUNE TABLE has run.",
               catalog.isInterSystems()
                  ? "CREATE BITMAP INDEX " + columnName
                     + "_bm ON " + table.getQualifiedName()
                     + " (" + columnName + ")\nDROP INDEX "
                     + index.getName() + " ON "
                     + table.getQualifiedName()
                  : null));
         }
      }

      return findings;
   }

}
