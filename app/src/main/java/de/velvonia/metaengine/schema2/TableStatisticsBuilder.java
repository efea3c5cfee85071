package de.velvonia.metaengine.schema2;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builder for a table statistics.
 *
 */
public final class TableStatisticsBuilder {

    /**
     * -1 marks the row count and sample ratio as not set; rows changed default to 0.
     */
    long                  rowCount         = -1;
    java.sql.Timestamp    analyzedAt;
    double                sampleRatio      = -1;
    boolean               autoStatsSkipped;
    long                  rowsChanged;
    final Map<String, FieldStats> columnStatistics = new LinkedHashMap<>();
    final Map<String, Long>       indexSizes       = new LinkedHashMap<>();

    /**
     * Sets the row count.
     *
     * @param rowCount row count, {@code -1} if unknown
     * @return this builder
     */
    public final TableStatisticsBuilder setRowCount(long rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    /**
     * Sets the update timestamp of the statistics.
     *
     * @param analyzedAt timestamp, {@code null} if unknown
     * @return this builder
     */
    public final TableStatisticsBuilder setAnalyzedAt(java.sql.Timestamp analyzedAt) {
        this.analyzedAt = analyzedAt;
        return this;
    }

    /**
     * Sets the sample ratio.
     *
     * @param sampleRatio sample ratio, {@code -1} if unknown
     * @return this builder
     */
    public final TableStatisticsBuilder setSampleRatio(double sampleRatio) {
        this.sampleRatio = sampleRatio;
        return this;
    }

    /**
     * Marks the table as excluded from automatic statistics collection.
     *
     * @param autoStatsSkipped {@code true} if automatic statistics collection is skipped
     * @return this builder
     */
    public final TableStatisticsBuilder setAutoStatsSkipped(boolean autoStatsSkipped) {
        this.autoStatsSkipped = autoStatsSkipped;
        return this;
    }

    /**
     * Sets the rows changed since the statistics were gathered.
     *
     * @param rowsChanged changed rows
     * @return this builder
     */
    public final TableStatisticsBuilder setRowsChanged(long rowsChanged) {
        this.rowsChanged = rowsChanged;
        return this;
    }

    /**
     * Adds the statistics of a column.
     *
     * @param columnStats column statistics
     * @return this builder
     */
    public final TableStatisticsBuilder addColumnStatistics(FieldStats columnStats) {
        // Keyed in upper case so getColumnStatistics finds the column regardless of case. A later
        // entry for the same name replaces the earlier one. A null name throws a
        // NullPointerException.
        this.columnStatistics.put(columnStats.getName().toUpperCase(Locale.ROOT), columnStats);
        return this;
    }

    /**
     * Adds the size of an index.
     *
     * @param index index name
     * @param bytes size
     * @return this builder
     */
    public final TableStatisticsBuilder addIndexSize(String index, long bytes) {
        // Keyed in upper case to match getIndexSize. A repeated name keeps the last size, and a
        // null name throws a NullPointerException.
        this.indexSizes.put(index.toUpperCase(Locale.ROOT), bytes);
        return this;
    }

    /**
     * Creates the statistics.
     *
     * @return immutable statistics
     */
    public final TableStatistics build() {
        return new TableStatistics(this);
    }
}
