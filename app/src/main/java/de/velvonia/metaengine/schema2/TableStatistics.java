package de.velvonia.metaengine.schema2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Statistics of a table.
 *
 * <p>Consumers must check {@link #hasStatistics()} before use.
 *
 */
public final class TableStatistics {

    private final long                  rowCount;
    private final java.sql.Timestamp    analyzedAt;
    private final double                sampleRatio;
    private final boolean               autoStatsSkipped;
    private final long                  rowsChanged;
    private final Map<String, FieldStats> columnStatistics;
    private final Map<String, Long>     indexSizes;

    TableStatistics(TableStatisticsBuilder builder) {
        this.rowCount          = builder.rowCount;
        this.analyzedAt        = builder.analyzedAt;
        this.sampleRatio       = builder.sampleRatio;
        this.autoStatsSkipped  = builder.autoStatsSkipped;
        this.rowsChanged       = builder.rowsChanged;
        // Copies are taken so that changes to the builder's maps do not reach this object.
        this.columnStatistics  = Collections.unmodifiableMap(new LinkedHashMap<>(builder.columnStatistics));
        this.indexSizes        = Collections.unmodifiableMap(new LinkedHashMap<>(builder.indexSizes));
    }

    /**
     * The row count of the table; {@code -1} if not set.
     *
     */
    public final long getRowCount() {
        return this.rowCount;
    }

    /**
     * Timestamp of the last update of the statistics; {@code null} if not set.
     *
     */
    public final java.sql.Timestamp getAnalyzedAt() {
        return this.analyzedAt;
    }

    /**
     * Sampling ratio; {@code -1} if not set.
     *
     */
    public final double getSampleRatio() {
        return this.sampleRatio;
    }

    /**
     * Returns {@code true} if the table is excluded from automatic statistics collection.
     *
     */
    public final boolean isAutoStatsSkipped() {
        return this.autoStatsSkipped;
    }

    /**
     * Rows changed since the statistics were gathered; {@code 0} if not set.
     *
     */
    public final long getRowsChanged() {
        return this.rowsChanged;
    }

    /**
     * Returns {@code true} if a row count and an analysis timestamp are present.
     */
    public final boolean hasStatistics() {
        // A row count of 0 counts as present; both the count and the timestamp are required.
        return this.rowCount >= 0 && this.analyzedAt != null;
    }

    /**
     * Returns the column statistics by column name (case-insensitive) or {@code null}.
     *
     */
    public final FieldStats getColumnStatistics(String column) {
        if (column == null) {
            return null;
        }
        return this.columnStatistics.get(column.toUpperCase(Locale.ROOT));
    }

    /**
     * Size of an index; {@code -1} if unknown.
     *
     */
    public final long getIndexSize(String index) {
        if (index == null) {
            return -1;
        }
        Long size = this.indexSizes.get(index.toUpperCase(Locale.ROOT));
        return size == null ? -1 : size;
    }

    /**
     * Index sizes by upper-case index name.
     *
     */
    public final Map<String, Long> getIndexSizes() {
        return this.indexSizes;
    }

    /**
     * Estimates the row count after equality filtering on the column.
     *
     * @param column column
     * @return estimated rows, between {@code 1} and the row count; {@code -1} if unknown
     */
    public final long estimateRows(String column) {
        FieldStats columnStats = getColumnStatistics(column);
        // Unknown when the column has no statistics or the row count is zero, negative or not set.
        if (columnStats == null || this.rowCount <= 0) {
            return -1;
        }
        double ratio = columnStats.getDistinctRatio();
        // The distinct ratio must lie in (0, 1]; anything else gives -1.
        if (ratio <= 0 || ratio > 1) {
            return -1;
        }
        double estimate;
        if (columnStats.hasNullFraction()) {
            double nullFraction = columnStats.getNullFraction();
            // A null fraction below 0, or of exactly 1 or more, also gives -1, even though it is present.
            if (nullFraction < 0 || nullFraction >= 1) {
                return -1;
            }
            // Example: ratio 0.01 with null fraction 0.2 gives 1 + 0.8 / 0.01 = 81. Without a null
            // fraction the estimate is 1 / 0.01 = 100.
            estimate = 1D + (1D - nullFraction) / ratio;
        } else {
            estimate = 1D / ratio;
        }
        // Rounded and clamped to [1, rowCount]. Example: an estimate of 100 with 50 rows gives 50,
        // and an estimate of 0.4 gives 1.
        return Math.max(1, Math.min(this.rowCount, Math.round(estimate)));
    }

    /**
     * Sum of the positive average column sizes; {@code -1} if there are none.
     *
     * @return sum of the column sizes
     */
    public final double getTotalColumnSize() {
        if (this.columnStatistics.isEmpty()) {
            return -1;
        }
        double sum = 0D;
        for (FieldStats stats : this.columnStatistics.values()) {
            // Non-positive averages are skipped. If no column has a positive average, the result
            // is -1.
            if (stats.getAverageSize() > 0) {
                sum += stats.getAverageSize();
            }
        }
        return sum > 0 ? sum : -1;
    }
}
