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
	 * @return Nominal length of the shared prefix in bytes
	 */
	public int getSharedPrefixLength() {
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
	 * Returns the absolute offset of the next node.
	 * @return The next offset
	 */
	public long getNextOffset() {
		// The next node follows 4 fixed bytes, the skip distance and the suffix. For example,
		// offset 100, skip 6 and suffix 3 give 113.
		return this.offset + 4 + this.skipLength + this.suffix.length;
	}

	/**
	 * Returns a copy of the last key.
	 * @return The last key
	 */
	public byte[] getLastKey() {
		// Callers get a copy and cannot change the stored key.
		return this.lastKey.clone();
	}

	/**
	 * Returns a copy of the effective key of the node.
	 * @return A copy of the key
	 */
	public byte[] getFirstKey() {
		return this.firstKey.clone();
	}

	/**
	 * Creates a node.
	 * @param offset Offset of the node in the file
	 * @param packedFlags The packed flags and length bits
	 * @param suffixLength The unique suffix length
	 * @param valueLength The value length in bytes
	 * @param skipLength Distance between the skip field and the record
	 * @param overflow True for overflow-node
	 * @param prefix The shared prefix
	 * @param suffix The unique suffix
	 * @param lastKey The last key
	 * @param firstKey The effective key of the node
	 */
	BlockEntry(
		long offset, int packedFlags, int suffixLength, int valueLength, int skipLength,
		boolean overflow, byte[] prefix, byte[] suffix, byte[] lastKey,
		byte[] firstKey)
	{
		this.offset = offset;
		this.packedFlags = packedFlags;
		this.suffixLength = suffixLength;
		this.valueLength = valueLength;
		this.skipLength = skipLength;
		this.overflow = overflow;
		this.prefix = prefix;
		this.suffix = suffix;
		this.lastKey = lastKey;
		this.firstKey = firstKey;
	}

	/**
	 * Returns the low 13 bits of the packed flags.
	 * @return The length bits
	 */
	private int getLengthBits() {
		// The mask keeps 13 bits, a range of 0 to 8191. The bits above are not part of the length.
		return this.packedFlags & 0x1fff;
	}

	/** In-file offset. **/
	private final long offset;
	/** Packed flags and length bits. **/
	private final int packedFlags;
	/** Unique suffix length. **/
	private final int suffixLength;
	/** Value length in bytes. **/
	private final int valueLength;
	/** Distance between the skip field and the record. **/
	private final int skipLength;
	/** Overflow flag. **/
	private final boolean overflow;
	/** Shared prefix. **/
	private final byte[] prefix;
	/** Unique suffix. **/
	private final byte[] suffix;
	/** Last key. **/
	private final byte[] lastKey;
	/** Effective key of the node. **/
	private final byte[] firstKey;
}
