/*
 * Holds one scan's wall-clock allowance in milliseconds and its row and probe limits, taken from
 * the scan profile and the probe plan, and reports the remaining time, probes and rows as text.
 * Negative inputs are clamped to zero. The counters start at zero and lastProbeTime at -1, which
 * means no probe has run yet.
 */
package de.velvonia.metaengine.probe;

import de.velvonia.metaengine.schema2.ScanProfile;

/**
 * Wall-clock allotment of one scan, together with the row volume and the probe count
 * of its {@link ProbePlan}.
 */
public final class ProbeBudget {
  private final long budgetMillis;
  private final long rowLimit;
  private final int probeLimit;
  private final java.util.function.LongSupplier clock;
  private long rowsRead;
  private int probes;
  private long lastProbeTime = -1;

  private ProbeBudget(int windowSeconds, long rowLimit, int probeLimit) {
    this(windowSeconds, rowLimit, probeLimit, System::currentTimeMillis);
  }

  private ProbeBudget(int windowSeconds, long rowLimit, int probeLimit, java.util.function.LongSupplier clock) {
    // The multiplication happens in long, so 90 seconds becomes 90000 ms without int overflow.
    this.budgetMillis = Math.max(0, windowSeconds) * 1000L;
    this.rowLimit = Math.max(0, rowLimit);
    this.probeLimit = Math.max(0, probeLimit);
    this.clock = clock;
  }

  public static ProbeBudget create(ScanProfile profile, ProbePlan plan) {
    return new ProbeBudget(profile.getWindowSeconds(), plan.getTotalRows(), plan.probeCount());
  }

  @Override
  public String toString() {
    long remaining;
    // Before the first probe has run, no time has been used.
    if (lastProbeTime < 0) {
      remaining = budgetMillis;
    }
    else {
      // The remaining time is clamped so it never goes below zero.
      remaining = Math.max(0L, budgetMillis - (lastProbeTime < 0 ? budgetMillis : Math.max(0L, lastProbeTime - clock.getAsLong())));
    }
    // Integer division truncates, so 59999 ms prints as 59 s.
    String detail = (remaining / 1000L) + " s/" + (budgetMillis / 1000L) + " s, " +
                    probes + " probes, " + rowsRead + " rows";
    return "ProbeBudget[" + detail + "]";
  }

}
