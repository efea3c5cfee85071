/*
 * Immutable statement counts and total seconds for a batch, used to express one duration as a
 * share of that total.
 */
package de.velvonia.metaengine.schema2;

public final class TimingSummary {

    /**
     * Shared all-zero summary; its hasCountedTime is false, so fractionOf returns -1.
     */
    public static final TimingSummary EMPTY = new TimingSummary(0, 0, 0, 0);

    private final int statementCount, countedStatements, unitCount;
    private final double totalSeconds;

    public TimingSummary(int statementCount, int countedStatements, double totalSeconds, int unitCount) {
        this.statementCount = statementCount;
        this.countedStatements = countedStatements;
        this.totalSeconds = totalSeconds;
        this.unitCount = unitCount;
    }

    public int getUnitCount() { return unitCount; }

    /**
     * Requiring a positive total keeps fractionOf from dividing by zero.
     */
    public boolean hasCountedTime() { return countedStatements > 0 && totalSeconds > 0.0; }

    /** Share of the given duration relative to the total seconds, capped at 1; -1 when not applicable. */
    public double fractionOf(double seconds) {
        if (!hasCountedTime() || seconds < 0.0) {
            return -1.0;
        }
        // E.g. 3 s of a 12 s total gives 0.25, while 20 s is capped to 1.0.
        return Math.min(1.0, seconds / totalSeconds);
    }

    @Override
    public String toString() {
        return statementCount + " statements, " + countedStatements + " with counters, " + totalSeconds + " s total";
    }
}
