package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.Column;
import de.velvonia.metaengine.schema2.FieldStats;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.Table;
import de.velvonia.metaengine.schema2.TableStatistics;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Determines optimiser statistics that are missing, outdated or gathered from a small
 * sample.
 *
 * <p>Without statistics, plans are built against a compiled default of 100000 rows.
 * Input of the check is the optimiser statistics read from
 * {@code %ExtentMgr.TableStatsInfo}.</p>
 */
public final class TableStatisticsCheck implements ScanCheck {

	/**
	 * Fixed at construction, so every table in one run is measured against the same instant.
	 */
	private final Instant asOf;

	/**
	 * Creates the check with the system clock as reference point.
	 */
	public TableStatisticsCheck() {
		this(Instant.now());
	}

	/**
	 * Creates the check with a fixed reference point.
	 *
	 * @param asOf reference point for the staleness since the statistics were gathered; not {@code null}
	 */
	private TableStatisticsCheck(final Instant asOf) {
		this.asOf = asOf;
	}

	@Override
	public String getId() {
		return "C-META-01";
	}

	@Override
	public MetadataKind getArea() {
		return MetadataKind.TABLE_METADATA;
	}

	@Override
	public Set<String> getCodes() {
		// One check emits three codes, so findings name their code literally rather than using
		// getId().
		return Set.of("C-META-01", "C-META-02", "C-META-03");
	}

	@Override
	public boolean isApplicable(final Catalog catalog) {
		// Applicable only on an InterSystems catalog where the statistics table is not among the
		// reserved names.
		return catalog.isInterSystems()
				&& !catalog.getReservedNames().contains("%ExtentMgr.TableStatsInfo");
	}

	@Override
	public String getSkipReason(final Catalog catalog) {
		if (!catalog.isInterSystems()) {
			return "table statistics are read from InterSystems catalogs";
		}
		return "could not read %ExtentMgr.TableStatsInfo - the connected user needs read access to it";
	}

	@Override
	public List<IndexEntry> findings(final Catalog catalog) {
		final List<IndexEntry> entries = new ArrayList<>();

		for (final Table table : catalog.getTables()) {
			final TableStatistics statistics = table.getStatistics();
			// A table without statistics gets only C-META-01. The staleness and sample checks
			// below need a gathered date.
			if (!statistics.hasStatistics()) {
				entries.add(new IndexEntry(
						"C-META-01",
						Severity.ERROR,
						table.getSchema(),
						table.getName(),
						null,
						"No optimiser statistics have ever been gathered for this table",
						"Every plan touching this table is built against the compiled default of 100000 rows, "
								+ "whatever the table really holds. This is the state a migration leaves behind when "
								+ "it loads data with statistics left at their defaults.",
						"TUNE TABLE " + table.getQualifiedName() + " %RECOMPILE_CQ"));
				continue;
			}

			final Timestamp analyzedAt = statistics.getAnalyzedAt();
			// toDays truncates, so 90 days and 23 hours counts as 90 and is not stale.
			final long days = Duration.between(analyzedAt.toInstant(), asOf).toDays();
			final boolean stale = days > 90;
			// Clamped to 1 so that a table with zero rows cannot divide by zero.
			final long rows = Math.max(1, statistics.getRowCount());
			// Changed rows per row. Above 0.2 the statistics count as drifted, e.g. 30,000 over 100,000
			// rows gives 0.3, shown as "About 30%".
			final double turnover = statistics.getRowsChanged() / (double) rows;
			final boolean drifted = turnover > 0.2;
			if (stale || drifted) {
				// When both conditions apply, the age is reported and the drift figure is left
				// out.
				final String evidence = stale
						? "Gathered " + days + " days ago"
						: "About " + Math.round(turnover * 100) + "% of the rows changed since the statistics were gathered";
				entries.add(new IndexEntry(
						"C-META-02",
						Severity.WARNING,
						table.getSchema(),
						table.getName(),
						null,
						evidence + " (" + analyzedAt + ", " + statistics.getRowCount() + " rows)",
						"The optimiser is still planning against these numbers. A plan built when the table was "
								+ "small keeps its scan even after the table has grown - the statement did not change, "
								+ "the data did.",
						"TUNE TABLE " + table.getQualifiedName() + " %RECOMPILE_CQ"));
			}

			// Written with negations so that a NaN ratio also passes. Otherwise only ratios from 0
			// up to, but not including, 1 count as a sample.
			if (!(statistics.getSampleRatio() < 0) && !(statistics.getSampleRatio() >= 1.0)) {
				String outlierColumn = null;
				// Only the first outlier column in column order is reported.
				for (final Column column : table.getColumns().values()) {
					final FieldStats fieldStats = statistics.getColumnStatistics(column.getName());
					if (fieldStats != null && fieldStats.isOutlier()) {
						outlierColumn = column.getName();
						break;
					}
				}
				if (outlierColumn != null) {
					entries.add(new IndexEntry(
							"C-META-03",
							Severity.INFO,
							table.getSchema(),
							table.getName(),
							outlierColumn,
							"Statistics were gathered from a " + Math.round(statistics.getSampleRatio() * 100)
									+ "% sample and the table has outlier values (" + outlierColumn + ")",
							"Outlier distributions are the part of the statistics that a small sample estimates worst, "
									+ "and they are what the optimiser uses to decide between an index and a scan.",
							"TUNE TABLE " + table.getQualifiedName() + " %RECOMPILE_CQ"));
				}
			}
		}
		return entries;
	}
}
