package de.velvonia.metaengine.schema2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result of a scan: the sorted findings, skipped checks and notes. The findings can be
 * selected per check group (area).
 */
public final class ScanResult
{
	private final Catalog snapshot;
	private final List<IndexEntry> findings;
	private final Map<String, String> skipReasons;
	private final List<String> notes;
	private final boolean cancelled;

	ScanResult(Catalog snapshot, List<IndexEntry> findings, Map<String, String> skipReasons, List<String> notes,
			boolean cancelled)
	{
		super();
		this.snapshot = snapshot;
		// Findings and skip reasons are read-only views of the given collections. Notes are
		// copied, and List.copyOf rejects null elements.
		this.findings = Collections.unmodifiableList(findings);
		this.skipReasons = Collections.unmodifiableMap(skipReasons);
		this.notes = List.copyOf(notes);
		this.cancelled = cancelled;
	}

	/** @return snapshot on which the scan was based */
	public final Catalog getSnapshot()
	{
		return snapshot;
	}

	/** @return sorted findings */
	public final List<IndexEntry> getFindings()
	{
		return findings;
	}

	/**
	 * Returns the findings produced by the checks of one check group (area).
	 * 
	 * @param area
	 *            check group
	 * @param scanner
	 *            delivers the checks and their codes
	 * @return list of the findings of that group
	 */
	public final List<IndexEntry> findingsFor(MetadataKind area, SchemaScanner scanner)
	{
		// Codes come from the given scanner, not from the scan. A code shared by checks of several
		// areas yields its findings in each area.
		List<IndexEntry> out = new ArrayList<>();
		Set<String> codes = new LinkedHashSet<>();
		for (ScanCheck c : scanner.getChecks())
		{
			if (c.getArea() == area)
			{
				codes.addAll(c.getCodes());
			}
		}
		// Output keeps the sorted order of the findings.
		for (IndexEntry e : this.findings)
		{
			if (codes.contains(e.getName()))
			{
				out.add(e);
			}
		}
		return out;
	}

	/** @return checks that were not performed, keyed by check with reason */
	public final Map<String, String> getSkipReasons()
	{
		return skipReasons;
	}

	/** @return notes collected by the checks */
	public final List<String> getNotes()
	{
		return notes;
	}

	/** @return whether the scan was cancelled */
	public final boolean isCancelled()
	{
		return cancelled;
	}
}
