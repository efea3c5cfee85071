package de.velvonia.gof;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LRU cache for decoded data blocks keyed by offset.
 * @see IndexReader
 * @see BlockEntry
 */
@SuppressWarnings("java:S110")
final class BlockCache extends LinkedHashMap<Long, List<BlockEntry>> {
	/**
	 * Creates a cache bound to its {@link IndexReader}.
	 * @param reader The reader with data block cache limit
	 * @param capacity Initial capacity of the LinkedHashMap
	 * @param loadFactor Load factor of the LinkedHashMap
	 * @param accessOrder {@code true} for LRU order
	 */
	BlockCache(IndexReader reader, int capacity, float loadFactor, boolean accessOrder) {
		// Access order makes get() move an entry to the end, so the eldest entry is the least
		// recently used one.
		super(BLOCK_CACHE_CAPACITY, BLOCK_CACHE_LOAD_FACTOR, true);
		this.reader = reader;
	}

	/**
	 * Evicts the eldest entry once the reader's cache limit is exceeded.
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<Long, List<BlockEntry>> eldest) {
		// Runs after each put. Dropping one eldest entry per put keeps the size at the reader's
		// limit.
		if (this.size() > this.reader.cacheLimit) {
			return true;
		}
		return false;
	}

	/** Serialization version UID. **/
	private static final long serialVersionUID = 1L;
	/** The reader that owns this cache. **/
	private IndexReader reader;
	/** Initial capacity of the LinkedHashMap. **/
	private static final int BLOCK_CACHE_CAPACITY = 64;
	/** Load factor of the LinkedHashMap. **/
	private static final float BLOCK_CACHE_LOAD_FACTOR = 0.75f;
}
