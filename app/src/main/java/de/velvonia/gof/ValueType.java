package de.velvonia.gof;

/**
 * The type of a value, identified by its type byte.
 * @see BlockEntry
 */
public enum ValueType {
	/** No value data (empty node). **/
	NULL(-1),
	/** Raw byte string. */
	STRING(1),
	/** Unicode text. */
	UNICODE(2),
	/** Integer without sign. */
	INTEGER(4),
	/** Negative integer. */
	NEGATIVE_INTEGER(5),
	/** Decimal number without sign. */
	DECIMAL(6),
	/** Negative decimal number. */
	NEGATIVE_DECIMAL(7),
	/** Floating point number. **/
	FLOAT(8),
	/** Double precision floating point number. **/
	DOUBLE(9);

	/**
	 * Maps a type byte to the enumeration entry.
	 * @param code The type byte
	 * @return The entry or null if unknown
	 */
	static ValueType fromCode(int code) {
		// Linear search over the constants. Code -1 yields NULL.
		for (ValueType type : ValueType.values()) {
			if (type.code == code) {
				return type;
			}
		}
		// Unknown codes return null, so callers must handle a null result.
		return null;
	}

	/**
	 * Creates an enumeration entry.
	 * @param code The type byte
	 */
	private ValueType(int code) {
		this.code = code;
	}

	/** The type byte. **/
	private final int code;
}
