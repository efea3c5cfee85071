package de.velvonia.gof;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A global-start record (type 4): a u32 little-endian flags field followed
 * by the global name, padded with NUL bytes.
 * @see GlobalIndex
 */
final class GlobalStart {
	/**
	 * Parses a global-start record.
	 * @param record The record
	 * @return The global start
	 * @throws GofException On a short payload or an empty or disallowed name
	 */
	static GlobalStart parse(GofRecord record) throws GofException {
		byte[] data = record.getData();
		if (data.length < 4) {
			throw new GofException(
				record.getOffset(), "S4.globalstart.length",
				"global-start payload has " + data.length + " bytes, fewer than the 4 flag bytes",
				data);
		}
		int flags = (data[0] & 0xff) | (data[1] & 0xff) << 8
			| (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
		byte[] name = Arrays.copyOfRange(data, 4, data.length);
		GlobalNames.validate(name, record.getOffset() + record.getHeaderSize() + 4);
		// The prefix ends at the first NUL, so it holds no zero byte, as the block
		// key check requires.
		byte[] prefix = GlobalNames.trimNul(name);
		return new GlobalStart(
			new String(prefix, StandardCharsets.ISO_8859_1), prefix, flags);
	}

	/**
	 * Returns the global name without ^.
	 * @return The name
	 */
	String getName() {
		return this.name;
	}

	/**
	 * Returns the key prefix: the name bytes up to the first NUL.
	 * @return The prefix
	 */
	byte[] getPrefix() {
		return this.prefix;
	}

	/**
	 * Returns the flags field.
	 * @return The flags
	 */
	int getFlags() {
		return this.flags;
	}

	/**
	 * Creates a global start.
	 * @param name The global name
	 * @param prefix The key prefix
	 * @param flags The flags field
	 */
	private GlobalStart(String name, byte[] prefix, int flags) {
		this.name = name;
		this.prefix = prefix;
		this.flags = flags;
	}

	/** Global name without ^. **/
	private final String name;
	/** Key prefix. **/
	private final byte[] prefix;
	/** Flags field. **/
	private final int flags;
}
