/*
 * Holds the highest number of distinct database sources a query may combine, checks whether a
 * count fits and phrases the limit for the user. unlimited() and none() return shared instances,
 * while of() creates a new one each time, so compare limits with equals, which looks only at the
 * stored maximum.
 */
package de.velvonia.mgr.querycloud;

/**
 * The limit on how many distinct database sources a query may combine. A
 * negative limit means unlimited, zero means none.
 */
public final class SourceLimit {
    private static final SourceLimit UNLIMITED = new SourceLimit(-1);
    private static final SourceLimit NONE = new SourceLimit(0);

    private final int maxSources;

    private SourceLimit(final int maxSources) {
        this.maxSources = maxSources;
    }

    public static SourceLimit unlimited() {
        return UNLIMITED;
    }

    public static SourceLimit none() {
        return NONE;
    }

    /**
     * Any negative max acts as unlimited and 0 as none, but of(-7) does not equal unlimited()
     * because equals compares the raw values.
     */
    public static SourceLimit of(final int max) {
        return new SourceLimit(max);
    }

    private boolean isUnlimited() {
        return this.maxSources < 0;
    }

    public final boolean isNone() {
        return this.maxSources == 0;
    }

    /**
     * None rejects every count, even 0. A bounded limit accepts 0 up to its maximum: with of(3),
     * counts 0 to 3 pass and 4 or -1 fail. An unlimited limit accepts any count, negatives
     * included.
     */
    public final boolean allows(final int sourceCount) {
        if (this.isNone()) {
            return false;
        }
        if (this.isUnlimited()) {
            return true;
        }
        return sourceCount >= 0 && sourceCount <= this.maxSources;
    }

    public final String describe() {
        if (this.isUnlimited()) {
            return "an unlimited number of database sources";
        }
        if (this.isNone()) {
            return "no database sources";
        }
        // Only a maximum of exactly 1 takes the singular: of(1) gives "at most 1 database source",
        // of(2) gives "at most 2 database sources".
        return "at most " + this.maxSources + (this.maxSources == 1 ? " database source" : " database sources");
    }

    /**
     * {@code "unlimited"} for an unlimited limit, otherwise the number of
     * sources.
     */
    @Override
    public final String toString() {
        return this.isUnlimited() ? "unlimited" : String.valueOf(this.maxSources);
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof SourceLimit other && other.maxSources == this.maxSources;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.maxSources);
    }
}
