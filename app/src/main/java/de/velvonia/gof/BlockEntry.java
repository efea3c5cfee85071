package de.velvonia.gof;

/**
 * A node of a data block: its file offset, packed length bits and key parts.
 * @see IndexReader
 */
public final class BlockEntry {
	/**
	 * Returns the offset of the node in the file.
	 * @return The offset of the node
	 */
	public long getOffset() {
		return this.offset;
	}

	/**
	 * Returns the length bits rounded down to a multiple of 4.
	 * @return Size of the node in bytes
	 */
	public int getNodeSize() {
		// Clears the low two bits. For example, length bits 0x107 (263) give 0x104 (260).
		return this.getLengthBits() & ~0x03;
	}

	/**
	 * Returns true for an overflow-node.
	 * @return True for an overflow-node
	 */
	public boolean isOverflow() {
		return this.overflow;
	}

	/**
	 * Returns the absolute offset of the value.
	 * @return The value offset
	 */
	public long getValueOffset() {
		// The value follows 4 fixed bytes, the key suffix and the filler. For example,
		// offset 100, key suffix 6 and filler 3 give 113.
		return this.offset + 4 + this.keySuffixLength + this.filler.length;
	}

	/**
	 * Returns a copy of the value.
	 * @return The value bytes
	 */
	public byte[] getValue() {
		// Callers get a copy and cannot change the stored value.
		return this.value.clone();
	}

	/**
	 * Returns a copy of the effective key of the node.
	 * @return A copy of the key
	 */
	public byte[] getKey() {
		return this.key.clone();
	}

	/**
	 * Creates a node.
	 * @param offset Offset of the node in the file
	 * @param firstWord The first header word: length bits and low shared-length bits
	 * @param secondWord The second header word: high shared-length bits, key suffix length and flag
	 * @param sharedLength Length of the prefix shared with the previous key
	 * @param keySuffixLength Length of the key suffix
	 * @param overflow True for overflow-node
	 * @param keySuffix The key suffix
	 * @param filler The filler bytes
	 * @param value The value bytes
	 * @param key The effective key of the node
	 */
	BlockEntry(
		long offset, int firstWord, int secondWord, int sharedLength, int keySuffixLength,
		boolean overflow, byte[] keySuffix, byte[] filler, byte[] value,
		byte[] key)
	{
		this.offset = offset;
		this.firstWord = firstWord;
		this.secondWord = secondWord;
		this.sharedLength = sharedLength;
		this.keySuffixLength = keySuffixLength;
		this.overflow = overflow;
		this.keySuffix = keySuffix;
		this.filler = filler;
		this.value = value;
		this.key = key;
	}

	/**
	 * Returns the low 13 bits of the first header word.
	 * @return The length bits
	 */
	private int getLengthBits() {
		// The mask keeps 13 bits, a range of 0 to 8191. The bits above are not part of the length.
		return this.firstWord & 0x1fff;
	}

	/** In-file offset. **/
	private final long offset;
	/** First header word: length bits and low shared-length bits. **/
	private final int firstWord;
	/** Second header word: high shared-length bits, key suffix length and flag. **/
	private final int secondWord;
	/** Length of the prefix shared with the previous key. **/
	private final int sharedLength;
	/** Length of the key suffix. **/
	private final int keySuffixLength;
	/** Overflow flag. **/
	private final boolean overflow;
	/** Key suffix. **/
	private final byte[] keySuffix;
	/** Filler bytes. **/
	private final byte[] filler;
	/** Value bytes. **/
	private final byte[] value;
	/** Effective key of the node. **/
	private final byte[] key;
}
