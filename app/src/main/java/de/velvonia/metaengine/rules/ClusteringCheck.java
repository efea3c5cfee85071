/*
 * Flags range columns from a table's policy that lead a standard, non-extent index while their
 * recorded correlation with the row order lies just above zero. candidates() rebuilds the list on
 * every call by walking tables, then each table's policy range columns, then the indexes through
 * findIndex(). getHints() and findings() both iterate that list. getHints() turns each candidate
 * into an order-correlation probe request. The check only applies where isApplicable() sees an
 * InterSystems catalog, and getSkipReason() gives the text for every other catalog.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.FieldStats;
import de.velvonia.metaengine.schema2.Index;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableStatistics;
import de.velvonia.metaengine.probe.ProbeKind;
import de.velvonia.metaengine.probe.ProbeTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * C-DAT-06: an indexed column whose values do not follow the row order.
 *
 * <p>Correlation with the row order is a positional fact that no catalogue
 * holds; only the order-correlation probe on an InterSystems connection
 * settles it.</p>
 */
public final class ClusteringCheck implements ScanCheck {

   @Override
   public String getId() {
      return "C-DAT-06";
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
      return "clustering is measured from a real row order, which only"
         + " an InterSystems connection exposes through this scanner's"
         + " probes";
   }

   @Override
   public List<ProbeTarget> getHints(final Catalog catalog) {
      List<ProbeTarget> targets = new ArrayList<>();

      // Each candidate becomes exactly one ORDER_CORRELATION target, keyed by check id, schema,
      // table and column. Targets follow the order of candidates(): tables as the catalog lists
      // them, then range columns in policy order.
      for (ClusteringCandidate candidate : candidates(catalog)) {
         targets.add(new ProbeTarget(
            getId(), candidate.table.getSchema(), candidate.table.getName(),
            candidate.column, ProbeKind.ORDER_CORRELATION,
            "does " + candidate.column + " follow the row order, or does"
               + " every range hit land in a different block"));
      }

      return targets;
   }

   @Override
   public List<IndexEntry> findings(final Catalog catalog) {
      List<IndexEntry> entries = new ArrayList<>();

      for (ClusteringCandidate candidate : candidates(catalog)) {
         Table table = candidate.table;

         if (null != catalog.findBinding(
            table.getSchema(), table.getName(), candidate.column)) {
            throw null;
         }
      }

      return entries;
   }

   /**
    * Standard, non-extent indexes led by a policy candidate column with a
    * near-zero correlation.
    */
   private static List<ClusteringCandidate> candidates(final Catalog catalog) {
      List<ClusteringCandidate> candidates = new ArrayList<>();

      for (Table table : catalog.getTables()) {
         if (table.isView()) {
            continue;
         }

         // Correlation is tested before any index search, so a column without a qualifying
         // statistic never reaches findIndex(). A qualifying range column with no matching index
         // adds no candidate.
         for (String column : table.getPolicy().getRangeColumns()) {
            if (!hasNearZeroCorrelation(table.getStatistics(), column)) {
               continue;
            }

            Index index = findIndex(table, column);

            if (null != index) {
               candidates.add(new ClusteringCandidate(table, index, column));
            }
         }
      }

      return candidates;
   }

   private static Index findIndex(final Table table, final String column) {
      for (Index index : table.getIndexes()) {
         // Extent-like indexes and every type that is not standard-like are passed over. The first
         // remaining index whose leading column matches is returned, so each policy range column
         // yields at most one candidate.
         if (index.getType().isExtentLike()
            || !index.getType().isStandardLike()) {
            continue;
         }

         // A null leading column is skipped before it would be upper-cased. The index side is
         // upper-cased with Locale.ROOT, while the policy column is compared exactly as given.
         if (null != index.getLeadingColumn()
            && index.getLeadingColumn()
               .toUpperCase(Locale.ROOT).equals(column)) {
            return index;
         }
      }

      return null;
   }

   /** A missing or zero correlation does not count. */
   private static boolean hasNearZeroCorrelation(
      final TableStatistics statistics, final String column) {
      // The range is strict at both ends: a correlation of 0.00005 qualifies, while 0, any
      // negative value and 0.0001 itself do not. A column with no statistics entry gives false.
      FieldStats stats = statistics.getColumnStatistics(column);
      return null != stats
         && 0 < stats.getCorrelation() && stats.getCorrelation() < 0.0001;
   }

}
