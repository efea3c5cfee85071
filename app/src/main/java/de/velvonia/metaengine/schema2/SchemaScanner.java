package de.velvonia.metaengine.schema2;

import de.velvonia.log.Log;
import de.velvonia.metaengine.rules.BitmapCandidateCheck;
import de.velvonia.metaengine.rules.FunctionWrappedPredicateRule;
import de.velvonia.metaengine.rules.UnusedIndexRule;
import de.velvonia.metaengine.rules.ViewColumnTypeRule;
import de.velvonia.metaengine.rules.WideIndexRule;
import de.velvonia.metaengine.rules.WorkloadIndexCheck2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BooleanSupplier;

/**
 * Runs the schema checks on a catalog snapshot and collects their findings.
 */
public final class SchemaScanner
{
	private static final Log LOG = Log.get(SchemaScanner.class);

	private final List<ScanCheck> checks;

	private SchemaScanner(List<ScanCheck> checks)
	{
		super();
		// Immutable copy, so getChecks cannot be used to change the checks.
		this.checks = List.copyOf(checks);
	}

	/**
	 * Scanner with all checks of the schema scan.
	 * 
	 * @return scanner
	 */
	public static SchemaScanner defaultScanner()
	{
		// List order is the run order within each pass and the progress order. The result order
		// comes from the final sort.
		List<ScanCheck> c = new ArrayList<>();

		c.add(new de.velvonia.metaengine.rules.TableStatisticsCheck());
		c.add(new de.velvonia.metaengine.rules.AutoStatsCheck());
		c.add(new de.velvonia.metaengine.rules.GlobalSizeCheck());
		c.add(new de.velvonia.metaengine.rules.IndexMapSizeCheck());
		c.add(new de.velvonia.metaengine.rules.BitmapBlockCheck());
		c.add(new de.velvonia.metaengine.rules.ForeignKeyIndexCheck2());
		c.add(new de.velvonia.metaengine.rules.ForeignKeyTypeCheck());
		c.add(new de.velvonia.metaengine.rules.CompositeKeyNullCheck());
		c.add(new de.velvonia.metaengine.rules.ForeignKeyIndexCheck());
		c.add(new de.velvonia.metaengine.rules.RedundantIndexCheck());
		c.add(new de.velvonia.metaengine.rules.OverlappingIndexCheck());
		c.add(new de.velvonia.metaengine.rules.MissingKeyCheck());
		c.add(new WideIndexRule());
		c.add(new de.velvonia.metaengine.rules.IndexTypeCheck());
		c.add(new de.velvonia.metaengine.rules.LowCardinalityIndexCheck());
		c.add(new de.velvonia.metaengine.rules.MissingExtentCheck());
		c.add(new de.velvonia.metaengine.rules.BitmapRowIdCheck());
		c.add(new de.velvonia.metaengine.rules.UnselectableIndexCheck());
		c.add(new de.velvonia.metaengine.rules.BitsliceIndexCheck());
		c.add(new de.velvonia.metaengine.rules.ColumnarCandidateCheck());
		c.add(new de.velvonia.metaengine.rules.ColumnarUnsupportedTypeCheck());
		c.add(new de.velvonia.metaengine.rules.CollationMismatchCheck());
		c.add(new ViewColumnTypeRule());
		c.add(new de.velvonia.metaengine.rules.FullTableScanCheck());
		c.add(new UnusedIndexRule());
		c.add(new de.velvonia.metaengine.rules.FrozenPlanCheck());
		c.add(new WorkloadIndexCheck2());
		c.add(new FunctionWrappedPredicateRule());
		c.add(new de.velvonia.metaengine.rules.WorkloadIndexCheck());
		c.add(new de.velvonia.metaengine.rules.TempStructureSpillCheck());
		c.add(new de.velvonia.metaengine.rules.StatementVarianceCheck());
		c.add(new BitmapCandidateCheck());
		c.add(new de.velvonia.metaengine.rules.BitmapFitCheck());
		c.add(new de.velvonia.metaengine.rules.ValueSkewSampleCheck());
		c.add(new de.velvonia.metaengine.rules.NdvSampleCheck());
		c.add(new de.velvonia.metaengine.rules.HighCardinalitySampleCheck());
		c.add(new de.velvonia.metaengine.rules.ClusteringCheck());
		c.add(new de.velvonia.metaengine.rules.SubscriptBudgetCheck());
		c.add(new de.velvonia.metaengine.rules.NullShareSamplingCheck());
		c.add(new de.velvonia.metaengine.rules.OrphanReferenceCheck());

		return new SchemaScanner(c);
	}

	/** @return the configured checks in their order */
	public final List<ScanCheck> getChecks()
	{
		return checks;
	}

	/**
	 * Runs all applicable checks onto the snapshot and collects the findings. Reports the
	 * per-check progress via the listener.
	 * 
	 * @param snapshot
	 *            metadata snapshot
	 * @param cancelled
	 *            cancel test that is queried between the checks
	 * @param progress
	 *            reporting target, {@code null} is interpreted as {@code NONE}
	 * @param reporter
	 *            not passed on to the probe phase
	 * @return result with findings, skipped checks, notes and the cancel indicator
	 */
	public final ScanResult scan(Catalog snapshot, BooleanSupplier cancelled, ProgressListener progress,
			de.velvonia.metaengine.probe.ProbeReporter reporter)
	{
		ProgressListener prog = progress == null ? ProgressListener.NONE : progress;
		List<IndexEntry> findings = new ArrayList<>();
		Map<String, String> skipped = new LinkedHashMap<>();
		ArrayList<String> notes = new ArrayList<>();

		// two passes: the checks within the workload level first, the rest after the probe phase
		List<ScanCheck> first = new ArrayList<>();
		// The split keeps the relative order of the checks in both passes.
		List<ScanCheck> second = new ArrayList<>();
		for (ScanCheck c : this.checks)
		{
			(ProfileLevel.T1_WORKLOAD.includes(c.getLevel()) ? first : second).add(c);
		}

		// The progress total covers both passes; the second pass continues from first.size().
		prog.update(ScanPhase.CHECKS, 0, this.checks.size());
		boolean cancel = runChecks(first, snapshot, cancelled, prog, findings, skipped, notes, 0);
		// a cancelled first pass skips the probe phase and the second pass
		Catalog effective = snapshot;
		// On cancel, every second-pass check is recorded as skipped with the same reason.
		if (cancel)
		{
			for (ScanCheck c : second)
			{
				skipped.put(c.getId(),
						"scan was stopped before the data probes ran");
			}
		}
		else
		{
			effective = runProbes(snapshot, second, null, cancelled, prog, skipped);
			// The offset continues the numbering, so progress runs from 0 to the total of all
			// checks.
			cancel = runChecks(second, effective, cancelled, prog, findings, skipped, notes, first.size());
		}
		// Sorting once over both passes; List.sort is stable, so ties keep the run order.
		findings.sort(IndexEntry.ORDER);

		LOG.info("Schema scan of namespace {} with profile {} produced {} findings over {} tables"
				+ " ({} checks skipped{})",
				snapshot.getName(), snapshot.getEstimator(), findings.size(), snapshot.getTables().size(), skipped.size(),
				cancel ? ", cancelled" : "");
		return new ScanResult(effective, findings, skipped, notes, cancel);
	}

	/**
	 * Plans the data probes for the given checks and records the declined probes as skip
	 * reasons. Without a reporter or without sampling in the profile the snapshot is returned
	 * unchanged.
	 * 
	 * @param snapshot
	 *            metadata snapshot
	 * @param checks
	 *            the checks of the second pass
	 * @param reporter
	 *            probe reporter, may be {@code null}
	 * @param cancel
	 *            cancel check
	 * @param progress
	 *            progress target
	 * @param skipReasons
	 *            check-to-reason map, extended with the declined probes
	 * @return the snapshot
	 */
	private static Catalog runProbes(Catalog snapshot, List<ScanCheck> checks,
			de.velvonia.metaengine.probe.ProbeReporter reporter, BooleanSupplier cancel,
			ProgressListener progress, Map<String, String> skipReasons)
	{
		// A profile without sampling needs no plan at all.
		if (reporter == null || !snapshot.getEstimator().needsSampling())
		{
			return snapshot;
		}
		de.velvonia.metaengine.probe.ProbePlan plan = de.velvonia.metaengine.probe.ProbePlanner
				.plan(snapshot, checks);
		// Declined probes are recorded even when the plan has nothing to run.
		copyProbeNotes(plan, skipReasons);
		if (plan.hasNoProbes())
		{
			return snapshot;
		}
		progress.update(ScanPhase.SAMPLE, 0, plan.probeCount());
		LOG.info("Probe plan: {}", plan.describe());
		de.velvonia.metaengine.probe.ProbeBudget.create(snapshot.getEstimator(), plan);
		reporter.report();
		progress.update(ScanPhase.SAMPLE, plan.probeCount(), plan.probeCount());
		// not reached from scan(), which passes no reporter
		throw null;
	}

	/**
	 * Copies the reasons for the declined probes of the plan into the skip reasons, prefixed
	 * with "probe".
	 */
	private static void copyProbeNotes(de.velvonia.metaengine.probe.ProbePlan plan,
			Map<String, String> skipReasons)
	{
		for (Entry<String, String> d : plan.getDeclined().entrySet())
		{
			// The "probe " prefix keeps probe entries apart from check ids in the same map.
			skipReasons.put("probe " + d.getKey(), d.getValue());
		}
	}

	/**
	 * Runs a group of checks with progress; checks outside the profile's level or area and
	 * checks not applicable to the snapshot are recorded as skipped.
	 *
	 * @param checks
	 *            checks of this run
	 * @param snapshot
	 *            metadata snapshot
	 * @param cancelled
	 *            cancel test that is queried between the checks
	 * @param prog
	 *            reporting target
	 * @param findings
	 *            accumulation of the findings over both runs
	 * @param skipped
	 *            accumulation of the skipped checks
	 * @param notes
	 *            accumulation of the check notes
	 * @param offset
	 *            checks of the previous runs, for the continuous progress
	 * @return {@code true} when the scan was cancelled
	 */
	private boolean runChecks(List<ScanCheck> checks, Catalog snapshot, BooleanSupplier cancelled,
			ProgressListener prog, List<IndexEntry> findings, Map<String, String> skipped, List<String> notes, int offset)
	{
		ScanProfile estimator = snapshot.getEstimator();
		int i = offset;
		for (ScanCheck c : checks)
		{
			// Cancellation is checked only between checks; a running check finishes. Returning
			// early leaves progress at the last check reached.
			if (cancelled.getAsBoolean())
			{
				return true; // return partial findings
			}
			// Counted before the skip tests, so skipped checks also advance progress.
			i++;
			// Tests run in order: level, area, applicability. Only the first failing reason is
			// recorded.
			if (!estimator.allowsLevel(c.getLevel()))
			{
				skipped.put(c.getId(),
						"profile \"" + estimator.getName() + "\" does not include "
								+ c.getLevel().getLabel() + " checks");
				prog.update(ScanPhase.CHECKS, i, this.checks.size());
				continue;
			}
			if (!estimator.allowsArea(c.getArea()))
			{
				skipped.put(c.getId(),
						"check group " + c.getArea() + " is switched off in profile \""
								+ estimator.getName() + "\"");
				prog.update(ScanPhase.CHECKS, i, this.checks.size());
				continue;
			}
			if (!c.isApplicable(snapshot))
			{
				skipped.put(c.getId(), c.getSkipReason(snapshot));
				prog.update(ScanPhase.CHECKS, i, this.checks.size());
				continue;
			}
			try
			{
				for (IndexEntry f : c.findings(snapshot))
				{
					IndexEntry scoped = f.withScope(c.getLevel());
					// with counted timing, score the finding from the policy of its table
					TimingSummary options;
					// The score changes only with counted timing and a finding tied to a known
					// table whose policy is enabled; otherwise the finding keeps its score.
					if ((options = snapshot.getOptions()).hasCountedTime() && null != scoped.getTable())
					{
						Table table = snapshot.findTable(scoped.getSchema(), scoped.getTable());
						if (null == table || !table.getPolicy().hasCountedCalls())
						{
							findings.add(scoped);
							continue;
						}
						scoped = scoped.withScore(options.fractionOf(table.getPolicy().getTotalSeconds()));
					}
					findings.add(scoped);
				}
				for (String n : c.getNotes(snapshot))
				{
					// Null and blank notes are dropped; ScanResult would reject null notes.
					if (n != null && !n.isBlank())
					{
						notes.add(n);
					}
				}
			}
			catch (RuntimeException e)
			{
				// Findings added before the failure stay in the result beside the skip reason.
				// Errors other than RuntimeException abort the scan.
				LOG.error("Schema check {} failed on namespace {}", c.getId(), snapshot.getName(), e);
				skipped.put(c.getId(), "check failed: " + e);
			}
			prog.update(ScanPhase.CHECKS, i, this.checks.size());
		}
		return false;
	}
}
