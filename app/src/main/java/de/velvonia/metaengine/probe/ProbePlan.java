package de.velvonia.metaengine.probe;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Result of the {@link ProbePlanner}: the accepted probes, the declined probes with reason,
 * the estimated row volume and the resulting wall-clock estimate.
 */
public final class ProbePlan {

  /** Empty plan, used when the profile does not ask for sampling. */
  public static final ProbePlan EMPTY = new ProbePlan(
    List.of(), Map.of(), Map.of(), 0, 0
  );

  private final List<ProbeTarget> probes;
  private final Map<String, String> declined;
  private final Map<String, Long> estimatedRows;
  private final long totalRows;
  private final long estimatedMillis;

  /**
   * All inputs are copied; the LinkedHashMap copies keep planning order for the declined reasons.
   * List.copyOf rejects null elements.
   */
  ProbePlan(List<ProbeTarget> probes, Map<String, String> declined,
            Map<String, Long> estimatedRows,
            long totalRows, long estimatedMillis) {
    this.probes = List.copyOf(probes);
    this.declined = Collections.unmodifiableMap(new LinkedHashMap<>(declined));
    this.estimatedRows = Collections.unmodifiableMap(new LinkedHashMap<>(estimatedRows));
    this.totalRows = totalRows;
    this.estimatedMillis = estimatedMillis;
  }

  /** Probes that are not to be executed, keyed by the probe description, with the reason. */
  public final Map<String, String> getDeclined() {
    return declined;
  }

  public final boolean hasNoProbes() {
    return probes.isEmpty();
  }

  /**
   * This count becomes the probe limit of a ProbeBudget.
   */
  public final int probeCount() {
    return probes.size();
  }

  public final long getTotalRows() { return totalRows; }

  /** Describes the plan of the scan. */
  public final String describe() {
    if (probes.isEmpty()) {
      // EMPTY always takes this branch.
      return declined.isEmpty() ? "No probes: no check has an open question about the data." :
             "No probes: all " + declined.size() + " open questions were declined.";
    }
    // Converts milliseconds to whole seconds with a minimum of 1, so small plans show "1-30 s".
    // For example, 45000 ms shows as 45-1350 s.
    var baseMillis = Math.max(1L,estimatedMillis/1000);
    var sb = new StringBuilder();
    var tables = new LinkedHashSet<String>();
    // Distinct tables and distinct columns touched by the probes.
    var columnCount = new LinkedHashSet<String>();
    // A column is compared upper case together with its table, so one column written in different
    // cases counts once.
    probes.forEach(t-> { tables.add(t.qualifiedTable());
                         if(null!=t.getColumn()) {
                           columnCount.add(t.qualifiedTable().toUpperCase(Locale.ROOT) + '.' + t.getColumn().toUpperCase(Locale.ROOT) );
                         }
               } );
    sb.append(tables.size()).append(" tables, ");
    // The duration is given as a range between a local and a remote connection.
    sb.append(columnCount.size()).append(" columns, ").append(probes.size()).append(" probes, ")
      .append(totalRows).append(" rows to read, estimated ")
      .append(baseMillis).append("-").append(baseMillis * 30)
      .append(" s (the range is the measured difference between a local and a remote connection)");
    if (false == declined.isEmpty()) {
      sb.append("; ").append(declined.size()).append(" question(s) declined");
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return "ProbePlan[" + describe() + "]";
  }

}
