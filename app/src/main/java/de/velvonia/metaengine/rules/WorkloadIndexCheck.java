/*
 * Reports, for each large table that is not a view, up to three costly cached read statements
 * whose search columns no index matches, each with a CREATE INDEX suggestion. findings() ranks a
 * table's executed read statements by total server time. For each statement it asks
 * SqlColumnAnalyzer for the equality and range columns used on that one table and tests the
 * resulting column list against the table's indexes. A suggestion whose columns lead an earlier
 * one for the same table is dropped. RuleSupport supplies the statement list, the classification,
 * the applicability test and the skip text.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.SqlColumnAnalyzer;
import de.velvonia.metaengine.schema2.StatementPlan;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableUsage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * C-WRK-06: a cached statement searches on columns that no index covers.
 *
 * <p>The column sets come from the engine's own analysis, see
 * {@link SqlColumnAnalyzer}; the plan text is carried along for display
 * only.</p>
 */
public final class WorkloadIndexCheck implements ScanCheck {

   /** Tables with fewer rows than this are left out. */
   private static final long minimumPages = 100000;

   /** How many statements without an index are reported per table at most. */
   private static final int perTable = 3;

   @Override
   public String getId() {
      return "C-WRK-06";
   }

   @Override
   public MetadataKind getArea() {
      return MetadataKind.WORKLOAD;
   }

   @Override
   public ProfileLevel getLevel() {
      return ProfileLevel.T1_WORKLOAD;
   }

   @Override
   public boolean isApplicable(final Catalog catalog) {
      return RuleSupport.hasExecutedStatements(catalog);
   }

   @Override
   public String getSkipReason(final Catalog catalog) {
      return RuleSupport.statementCounterUnavailable(catalog);
   }

   @Override
   public List<IndexEntry> findings(final Catalog catalog) {
      List<IndexEntry> entries = new ArrayList<>();

      for (Table table : catalog.getTables()) {
         // The threshold uses a strict less-than, so a table with exactly 100000 rows is still
         // examined.
         if (table.isView()
            || table.getStatistics().getRowCount() < minimumPages) {
            continue;
         }

         // Only reading statements that have run at all.
         List<StatementPlan> candidates = RuleSupport
            .statementsForTable(catalog, table.getSchema(), table.getName())
            .stream()
            .filter(s -> s.getStatCount() > 0)
            .filter(s -> RuleSupport.classifyStatement(s.getPlan())
               == StatementKind.READ)
            // Most expensive first - that is what the finding names.
            .sorted((a, b) -> Double.compare(b.getTotalTime(), a.getTotalTime()))
            .toList();

         // A table with no executed read statement needs no column analysis.
         if (candidates.isEmpty()) {
            continue;
         }

         // The engine analysis is restricted to this one table.
         Map<String, Set<String>> tableFilter =
            Map.of(table.getQualifiedName().toUpperCase(Locale.ROOT),
               new LinkedHashSet<>(table.getColumns().keySet()));
         // This equals the single key of tableFilter, so the analyzer result is read under the
         // same upper-cased qualified name. A statement with no usage under that key gives null
         // and is skipped.
         String usageKey = table.getQualifiedName().toUpperCase(Locale.ROOT);

         List<List<String>> reported = new ArrayList<>();
         int reports = 0;

         for (StatementPlan cached : candidates) {
            // reports counts only emitted entries. Statements skipped for missing usage, an empty
            // column list, an existing covering index or an earlier leading suggestion do not use
            // up any of the three slots.
            if (perTable <= reports) {
               break;
            }

            TableUsage usage = SqlColumnAnalyzer
               .analyze(cached.getPlan(), tableFilter)
               .get(usageKey);

            if (null == usage) {
               continue;
            }

            // Equality columns first, then the range columns not yet listed.
            List<String> leading = new ArrayList<>(usage.getEqualityColumns());

            // Example: equality columns (A, B) and range columns (B, C) give the leading list (A,
            // B, C).
            for (String column : usage.getRangeColumns()) {
               if (!leading.contains(column)) {
                  leading.add(column);
               }
            }

            if (leading.isEmpty()) {
               continue;
            }

            // Names are upper-cased with Locale.ROOT before matching, and one matching index is
            // enough to count the statement as covered.
            Set<String> leadingSet = toUpperSet(leading);
            boolean covered = false;

            for (Index index : table.getIndexes()) {
               if (index.matchesColumns(leadingSet)) {
                  covered = true;
                  break;
               }
            }

            if (covered) {
               continue;
            }

            // A column list that leads an earlier suggestion adds nothing.
            if (reported.stream()
               .anyMatch(s -> s.size() >= leading.size()
                  && toUpperSet(s.subList(0, leading.size()))
                  .equals(toUpperSet(leading)))) {
               // Example: once (A, B, C) has been reported, (a, b) is skipped because the first
               // two names match as upper-cased sets. (B, A) is skipped as well, since sets ignore
               // order. (A, D) and the longer (A, B, C, D) are not skipped.
               continue;
            }

            // Only lists that are actually reported are remembered, so later statements are tested
            // against suggestions already made.
            reported.add(leading);

            // -1 marks that no counted total is available, and the detail then leaves out the
            // percentage. Example: a fraction of 0.123 prints as 12.3 %.
            double share = catalog.getOptions().hasCountedTime()
               ? catalog.getOptions().fractionOf(cached.getTotalTime())
               : -1;

            String detail = new StringBuilder()
               .append("The most expensive cached statement that was not"
                  + " yet covered by a suggestion searches this table on (")
               .append(String.join(", ", leading))
               .append("), executed ").append(cached.getStatCount())
               .append(" times, ")
               .append(String.format(Locale.ROOT, "%.1f",
                  cached.getTotalTime()))
               .append(" s of server time")
               .append(share >= 0 ? String.format(Locale.ROOT,
                  " (%.1f %% of all measured statement time in this"
                  + " namespace)", share * 100) : "")
               .append(".\n  ")
               .append(RuleSupport.snippet(cached.getPlan()))
               .toString();

            entries.add(new IndexEntry(
               getId(), Severity.WARNING,
               table.getSchema(), table.getName(), null,
               "No index covers (" + String.join(", ", leading)
                  + "), used by a costly cached statement",
               detail,
               "CREATE INDEX " + indexName(leading)
                  + " ON " + table.getQualifiedName()
                  + " (" + String.join(", ", leading) + ")"));
            // The counter rises only after an entry is added, so the check stops once three
            // entries exist for this table.
            ++reports;
         }
      }

      return entries;
   }

   private static Set<String> toUpperSet(final List<String> names) {
      Set<String> set = new LinkedHashSet<>();

      for (String name : names) {
         set.add(name.toUpperCase(Locale.ROOT));
      }

      return set;
   }

   /**
    * Example: (CustomerId, Status) gives ix_customerid_status. The name keeps the column order of
    * the leading list.
    */
   private static String indexName(final List<String> columns) {
      StringBuilder name = new StringBuilder("ix");

      for (String column : columns) {
         name.append('_').append(column.toLowerCase(Locale.ROOT));
      }

      return name.toString();
   }

}
