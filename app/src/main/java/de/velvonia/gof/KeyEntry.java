package de.velvonia.gof;

/**
 * An F2 record of a global: the key of a long-string pair and where its
 * value lies in the file.
 * @see GlobalEntry
 */
public final class KeyEntry {
	/**
	 * Returns the full key.
	 * @return A copy of the key
	 */
	public byte[] getKey() {
		return this.key.clone();
	}

	/**
	 * Returns the offset of the long-string data record.
	 * @return The offset in file
	 */
	public long getOffset() {
		return this.recordOffset;
	}

	/**
	 * Returns the offset of the value.
	 * @return The offset in file
	 */
	public long getValueOffset() {
		return this.valueOffset;
	}

	/**
	 * Returns the value length in bytes (see
	 * {@link LongStringRecord#getValueEnd()}).
	 * @return The length
	 */
	public long getValueEnd() {
		return this.valueEnd;
	}

	/**
	 * Creates an F2 record.
	 * @param key The full key
	 * @param recordOffset Offset of the long-string data record
	 * @param valueOffset Offset of the value
	 * @param valueEnd Length of the value
	 */
	KeyEntry(byte[] key, long recordOffset, long valueOffset, long valueEnd) {
		this.key = key;
		this.recordOffset = recordOffset;
		this.valueOffset = valueOffset;
		this.valueEnd = valueEnd;
	}

	/** Full key. **/
	private final byte[] key;
	/** Offset of the data record. **/
	private final long recordOffset;
	/** Offset of the value. **/
	private final long valueOffset;
	/** Length of the value. **/
	private final long valueEnd;
}
