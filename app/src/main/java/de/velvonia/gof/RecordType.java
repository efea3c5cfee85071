package de.velvonia.gof;

/** The record-type codes of a backup (GOF) file. */
public enum RecordType {

	/** the magic record. */
	MAGIC(0),
	/** the backup header. */
	HEADER(1),
	/** the export description. */
	DESCRIPTION(2),
	/** the global list. */
	GLOBAL_LIST(3),
	/** the start of a global section. */
	GLOBAL_START(4),
	/** a database block. */
	DATA_BLOCK(5),
	/** the key of a long string. */
	LONGSTR_KEY(6),
	/** the data of a long string. */
	LONGSTR_DATA(7),
	/** the end of a volume. */
	VOLUME_END(8),
	/** the end of the file. */
	EOF(9),
	/** a long string in Unicode. */
	LONGSTR_UNICODE(11),
	/** a long string in compact Unicode. */
	LONGSTR_COMPACT_UNICODE(12),
	/** a long string of a big database. */
	LONGSTR_BIGDB(13);

	private final int code;

	RecordType(int code) {
		this.code = code;
	}

	/** @return the numeric record-type code */
	public final int getCode() {
		return code;
	}

	/**
	 * Codes 0..13 fit this table; a code above 13 would make the static block throw
	 * ArrayIndexOutOfBoundsException. Code 10 has no constant, so its slot stays null and fromCode
	 * returns null for it.
	 */
	private static final RecordType[] BY_CODE = new RecordType[14];
	static {
		for (RecordType t : values()) {
			BY_CODE[t.code] = t;
		}
	}

	/** Returns the record type for a numeric code.
	 *  @param code the numeric code
	 *  @return the enum value, or {@code null} for undefined codes */
	public static RecordType fromCode(int code) {
		return (code < 0 || code >= BY_CODE.length) ? null : BY_CODE[code];
	}
}
