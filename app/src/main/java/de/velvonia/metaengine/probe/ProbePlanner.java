package de.velvonia.metaengine.probe;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.ScanCheck;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Plans the sample scan deterministically from the collected checks.
 *
 * <p>Probes only run when the profile asks for sampling, the rows of each sampled probe are
 * capped by the profile, the number of probes per table is capped, and probes on views, on
 * tables outside the scan, on small tables and on missing columns are declined. Every declined
 * probe carries a reason.</p>
 */
public final class ProbePlanner {

  /** Plans the probes from the checks; pure, no side effects, deterministic. */
  public static ProbePlan plan(Catalog catalog, List<ScanCheck> checks) {
    // Returns EMPTY without reading the checks when the profile asks for no sampling.
    var profile = catalog.getEstimator();
    if (false == profile.needsSampling()) {
      return ProbePlan.EMPTY;
    }
    // Assemble targets and deduplicate them by key.
    var targetsByKey = new LinkedHashMap<String, ProbeTarget>();
    for (var check : checks) {
      // Checks from an area the estimator excludes contribute no hints.
      if (false == catalog.getEstimator().allowsArea(check.getArea())) {
        continue;
      }
      for (var hint : check.getHints(catalog)) {
        if (null == hint) {
          continue;
        }
        // Equal keys merge their source IDs; all other fields come from the target seen first.
        targetsByKey.merge(hint.key(), hint, ProbeTarget::mergeWith);
      }
    }
    var declined = new LinkedHashMap<String, String>();
    // Tables with a set weight, or else with more rows, come first.
    var planningCatalog = catalog;
    var ordered = targetsByKey.values().stream()
      .sorted(Comparator.comparingDouble((ProbeTarget t) -> {
                var table = planningCatalog.findTable(t.getSchema(), t.getTable());
                var score = 0.0;
                if (table != null) {
                  score = (table.getPolicy().hasCountedCalls() ? table.getPolicy().getTotalSeconds()
                    : Math.min(0.999, table.getStatistics().getRowCount() / 1.0e12D));
                }
                return -score;
              })
              .thenComparing(ProbeTarget::qualifiedTable, String.CASE_INSENSITIVE_ORDER)
              .thenComparing(t-> t.getKind().ordinal())
              .thenComparing(t->(null==t.getColumn() ? "" : t.getColumn()), String.CASE_INSENSITIVE_ORDER))
      .toList();
    var accepted = new ArrayList<ProbeTarget>();
    var estimatedRowsByKey = new LinkedHashMap<String, Long>();
    var perTable = new LinkedHashMap<String, Integer>();
    long totalRows = 0;
    for (var target : ordered) {
      var tier = target.getKind().getTier();
      // check if probing this column is allowed.
      String reason;
      // Conditions are tested in this order, and the first one that fails supplies the single
      // reason.
      if (!profile.allowsLevel(tier)) {
        reason = "profile \"" + profile.getName() + "\" does not include " + tier.getLabel() + " probes";
      } else {
        var table = catalog.findTable(target.getSchema(), target.getTable());
        if (table == null) {
          reason = "the table is not part of this scan";
        } else if (table.isView()) {
          reason = "views are not sampled - the rows come from the underlying tables";
        } else if (table.getStatistics().getRowCount() < profile.getMinRows()) {
          reason = "the table has fewer than " + profile.getMinRows() + " rows, the lower bound of this profile";
        } else if (null != target.getColumn() &&
                   null == table.getColumn(target.getColumn())) {
          reason = "the column is not in the scanned snapshot";
        } else if (null != target.getRefTable()) {
          var refTable = catalog.findTable(target.getRefSchema(), target.getRefTable());
          if (refTable == null) {
            reason = "the referenced table " + target.qualifiedRefTable() + " is not part of this scan";
          } else if (refTable.isView()) {
            reason = "the referenced table " + target.qualifiedRefTable() + " is a view - it has no guaranteed row identity";
          } else {
            reason = null;
          }
        } else {
          reason = null;
        }
      }
          if(null==reason) {
            // The limit of one table includes all of its columns.
            var usedProbes = perTable.getOrDefault(tableKey(target),0);
                  if (usedProbes>=profile.getProbesPerTable()) {
                    reason = "the limit of " + profile.getProbesPerTable() + " probes per table is already reached";
                  }
          }
      if (reason != null) {
        declined.put(target.describe(), reason);
      } else {
        var table = catalog.findTable(target.getSchema(), target.getTable());
        var rows = (table == null ? 0 : table.getStatistics().getRowCount());
        // Full-scan probes read every row, the others at most the profile's row limit.
        var estimate = !( target.getKind().requiresFullScan() ) ? Math.min(rows, profile.getRowLimit()) : rows;
        // An empty table, or a row limit of zero for a sampled probe, declines here.
        if (estimate <= 0) {
          declined.put(target.describe(), "the table has no rows to sample");
        } else {
          accepted.add(target);
          estimatedRowsByKey.put(target.key(), estimate);
          totalRows += estimate;
          perTable.merge(tableKey(target), 1, Integer::sum);
        }
      }
    }
    // Estimate of one millisecond per thousand rows.
    long estimatedMillis = (totalRows * 1000L) / 1_000_000L;
    return new ProbePlan(accepted, declined, estimatedRowsByKey, totalRows, estimatedMillis);
  }

  /** Table key for the probe limit; always uses the upper case. */
  private static String tableKey(ProbeTarget target) {
    // Upper case makes the per-table limit apply across differently cased names.
    return target.qualifiedTable().toUpperCase(Locale.ROOT);
  }

}
