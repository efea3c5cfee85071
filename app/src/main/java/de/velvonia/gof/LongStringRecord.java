package de.velvonia.gof;

import java.util.Arrays;

/**
 * A long-string pair: a key record (type 6) holding the full key and the
 * data record (type 7) that directly follows it and holds the value.
 * @see GlobalIndex
 */
final class LongStringRecord {
	/**
	 * Parses a long-string pair.
	 * @param keyRecord The key record
	 * @param dataRecord The data record
	 * @param prefix The key prefix of the current global
	 * @return The pair
	 * @throws GofException When the key does not belong to the global
	 */
	static LongStringRecord parse(GofRecord keyRecord, GofRecord dataRecord, byte[] prefix)
		throws GofException
	{
		byte[] key = keyRecord.getData();
		// Like a block key, the key cut at its first zero byte must be the prefix.
		if (!Arrays.equals(GlobalNames.trimNul(key), prefix)) {
			throw new GofException(
				keyRecord.getOffset(), "S9.long.key",
				"long-string key does not belong to the current global", key);
		}
		return new LongStringRecord(key, dataRecord);
	}

	/**
	 * Returns the full key.
	 * @return The key
	 */
	byte[] getKey() {
		return this.key;
	}

	/**
	 * Returns the data record.
	 * @return The data record
	 */
	GofRecord getDataRecord() {
		return this.dataRecord;
	}

	/**
	 * Returns the absolute file offset of the value: the payload of the data
	 * record.
	 * @return The offset
	 */
	long getValueOffset() {
		return this.dataRecord.getOffset() + this.dataRecord.getHeaderSize();
	}

	/**
	 * Returns the value length in bytes. Despite the name it is a length,
	 * not an end offset: IndexReader reads and counts it as one.
	 * @return The length, at least 0
	 */
	long getValueEnd() {
		return this.dataRecord.getPayloadLength();
	}

	/**
	 * Creates a pair.
	 * @param key The full key
	 * @param dataRecord The data record
	 */
	private LongStringRecord(byte[] key, GofRecord dataRecord) {
		this.key = key;
		this.dataRecord = dataRecord;
	}

	/** Full key. **/
	private final byte[] key;
	/** Data record. **/
	private final GofRecord dataRecord;
}
