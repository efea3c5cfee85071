package de.velvonia.gof;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parser for the global-list record (record type 3).
 * <p>
 * The payload is a sequence of items, each a length byte followed by that many name bytes
 * (ISO-8859-1).
 */
public final class GlobalListParser {

	/**
	 * Parses the item list of the global-list record.
	 *
	 * @param rec
	 *            The global-list record.
	 * @return the names as ISO-8859-1
	 * @throws GofException if the record type is not 3 or a name is empty or exceeds the payload
	 */
	public static List<String> parseGlobalList(GofRecord rec) throws GofException {
		if (rec.getType() != RecordType.GLOBAL_LIST.getCode()) {
			throw new GofException(rec.getOffset(), "S4.globallist.type",
					"expected the global-list record (type 3), got type " + rec.getType());
		}

		byte[] payload = rec.getData();
		// base is the file offset of the payload, so error offsets point at the bad length byte in
		// the file.
		long base = rec.getOffset() + rec.getHeaderSize();
		List<String> names = new ArrayList<>();
		int pos = 0;
		while (pos < payload.length) {
			int lenIn = payload[pos] & 0xFF;
			// A zero length is rejected, and so is a name that overruns the payload. Example:
			// payload 03 41 42 fails at pos 0 because 0+1+3 > 3.
			if (lenIn == 0 || pos + 1 + lenIn > payload.length) {
				throw new GofException(base + pos, "S4.globallist.item",
						"name length " + lenIn + " runs past the record payload");
			}
			names.add(new String(payload, pos + 1, lenIn, StandardCharsets.ISO_8859_1));
			pos += 1 + lenIn;
		}
		// An empty payload yields an empty list.
		return Collections.unmodifiableList(names);
	}
}
