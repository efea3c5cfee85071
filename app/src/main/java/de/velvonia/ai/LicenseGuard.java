package de.velvonia.ai;

import de.velvonia.mgr.querycloud.Edition;

import java.util.function.Supplier;

/**
 * Single gate for the AI assistant licensing policy.
 *
 * <p>AI is locked only in the {@link Edition#FREE} tier. A {@code null} {@link Supplier} is treated
 * as {@link Edition#FREE} (fail-closed), so a missing tier never unlocks the feature.</p>
 */
public final class LicenseGuard {

	/**
	 * Throws {@link AiLicenseException} if the AI assistant is not licensed for the current tier.
	 *
	 * @param licenceTierSupplier The current licence tier supplier. May be {@code null}, which is
	 *        treated as {@link Edition#FREE} (fail-closed).
	 */
	public static void requireLicense(Supplier<Edition> licenceTierSupplier) throws AiLicenseException {
		// A null supplier counts as FREE. A supplier that returns null is mapped to FREE in
		// isLicensed.
		final Edition tier = licenceTierSupplier == null ? Edition.FREE : licenceTierSupplier.get();
		if (!isLicensed(tier)) {
			throw new AiLicenseException("The AI Assistant is not available in the free FREE EDITION of "
					+ "ACME DB. Text-to-SQL, statement explanations and execution plan "
					+ "explanations require a Named User or Enterprise license. Please contact "
					+ "support@acme.example to upgrade.");
		}
	}

	/** @return {@code true} if the given tier unlocks the AI assistant (everything but free). */
	public static boolean isLicensed(Edition tier) {
		final Edition effective = tier == null ? Edition.FREE : tier;
		// Every tier other than FREE unlocks the assistant, so any tier added later is licensed
		// unless it is excluded here.
		return effective != Edition.FREE;
	}
}
