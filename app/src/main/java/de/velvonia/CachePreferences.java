package de.velvonia;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;

/**
 * Preferences node held in memory only. Nothing is written to or read from a backing store.
 */
final class CachePreferences extends AbstractPreferences {

	private final Map<String, String> values = new HashMap<>();

	CachePreferences(AbstractPreferences parent, String name) {
		super(parent, name);
	}

	@Override
	protected final void putSpi(String key, String value) {
		values.put(key, value);
	}

	@Override
	protected final String getSpi(String key) {
		return values.get(key);
	}

	@Override
	protected final void removeSpi(String key) {
		values.remove(key);
	}

	@Override
	protected final void removeNodeSpi() {
		values.clear();
	}

	@Override
	protected final String[] keysSpi() {
		return values.keySet().toArray(new String[0]);
	}

	@Override
	protected final String[] childrenNamesSpi() {
		// Children live only in the cache of AbstractPreferences, which adds their names itself.
		return new String[0];
	}

	@Override
	protected final AbstractPreferences childSpi(String name) {
		return new CachePreferences(this, name);
	}

	@Override
	protected final void syncSpi() {
		// nothing to sync, the values live only in memory
	}

	@Override
	protected final void flushSpi() {
		// nothing to flush, the values live only in memory
	}

}
