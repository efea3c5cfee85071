package de.velvonia.gof;

/**
 * One record of a backup file (GOF): a 5-byte header (type byte, payload length as u32 little-endian)
 * followed by the payload.
 * <p>
 * The payload directly follows the header in the file, so it can be re-read at
 * {@code getOffset() + getHeaderSize()}.
 */
public final class GofRecord {

	/** the header size in bytes: one type byte and four length bytes. */
	static final int HEADER_SIZE = 5;

	private final long offset;
	private final int type;
	private final byte[] data;
	private final boolean truncated;

	/**
	 * @param offset    file offset of the record header
	 * @param type      the record-type code
	 * @param data      the payload bytes that were read
	 * @param truncated true if the file ended inside the record
	 */
	GofRecord(long offset, int type, byte[] data, boolean truncated) {
		this.offset = offset;
		this.type = type;
		this.data = data;
		this.truncated = truncated;
	}

	/** @return the file offset of the record header */
	public final long getOffset() { return offset; }

	/** @return the record-type code (see {@link RecordType}) */
	public final int getType() { return type; }

	/** @return the payload; the array is not copied, records are only handed around inside the package */
	public final byte[] getData() { return data; }

	/** @return the number of payload bytes read */
	public final int getPayloadLength() { return data.length; }

	/** @return the size of the record header in bytes */
	public final int getHeaderSize() { return HEADER_SIZE; }

	/** @return header plus payload size, so that offset + length is the offset of the next record */
	public final long getLength() { return HEADER_SIZE + (long) data.length; }

	/** @return true if the file ended inside this record (then the payload is shorter than declared) */
	public final boolean isTruncated() { return truncated; }
}
