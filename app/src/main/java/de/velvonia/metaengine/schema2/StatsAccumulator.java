/*
 * Tallies statements into a TimingSummary; a statement with a negative counter is counted but adds
 * no time.
 */
package de.velvonia.metaengine.schema2;

final class StatsAccumulator {
	private int count, countedCount;
	private double totalSeconds;
	int unitCount;

	final void reset() {
		count = 0;
		countedCount = 0;
		totalSeconds = 0;
		unitCount = 0;
	}

	final void add(long counter, double weightSeconds) {
		count++;
		if (counter < 0) {
			return;
		}
		countedCount++;
		// Negative weights are clamped, so add(3, -1.5) counts the statement but adds 0 s.
		totalSeconds += Math.max(0, weightSeconds);
	}

	final TimingSummary toStats() {
		return new TimingSummary(count, countedCount, totalSeconds, unitCount);
	}

}
