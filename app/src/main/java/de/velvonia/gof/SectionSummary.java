package de.velvonia.gof;

/**
 * Counts and boundary keys of one data block, as found by
 * {@link BlockReader#summarize}.
 * @see GlobalEntry
 */
public final class SectionSummary {
	/**
	 * Returns the number of nodes.
	 * @return The key count
	 */
	public int getKeyCount() {
		return this.keyCount;
	}

	/**
	 * Returns the number of nodes with a value (end markers excluded).
	 * @return The value count
	 */
	public int getValueCount() {
		return this.valueCount;
	}

	/**
	 * Returns the first key, the block's separator.
	 * @return A copy of the first key
	 */
	public byte[] getAnchor() {
		return this.firstKey.clone();
	}

	/**
	 * Returns the last key.
	 * @return A copy of the last key
	 */
	public byte[] getLastKey() {
		return this.lastKey.clone();
	}

	/**
	 * Creates a summary.
	 * @param keyCount Number of nodes
	 * @param valueCount Number of nodes with a value
	 * @param firstKey First key
	 * @param lastKey Last key
	 */
	SectionSummary(int keyCount, int valueCount, byte[] firstKey, byte[] lastKey) {
		this.keyCount = keyCount;
		this.valueCount = valueCount;
		this.firstKey = firstKey;
		this.lastKey = lastKey;
	}

	/** Number of nodes. **/
	private final int keyCount;
	/** Number of nodes with a value. **/
	private final int valueCount;
	/** First key. **/
	private final byte[] firstKey;
	/** Last key. **/
	private final byte[] lastKey;
}
