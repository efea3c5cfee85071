package de.velvonia.metaengine.rules;

import de.velvonia.metaengine.schema2.Catalog;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.MetadataKind;
import de.velvonia.metaengine.schema2.ProfileLevel;
import de.velvonia.metaengine.schema2.ScanCheck;
import de.velvonia.metaengine.schema2.Severity;
import de.velvonia.metaengine.schema2.StatementPlan;
import de.velvonia.metaengine.schema2.Table;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Determines cached statements with a highly variable runtime across executions.
 *
 * <p>The check flags <em>that</em> a runtime varies strongly; it only points at the
 * statement and does not diagnose the cause.</p>
 */
public final class StatementVarianceCheck implements ScanCheck {

	/**
	 * Minimum number of recorded executions.
	 */
	private static final long MIN_SAMPLES = 30;

	/**
	 * Coefficient of variation from which a statement is reported: the standard deviation
	 * reaches at least the average runtime.
	 */
	private static final double CV_THRESHOLD = 1.0;

	@Override
	public String getId() {
		return "C-WRK-08";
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
		// Needs an InterSystems catalog with cached plans and at least one executed statement.
		return catalog.isInterSystems()
				&& !catalog.getPlans().isEmpty()
				&& RuleSupport.hasExecutedStatements(catalog);
	}

	@Override
	public String getSkipReason(final Catalog catalog) {
		return RuleSupport.statementCounterUnavailable(catalog);
	}

	@Override
	public List<IndexEntry> findings(final Catalog catalog) {
		final List<IndexEntry> entries = new ArrayList<>();
		for (final Table table : catalog.getTables()) {
			if (table.isView()) {
				continue;
			}
			final Table testTable = table;
			for (final StatementPlan plan : RuleSupport.statementsForTable(catalog,
					testTable.getSchema(), testTable.getName())) {
				if (plan.isTruncated()) {
					continue;
				}
				final StatementPlan testPlan = plan;
				// Only estimated, untruncated plans with at least 30 executions qualify. The ratio
				// is standard deviation over average, e.g. 0.6 s / 0.5 s = 1.2, which is reported.
				if (testPlan.isEstimated()
						&& testPlan.getStatCount() >= MIN_SAMPLES
						&& (testPlan.getTimeStdDev() / testPlan.getAverageTime()) >= CV_THRESHOLD) {
					// Both values are formatted with %f, so the division is floating point. A zero
					// average gives Infinity and is reported. If the deviation is also zero, the
					// result is NaN and fails the comparison.
					final double cv = testPlan.getTimeStdDev() / testPlan.getAverageTime();
					entries.add(new IndexEntry(
							getId(),
							Severity.INFO,
							testTable.getSchema(),
							testTable.getName(),
							null,
							"A cached statement's runtime varies strongly across executions",
							"Executed " + testPlan.getStatCount() + " times with an average of "
									+ String.format(Locale.ROOT, "%.4f", testPlan.getAverageTime())
									+ " s and a standard deviation of "
									+ String.format(Locale.ROOT, "%.4f", testPlan.getTimeStdDev())
									+ " s (coefficient of variation " + String.format(Locale.ROOT, "%.1f", cv)
									+ "). Typical causes are parameter sensitivity or a plan built for a different "
									+ "value range - this finding only points at the statement, it does not diagnose "
									+ "which one.\n  " + RuleSupport.snippet(testPlan.getPlan()),
							null));
				}
			}
		}
		return entries;
	}
}
