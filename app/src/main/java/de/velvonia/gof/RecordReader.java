package de.velvonia.gof;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a backup file (GOF) into its records. Each record is a type byte, the payload length as u32
 * little-endian and the payload; records follow each other without gaps from offset 0.
 */
final class RecordReader {

	/** the largest payload a Java array can hold. */
	private static final long MAX_PAYLOAD = Integer.MAX_VALUE - 8;

	private final InputStream in;
	/** file offset of the next record; counted here because the stream does not know it. */
	private long offset;

	/**
	 * @param in the stream, positioned at the start of the file
	 */
	RecordReader(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads the next record.
	 *
	 * @return the record, flagged as truncated if the file ends inside it, or {@code null} at a clean end
	 *         of file
	 * @throws GofException if the declared payload length cannot be held in memory
	 * @throws IOException if the stream cannot be read
	 */
	GofRecord readRecord() throws IOException {
		int type = in.read();
		if (type < 0) {
			return null;
		}
		long start = offset;
		byte[] len = in.readNBytes(4);
		if (len.length < 4) {
			offset += 1 + len.length;
			return new GofRecord(start, type, new byte[0], true);
		}
		// Little-endian: the bytes 24 00 00 00 give 36.
		long length = (len[0] & 0xFFL) | (len[1] & 0xFFL) << 8 | (len[2] & 0xFFL) << 16 | (len[3] & 0xFFL) << 24;
		if (length > MAX_PAYLOAD) {
			throw new GofException(start, "S3.record.length", "record payload of " + length + " bytes is too large", len);
		}
		// readNBytes stops at the end of the file, so a short payload marks a truncated record.
		byte[] data = in.readNBytes((int) length);
		offset += GofRecord.HEADER_SIZE + data.length;
		return new GofRecord(start, type, data, data.length < length);
	}
}
