package de.velvonia.gof;

/**
 * The value of a node: the raw value bytes from a data block or from a
 * long-string data record. The value encoding is not decoded.
 * @see IndexReader#readValue
 */
public final class ValueInfo {
	/**
	 * Returns the value of a data-block node.
	 * @param node The node
	 * @return The value
	 */
	static ValueInfo of(BlockEntry node) {
		return new ValueInfo(node.getValue(), node.isOverflow(), node.getValueOffset());
	}

	/**
	 * Returns a value read from the file.
	 * @param data The value bytes
	 * @param flag The node flag
	 * @param fileOffset Offset of the value in the file
	 * @return The value
	 */
	static ValueInfo of(byte[] data, boolean flag, long fileOffset) {
		return new ValueInfo(data, flag, fileOffset);
	}

	/**
	 * Tells whether the node holds only an end marker (flag set and the
	 * single byte 7), which {@link BlockReader#summarize} does not count as
	 * a value.
	 * @return True for an end marker
	 */
	public boolean isEmpty() {
		return this.flag && this.data.length == 1 && this.data[0] == 7;
	}

	/**
	 * Returns the raw value bytes.
	 * @return A copy of the bytes
	 */
	public byte[] getData() {
		return this.data.clone();
	}

	/**
	 * Returns the offset of the value in the file.
	 * @return The offset
	 */
	public long getOffset() {
		return this.offset;
	}

	/**
	 * Creates a value.
	 * @param data The value bytes
	 * @param flag The node flag
	 * @param offset Offset of the value in the file
	 */
	private ValueInfo(byte[] data, boolean flag, long offset) {
		this.data = data;
		this.flag = flag;
		this.offset = offset;
	}

	/** Value bytes. **/
	private final byte[] data;
	/** Node flag. **/
	private final boolean flag;
	/** Offset in file. **/
	private final long offset;
}
