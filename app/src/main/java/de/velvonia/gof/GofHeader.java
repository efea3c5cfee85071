package de.velvonia.gof;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The magic record (type 0, the ASCII bytes {@code GOF1}) and the header record (type 1, a u16
 * little-endian format version) of a backup file (GOF).
 */
public final class GofHeader {

	/** the payload of the magic record. */
	private static final byte[] MAGIC = "GOF1".getBytes(StandardCharsets.US_ASCII);
	/** the only format version read. */
	private static final int VERSION = 1;

	private final int version;

	private GofHeader(int version) {
		this.version = version;
	}

	/**
	 * Checks the magic record.
	 *
	 * @param rec the first record of the file
	 * @throws GofException if it is not a magic record or does not hold {@code GOF1}
	 */
	public static void checkMagic(GofRecord rec) throws GofException {
		if (rec.getType() != RecordType.MAGIC.getCode()) {
			throw new GofException(rec.getOffset(), "S4.magic.type",
					"expected the magic record (type 0), got type " + rec.getType());
		}
		if (!Arrays.equals(rec.getData(), MAGIC)) {
			throw new GofException(rec.getOffset() + rec.getHeaderSize(), "S4.magic",
					"not a GOF file: the magic record does not hold GOF1", rec.getData());
		}
	}

	/**
	 * Parses the header record.
	 *
	 * @param rec the second record of the file
	 * @return the header
	 * @throws GofException if it is not a header record or its payload is not two bytes
	 */
	public static GofHeader parse(GofRecord rec) throws GofException {
		if (rec.getType() != RecordType.HEADER.getCode()) {
			throw new GofException(rec.getOffset(), "S4.header.type",
					"expected the header record (type 1), got type " + rec.getType());
		}
		byte[] data = rec.getData();
		if (data.length != 2) {
			throw new GofException(rec.getOffset(), "S4.header.length",
					"header payload has " + data.length + " bytes instead of 2", data);
		}
		return new GofHeader((data[0] & 0xFF) | (data[1] & 0xFF) << 8);
	}

	/**
	 * Checks that the format version can be read.
	 *
	 * @param recordOffset file offset of the header record, for the error
	 * @throws GofException if the version is not 1
	 */
	public void validate(long recordOffset) throws GofException {
		if (version != VERSION) {
			throw new GofException(recordOffset, "S4.header.version", "unsupported format version " + version);
		}
	}

	/** @return the format version */
	public final int getVersion() { return version; }
}
