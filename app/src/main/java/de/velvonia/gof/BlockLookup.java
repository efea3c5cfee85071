package de.velvonia.gof;

/**
 * A key found by {@link IndexReader} in a data block or among the F2
 * records. A block hit holds its value; an F2 hit holds the value offset
 * and length instead.
 */
final class BlockLookup {
	/**
	 * Creates a hit.
	 * @param key The full key
	 * @param offset File offset of the key
	 * @param value The block value or null
	 * @param valueOffset File offset of the value or -1
	 * @param valueEnd Length of an F2 value, or -1 for a block hit
	 */
	BlockLookup(byte[] key, long offset, ValueInfo value, long valueOffset, long valueEnd) {
		this.key = key;
		this.offset = offset;
		this.value = value;
		this.valueOffset = valueOffset;
		this.valueEnd = valueEnd;
	}

	/** Full key. **/
	final byte[] key;
	/** File offset of the key. **/
	final long offset;
	/** Block value or null. **/
	final ValueInfo value;
	/** File offset of the value or -1. **/
	final long valueOffset;
	/** Length of an F2 value or -1. **/
	final long valueEnd;
}
