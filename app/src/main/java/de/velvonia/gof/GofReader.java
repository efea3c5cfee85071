package de.velvonia.gof;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a backup file (GOF) and verifies its four header records.
 * <p>
 * Opening loads the magic, header, description and global-list records and keeps the file open.
 */
public final class GofReader implements Closeable {

	private final RecordReader records;
	private final InputStream stream;
	private final List<GofRecord> recordList;
	private final GofHeader header;
	private final String description;
	private final List<String> globalNames;

	private GofReader(RecordReader records, InputStream stream, List<GofRecord> recordList, GofHeader header,
			String description, List<String> globalsNames) {
		this.records = records;
		this.stream = stream;
		this.recordList = recordList;
		this.header = header;
		this.description = description;
		this.globalNames = globalsNames;
	}

	/**
	 * Opens the backup file and loads the four header records.
	 *
	 * @param file
	 *            The backup file.
	 *
	 * @return the open reader; has to be closed
	 *
	 * @throws GofException if a header record is missing, truncated or invalid
	 * @throws IOException if the file cannot be read
	 */
	public static GofReader open(Path file) throws IOException {
		// The stream is wrapped in a 1 MiB buffer.
		InputStream stream = new BufferedInputStream(Files.newInputStream(file), 1048576);
		try {
			RecordReader records = new RecordReader(stream);
			List<GofRecord> recordList = new ArrayList<>(4);
			// Exactly four records are read. A missing record reports offset 0; a truncated one
			// reports its own offset.
			for (int i = 0; i < 4; i++) {
				GofRecord rec = records.readRecord();
				if (rec == null || rec.isTruncated()) {
					throw new GofException(rec == null ? 0 : rec.getOffset(),
							"S4.header.short", "file ends inside the four header records");
				}
				recordList.add(rec);
			}

			// Magic record
			GofHeader.checkMagic(recordList.get(0));

			// Header
			GofHeader header = GofHeader.parse(recordList.get(1));
			// The record's offset is passed so that validation errors point into the file.
			header.validate(recordList.get(1).getOffset());

			// Description (type 2)
			GofRecord descRec = recordList.get(2);
			if (descRec.getType() != RecordType.DESCRIPTION.getCode()) {
				throw new GofException(descRec.getOffset(), "S4.description.type",
						"expected the description record (type 2), got type " + descRec.getType());
			}
			// ISO-8859-1 maps every byte to one char, so decoding never fails.
			String description = new String(descRec.getData(), StandardCharsets.ISO_8859_1);

			// Global list (type 3)
			List<String> globalNames = GlobalListParser.parseGlobalList(recordList.get(3));

			// The stream stays open, positioned after the fourth record, until close.
			return new GofReader(records, stream, Collections.unmodifiableList(recordList), header, description, globalNames);
		} catch (IOException | RuntimeException e) {
			// On failure the stream is closed, and a close error is attached as suppressed so the
			// original error is the one thrown. GofException is an IOException and lands here too.
			try { stream.close(); } catch (IOException ce) { e.addSuppressed(ce); }
			throw e;
		}
	}

	@Override
	public final void close() throws IOException {
		if (stream != null) {
			stream.close();
		}
	}

	/** @return the header record of the backup file */
	public final GofHeader getHeader() { return header; }

	/** @return the text description of the backup file (record type 2). */
	public final String getDescription() { return description; }

	/** @return the global names as ISO-8859-1 (record type 3). */
	public final List<String> getGlobalNames() { return globalNames; }
}
