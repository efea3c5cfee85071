package de.velvonia.metaengine.probe;

import de.velvonia.metaengine.schema2.ProfileLevel;

/** Kind of a sample probe. */
public enum ProbeKind {

  /** Distinct values estimated from a sample (T2 tier). */
  NDV_SAMPLE("Distinct values (sample)", ProfileLevel.T2_SAMPLE, false),

  /** Distinct values from a full count (T3 tier). */
  NDV_FULL("Distinct values (full count)", ProfileLevel.T3_FULL, false),

  /** Distribution of the most frequent values. */
  SKEW("Value distribution (top 10)", ProfileLevel.T2_SAMPLE, false),

  /** Null share of a column. */
  NULL_SHARE("Null share", ProfileLevel.T2_SAMPLE, false),

  /** Value length from the sample. */
  LENGTH("Value length", ProfileLevel.T2_SAMPLE, false),

  /** Correlation of the values with the row order. */
  ORDER_CORRELATION("Order correlation", ProfileLevel.T2_SAMPLE, true),

  /** Orphaned rows of a foreign key. */
  ORPHAN("Orphaned rows", ProfileLevel.T3_FULL, false);

  /**
   * Declaration order matters, because the planner sorts the probes of one table by ordinal.
   */
  private final String label;
  private final ProfileLevel tier;

  /** Whether the probe results depend on the physical row order, not only on the contents. */
  private final boolean orderSensitive;

  /**
   * The tier decides both whether a profile admits the probe and whether the probe reads every
   * row.
   */
  ProbeKind(String label, ProfileLevel tier, boolean orderSensitive) {
    this.label = label;
    this.tier = tier;
    this.orderSensitive = orderSensitive;
  }

  public final String getLabel() { return label; }

  public final ProfileLevel getTier() { return tier; }

  /** Whether the probe necessarily reads the full table. */
  public final boolean requiresFullScan() {
    // Only T3_FULL probes qualify, and the planner then estimates them with the full row count
    // instead of the profile's row limit.
    return ProfileLevel.T3_FULL == tier;
  }
}
