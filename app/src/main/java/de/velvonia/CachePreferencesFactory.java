/*
 * Hands out one lazily created CachePreferences root, which serves as both the user root and the
 * system root.
 */
package de.velvonia;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public final class CachePreferencesFactory implements PreferencesFactory {

	private CachePreferences cr;

	public CachePreferencesFactory() {
		super();
	}

	@Override
	public final Preferences systemRoot() {
		return userRoot();
	}

	@Override
	public final synchronized Preferences userRoot() {
		// The method is synchronized, so concurrent first calls create only one root.
		if (cr == null) {
			cr = new CachePreferences(null, "");
		}
		return cr;
	}

}
