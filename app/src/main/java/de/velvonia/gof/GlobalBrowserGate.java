package de.velvonia.gof;

import de.velvonia.mgr.querycloud.Edition;

/**
 * The licence gate for the offline <i>Global Browser</i> — opening {@code .gof} global exports.
 * Opening a {@code .gof} file requires at least a {@link Edition#NAMED_USER} licence.
 */
public final class GlobalBrowserGate {

	/** The minimum tier allowed to open a {@code .gof} file. */
	private static Edition minimumLevel = Edition.NAMED_USER;

	/**
	 * Whether the given licence tier may open a {@code .gof} file.
	 *
	 * @param tier the current licence tier; <jk>null</jk> is treated as {@link Edition#FREE FREE}
	 * @return <jk>true</jk> if the tier is at least the minimum
	 */
	public static boolean isAllowed(Edition tier) {
		if (tier == null) {
			tier = Edition.FREE;
		}
		// This depends on the declaration order of Edition; reordering its constants changes
		// which tiers pass.
		return tier.ordinal() >= minimumLevel.ordinal();
	}

	/**
	 * The user-facing explanation when the current tier is not allowed — or <jk>null</jk> when the tier
	 * is allowed.
	 *
	 * @param tier the current licence tier; <jk>null</jk> is treated as {@code FREE}
	 * @return the restriction message, or <jk>null</jk> if allowed
	 */
	public static String getRestrictionMessage(Edition tier) {
		if (isAllowed(tier)) {
			return null;
		}
		// The text is the same for every rejected tier.
		return GlobalBrowserGate.getMessage();
	}

	/** The user-facing explanation (independent of a tier). */
	public static String getMessage() {
		return "Opening .gof global exports (the offline Global Browser) is not part of the Free Edition. "
				+ "It needs a Named User or Enterprise licence.";
	}
}
