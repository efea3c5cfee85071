/*
 * Examines every non-view table whose statistics report at least MIN_ROWS rows, and picks out the
 * executed statements for that table whose plan reports isApproximate and has a positive execution
 * count. Those plans are sorted by total server time, their executions and seconds are summed, and
 * the share of the namespace's counted time is added when the catalog's TimingSummary has it. Each
 * table with such plans yields one WARNING entry that quotes up to three plan snippets.
 * Applicability and the skip reason are delegated to RuleSupport.
 */
package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.StatementPlan;
import de.velvonia.metaengine.schema2.TimingSummary;
import de.velvonia.metaengine.schema2.Table;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Determines cached statements that had to build a temporary structure over a large
 * table at runtime instead of walking an index that already provides the order.
 *
 * <p>The affected plans are listed by their server time, largest first; the three
 * heaviest are quoted in the finding.</p>
 */
public final class TempStructureSpillCheck implements ScanCheck {

	/** Minimum row count of a table to be examined. */
	private static final long MIN_ROWS = 100_000;

	@Override
	public String getId() {
		return "C-WRK-07";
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
		return RuleSupport.hasStatementWeights(catalog);
	}

	@Override
	public String getSkipReason(final Catalog catalog) {
		return RuleSupport.statementWeightsMessage(catalog);
	}

	@Override
	public List<IndexEntry> findings(final Catalog catalog) {
		final List<IndexEntry> entries = new ArrayList<>();
		// The timing summary is fetched once and shared by every table in the loop.
		final TimingSummary timings = catalog.getOptions();
		for (final Table table : catalog.getTables()) {
			// The threshold is inclusive: a table with exactly 100,000 rows is examined, one with
			// 99,999 is skipped.
			if (table.isView() || table.getStatistics().getRowCount() < MIN_ROWS) {
				continue;
			}
			final Table testTable = table;
			final List<StatementPlan> spilling = new ArrayList<>();
			for (final StatementPlan plan : RuleSupport.executedStatementsForTable(catalog,
					testTable.getSchema(), testTable.getName())) {
				// Plans with no recorded executions are left out even when isApproximate holds, so
				// they never add to the sums below.
				if (plan.getStatCount() > 0 && plan.isApproximate()) {
					spilling.add(plan);
				}
			}
			if (spilling.isEmpty()) {
				continue;
			}
			// Comparing right to left sorts in descending order, so index 0 is the heaviest plan;
			// this sort has to run before the snippet loop, which quotes the first entries.
			spilling.sort((left, right) -> Double.compare(right.getTotalTime(), left.getTotalTime()));

			long executions = 0;
			double totalSeconds = 0;
			for (final StatementPlan plan : spilling) {
				executions += plan.getStatCount();
				totalSeconds += plan.getTotalTime();
			}
			// -1 marks the share as unknown, and the check at 633 then omits the clause; a
			// fraction of 0.125 prints as "12.5 % of all measured statement time".
			final double fraction = timings.hasCountedTime() ? timings.fractionOf(totalSeconds) : -1;

			final StringBuilder description = new StringBuilder();
			// One plan reads "1 cached plan builds", and two or more read "2 cached plans build".
			description.append(spilling.size()).append(spilling.size() == 1 ? " cached plan builds"
					: " cached plans build")
					.append(" a temporary structure over this table (")
					.append(testTable.getStatistics().getRowCount()).append(" rows). ")
					.append("Measured: ").append(executions).append(" executions, ")
					.append(String.format(Locale.ROOT, "%.1f", totalSeconds)).append(" s of server time");
			if (fraction >= 0) {
				description.append(String.format(Locale.ROOT, " (%.1f %% of all measured statement "
						+ "time in this namespace)", fraction * 100));
			}
			description.append(". A stored plan names the temporary structure directly - typical "
					+ "causes are ORDER BY/GROUP BY/DISTINCT without a supporting index, or a JOIN "
					+ "that has to materialise one side.");
			// The i < 3 bound caps the quoted snippets; with only two matching plans, both are
			// quoted.
			for (int i = 0; i < spilling.size() && i < 3; i++) {
				description.append("\n  ").append(RuleSupport.snippet(spilling.get(i).getPlan()));
			}

			entries.add(new IndexEntry(
					getId(),
					Severity.WARNING,
					testTable.getSchema(),
					testTable.getName(),
					null,
					"Cached plans spill to a temporary structure over " + testTable.getStatistics().getRowCount()
							+ " rows instead of using an index for the ordering",
					description.toString(),
					null));
		}
		return entries;
	}
}
