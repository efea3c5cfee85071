package de.velvonia.gof;

import java.util.function.BiConsumer;

/**
 * The encoded bytes of one subscript, and the table of wide characters that
 * {@link SubscriptEncoder} can encode. The table's data is not part of the
 * project, so it is empty and a trailing wide character is refused.
 */
final class EncodingTable {
	/**
	 * Holds the encoded bytes of a subscript.
	 * @param subscriptBytes The encoded subscript
	 * @param fileOffset Offset of the bytes in the file (not kept: it is only
	 *  right for keys that share no prefix with the previous node)
	 * @return The subscript
	 */
	static EncodingTable of(byte[] subscriptBytes, long fileOffset) {
		return new EncodingTable(subscriptBytes);
	}

	/**
	 * Passes each wide character of the table with its encoded bytes.
	 * @param action Receives the code point and the bytes
	 */
	static void forEachEntry(BiConsumer<Integer, byte[]> action) {
		// The table data is not in the project: there is no entry.
	}

	/**
	 * Returns the encoded bytes.
	 * @return A copy of the bytes
	 */
	byte[] getBytes() {
		return this.bytes.clone();
	}

	/**
	 * Creates a subscript.
	 * @param bytes The encoded bytes
	 */
	private EncodingTable(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Encoded subscript bytes. **/
	private final byte[] bytes;
}
