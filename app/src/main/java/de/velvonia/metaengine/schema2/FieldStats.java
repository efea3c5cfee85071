package de.velvonia.metaengine.schema2;

/**
 * Optimizer statistics of one column, as {@code %ExtentMgr.FieldStatsInfo} keeps them.
 *
 * <p>The distinct ratio is the column's selectivity as a ratio, {@code -1} when unknown. No source
 * gives a null fraction or a correlation, so those answer "unknown".</p>
 */
public final class FieldStats {

    private final String name;
    private final double distinctRatio;
    private final boolean hasOutlier;
    private final double outlierSelectivity;
    private final double averageFieldSize;

    public FieldStats(String name, double distinctRatio, boolean hasOutlier, double outlierSelectivity,
                      double averageFieldSize) {
        this.name = name;
        this.distinctRatio = distinctRatio;
        this.hasOutlier = hasOutlier;
        this.outlierSelectivity = outlierSelectivity;
        this.averageFieldSize = averageFieldSize;
    }

    public final String getName() {
        return this.name;
    }

    /** Selectivity as a ratio; {@code -1} when unknown. */
    public final double getDistinctRatio() {
        return this.distinctRatio;
    }

    public final boolean hasDistinctEstimate() {
        return this.distinctRatio > 0;
    }

    /** Same value as {@link #getDistinctRatio()}: the share of rows one value selects. */
    public final double getSelectivity() {
        return this.distinctRatio;
    }

    public final boolean isOutlier() {
        return this.hasOutlier;
    }

    public final double getOutlierSelectivity() {
        return this.outlierSelectivity;
    }

    public final double getAverageSize() {
        return this.averageFieldSize;
    }

    public final boolean hasNullFraction() {
        return false;
    }

    public final double getNullFraction() {
        return -1;
    }

    /** No source measures the order correlation; {@code -1}. */
    public final double getCorrelation() {
        return -1;
    }
}
