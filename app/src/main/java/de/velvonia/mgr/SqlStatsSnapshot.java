package de.velvonia.mgr;

/**
 * Zaehlerstand eines Serverprozesses fuer eine SQL-Ausfuehrung; {@code diskReadMillis} ist {@code null}, wenn der
 * Server ihn nicht liefert.
 */
public record SqlStatsSnapshot(long globalReferences, long commandsExecuted, long globalDiskReads, Long diskReadMillis) {

	/** Rechnet die Zaehler der parallelen Worker hinzu. */
	public SqlStatsSnapshot withWorkers(long addGlobalReferences, long addCommands) {
		return new SqlStatsSnapshot(globalReferences + addGlobalReferences, commandsExecuted + addCommands, globalDiskReads,
				diskReadMillis);
	}

	public SqlStatsSnapshot withDiskReadMillis(Long millis) {
		return new SqlStatsSnapshot(globalReferences, commandsExecuted, globalDiskReads, millis);
	}
}
