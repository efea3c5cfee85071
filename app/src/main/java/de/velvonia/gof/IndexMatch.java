package de.velvonia.gof;

/**
 * An entry found by {@link IndexReader#scanEntries} or
 * {@link IndexReader#findEntry}.
 */
public final class IndexMatch {
	/**
	 * Returns the full key: the global prefix and the zero-separated
	 * subscripts.
	 * @return A copy of the key
	 */
	public byte[] getKey() {
		return this.key.clone();
	}

	/**
	 * Returns the encoded last subscript of the key. For a page of
	 * {@link IndexReader#scanEntries} the one of the last entry is the
	 * {@code after} argument for the next page.
	 * @return A copy of the subscript bytes, or null for the global root
	 */
	public byte[] getSubscript() {
		return this.lastSubscript == null ? null : this.lastSubscript.getBytes();
	}

	/**
	 * Tells whether the key itself exists with a value.
	 * @return True when the key has a value
	 */
	public boolean isExact() {
		return this.exact;
	}

	/**
	 * Tells whether keys exist below this key.
	 * @return True when the entry has children
	 */
	public boolean hasChildren() {
		return this.children;
	}

	/**
	 * Returns the value held from a data block.
	 * @return The value, or null for a long-string value or no value
	 */
	public ValueInfo getValue() {
		return this.value;
	}

	/**
	 * Returns the offset of the value in the file.
	 * @return The offset or -1
	 */
	public long getValueOffset() {
		return this.valueOffset;
	}

	/**
	 * Returns the length of a long-string value.
	 * @return The length, or -1 when the value is not a long string
	 */
	public long getValueEnd() {
		return this.valueEnd;
	}

	/**
	 * Creates an entry.
	 * @param key The full key
	 * @param lastSubscript The last subscript or null
	 * @param exact True when the key has a value
	 * @param children True when keys exist below the key
	 * @param value The block value or null
	 * @param valueOffset Offset of the value or -1
	 * @param valueEnd Length of a long-string value or -1
	 */
	IndexMatch(
		byte[] key, EncodingTable lastSubscript, boolean exact, boolean children,
		ValueInfo value, long valueOffset, long valueEnd)
	{
		this.key = key;
		this.lastSubscript = lastSubscript;
		this.exact = exact;
		this.children = children;
		this.value = value;
		this.valueOffset = valueOffset;
		this.valueEnd = valueEnd;
	}

	/** Full key. **/
	private final byte[] key;
	/** Last subscript or null. **/
	private final EncodingTable lastSubscript;
	/** Key has a value. **/
	private final boolean exact;
	/** Keys exist below the key. **/
	private final boolean children;
	/** Block value or null. **/
	private final ValueInfo value;
	/** Offset of the value or -1. **/
	private final long valueOffset;
	/** Length of a long-string value or -1. **/
	private final long valueEnd;
}
