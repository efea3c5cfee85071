package de.velvonia.mgr.iris;

/**
 * Counters of the parallel query worker processes ($system.Context.WorkMgr()); the disk time is {@code null} when
 * the instance does not measure it.
 */
record WorkerCounters(long globalReferences, long commandsExecuted, Long diskReadMilliseconds) {

	static final WorkerCounters ZERO = new WorkerCounters(0L, 0L, null);
}
