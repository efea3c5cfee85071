package de.velvonia.metaengine.schema2;

import de.velvonia.mgr.querycloud.Edition;

/**
 * Licence restrictions on the SQL scanner.
 *
 *   - the whole scanner needs at least the scanner edition;
 *   - scan profiles that sample data need at least the sampling edition;
 *   - a missing edition counts as the Free Edition.
 */
public final class LicenseGate {

    /**
     * atLeast compares Edition ordinals, so both minimums depend on the declaration order of
     * Edition.
     */
    private static Edition scannerMinEdition = Edition.NAMED_USER;
    private static Edition samplingMinEdition = Edition.NAMED_USER;

    /**
     * Null if the profile may be used on this edition, otherwise an explanatory
     * message.
     */
    public static String licenseProblem(Edition edition, ScanProfile profile) {
        edition = edition == null ? Edition.FREE : edition;
        // The scanner check runs first, so an edition below it gets the general message even for a
        // sampling profile. A null profile skips the sampling check.
        if (!atLeast(edition, scannerMinEdition)) {
            return freeEditionMessage();
        }
        if (profile != null
                && profile.needsSampling()
                && !atLeast(edition, samplingMinEdition)) {
            return "Scan profiles that sample table data need an Enterprise licence. "
                    + "Use the Quick or Standard profile, which read server catalogues only.";
        }
        return null;
    }

    public static boolean allowsScanner(Edition edition) {
        // This uses the same null-to-FREE rule as licenseProblem.
        return atLeast(edition == null ? Edition.FREE : edition, scannerMinEdition);
    }

    /** Message for an edition that does not include the scanner. */
    public static String freeEditionMessage() {
        return "The SQL Scanner is not part of the Free Edition. "
                + "It needs a Named User or Enterprise licence.";
    }

    /** Ranking by {@link Edition#ordinal()}. */
    private static boolean atLeast(Edition actual, Edition required) {
        return actual.ordinal() >= required.ordinal();
    }
}
