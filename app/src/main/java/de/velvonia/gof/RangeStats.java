package de.velvonia.gof;

/**
 * Statistics of a subtree, from {@link IndexReader#rangeStats}.
 */
public final class RangeStats {
	/**
	 * Returns the number of keys, F2 records included.
	 * @return The key count
	 */
	public long getKeyCount() {
		return this.keys;
	}

	/**
	 * Returns the number of values, F2 records included.
	 * @return The value count
	 */
	public long getValueCount() {
		return this.values;
	}

	/**
	 * Returns the number of F2 (long-string) records.
	 * @return The F2 key count
	 */
	public long getF2KeyCount() {
		return this.f2Keys;
	}

	/**
	 * Returns the bytes: node sizes plus key and value length of each F2
	 * record.
	 * @return The byte count
	 */
	public long getByteCount() {
		return this.bytes;
	}

	/**
	 * Creates statistics.
	 * @param keys Number of keys
	 * @param values Number of values
	 * @param f2Keys Number of F2 records
	 * @param bytes Number of bytes
	 */
	RangeStats(long keys, long values, long f2Keys, long bytes) {
		this.keys = keys;
		this.values = values;
		this.f2Keys = f2Keys;
		this.bytes = bytes;
	}

	/** Number of keys. **/
	private final long keys;
	/** Number of values. **/
	private final long values;
	/** Number of F2 records. **/
	private final long f2Keys;
	/** Number of bytes. **/
	private final long bytes;
}
