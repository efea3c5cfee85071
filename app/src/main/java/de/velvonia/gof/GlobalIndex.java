package de.velvonia.gof;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * The structure index of an HD2 file. Each global keeps its data blocks with
 * separator key and counts, plus the F2 records built from long-string pairs,
 * collected up to the EOF record. Node values are not kept in memory. The
 * separator list decides which data block can contain a requested key.
 * @see GlobalEntry
 */
public final class GlobalIndex {
	/**
	 * Builds an index from a file. After the four header records, global-start
	 * records, data blocks and long-string pairs are read up to the EOF record.
	 * Data block anchors must ascend strictly, and a long-string key must be
	 * followed by exactly one data record. Structural errors are reported
	 * instead of passed on as data.
	 * @param file The HD2 file
	 * @param cancelled Checked periodically; true aborts the build
	 * @return The index
	 * @throws IOException On read errors
	 * @throws GofException On structural errors
	 * @throws CancellationException When cancelled is true
	 */
	public static GlobalIndex open(Path file, BooleanSupplier cancelled)
		throws IOException
	{
		IndexHeader header = IndexHeader.read(file);
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file), 1 << 20)) {
			RecordReader reader = new RecordReader(in);
			List<GofRecord> prologue = new ArrayList<>(4);
			// Exactly four header records are required. Null or truncated means the file ended
			// inside them.
			for (int i = 0; i < 4; ++i) {
				GofRecord record = reader.readRecord();
				if (record == null || record.isTruncated()) {
					throw new GofException(
						record == null ? 0 : record.getOffset(), "S4.header.short",
						"file ends inside the four header records");
				}
				prologue.add(record);
			}
			GofHeader.checkMagic(prologue.get(0));
			GofHeader.parse(prologue.get(1)).validate(prologue.get(1).getOffset());
			GlobalListParser.parseGlobalList(prologue.get(3));
			// Data records begin right after header record 3, the global list.
			long dataStart = prologue.get(3).getOffset()
				+ prologue.get(3).getLength();

			Map<String, GlobalEntry> globals = new LinkedHashMap<>();
			GlobalEntry current = null;
			byte[] lastAnchor = null;
			GofRecord longStringKey = null;
			long records = 0;
			GofRecord record;
			for (;;) {
				++records;
				// The supplier is polled only on records 1, 257, 513 and so on, to keep its cost
				// low.
				if ((records % 256) == 1 && cancelled.getAsBoolean()) {
					throw new CancellationException(
						"index build cancelled after " + records + " records");
				}
				record = reader.readRecord();
				// The stream must end with an EOF record. Running out of records before it is an
				// error.
				if (record == null) {
					throw new GofException(
						0, "S3.eof.missing", "record stream ended without an EOF record");
				}
				RecordType type = RecordType.fromCode(record.getType());
				if (type == RecordType.EOF) {
					if (record.getPayloadLength() != 0) {
						throw new GofException(
							record.getOffset(), "S8.eof", "EOF record must be empty",
							record.getData());
					}
					// A long-string key still waiting for its data record makes the EOF invalid.
					checkNoPendingKey(longStringKey, record);
					// Closes the last global's section. Until then endOffset equals startOffset.
					if (current != null) {
						current.endOffset = record.getOffset();
					}
					break;
				}
				switch (type) {
					case GLOBAL_START -> {
						checkNoPendingKey(longStringKey, record);
						// The previous global's section ends where the next global-start record
						// begins.
						if (current != null) {
							current.endOffset = record.getOffset();
						}
						GlobalStart start = GlobalStart.parse(record);
						// Names are map keys, so a repeat (case-sensitive) is rejected rather than
						// merged.
						if (globals.containsKey(start.getName())) {
							throw new GofException(
								record.getOffset(), "S4.globalstart.duplicate",
								"global " + start.getName() + " starts a second time",
								record.getData());
						}
						current = new GlobalEntry(
							start.getName(), start.getPrefix(), start.getFlags(), record.getOffset());
						globals.put(start.getName(), current);
						// Block order is checked per global, so the anchor restarts at each
						// global.
						lastAnchor = null;
					}
					case DATA_BLOCK -> {
						if (current == null) {
							throw new GofException(
								record.getOffset(), "S5.block.no_global",
								"data block before any global-start record");
						}
						// A long-string key must be directly followed by its data record, so a
						// block in between is an error.
						checkNoPendingKey(longStringKey, record);
						long start = record.getOffset() + record.getHeaderSize();
						SectionSummary block = BlockReader.summarize(
							record.getData(), start, current.prefix);
						if (block.getKeyCount() == 0) {
							throw new GofException(
								start, "S5.block.empty", "data block without nodes");
						}
						// each block must start after the last key of the previous block
						if (lastAnchor != null
							&& Arrays.compareUnsigned(block.getAnchor(), lastAnchor) <= 0) {
							throw new GofException(
								start, "S5.block.order",
								"block anchor is not greater than the last key of the previous block",
								block.getAnchor());
						}
						current.addBlock(start, record.getData().length, block);
						// The last key, not the anchor, is kept, so the next anchor must exceed
						// every key of this block.
						lastAnchor = block.getLastKey();
					}
					case LONGSTR_KEY -> {
						if (current == null) {
							throw new GofException(
								record.getOffset(), "S9.long.key",
								"long-string key before any global-start record");
						}
						// Only one long-string key may be pending at a time.
						if (longStringKey != null) {
							throw new GofException(
								record.getOffset(), "S9.long.key",
								"long-string key while another key awaits its data record");
						}
						longStringKey = record;
					}
					case LONGSTR_DATA -> {
						if (longStringKey == null) {
							throw new GofException(
								record.getOffset(), "S9.long.data",
								"long-string data record without a preceding key record");
						}
						// the key/data pair becomes an F2 record of the current global
						LongStringRecord mapping =
							LongStringRecord.parse(longStringKey, record, current.prefix);
						// Records are appended in file order and sorted by key after the loop.
						current.recordList.add(new KeyEntry(
							mapping.getKey(), mapping.getDataRecord().getOffset(),
							mapping.getValueOffset(), mapping.getValueEnd()));
						longStringKey = null;
					}
					// These types are recognized but rejected.
					case VOLUME_END, LONGSTR_UNICODE, LONGSTR_COMPACT_UNICODE, LONGSTR_BIGDB ->
						throw new GofException(
							record.getOffset(), "S9.record.unobserved",
							"record type " + record.getType() + " (" + type
								+ ") is not yet specified from evidence (spike S-8)");
					case null, default -> throw new GofException(
						record.getOffset(), "S3.record.sequence",
						"record type " + record.getType() + " (" + type
							+ ") is not allowed after the header");
				}
			}
			for (GlobalEntry entry : globals.values()) {
				// An unsigned byte order is required by the binary searches in lowerBound and
				// searchNodes.
				entry.recordList.sort(
					(a, b) -> Arrays.compareUnsigned(a.getKey(), b.getKey()));
			}
			// The loop only exits through the EOF break, so record is the EOF record here.
			return new GlobalIndex(header, globals, dataStart, record.getOffset());
		}
	}

	/**
	 * Rejects an open long-string pair before a new record starts.
	 * @param pendingKey The pending key record or null
	 * @param record The current record
	 * @throws GofException When a pending long-string pair is open
	 */
	private static void checkNoPendingKey(GofRecord pendingKey, GofRecord record)
		throws GofException
	{
		if (pendingKey != null) {
			throw new GofException(
				record.getOffset(), "S9.long.pair",
				"long-string key at offset 0x" + Long.toHexString(pendingKey.getOffset())
					+ " is not followed by a data record (type 7) but by type "
					+ record.getType());
		}
	}

	/**
	 * Returns the offset of the first record after the global list.
	 * @return The offset
	 */
	public long getDataStart() {
		return this.dataStart;
	}

	/**
	 * Returns the offset of the EOF record.
	 * @return The offset
	 */
	public long getEofOffset() {
		return this.eofOffset;
	}

	/**
	 * Returns all globals in file order.
	 * @return The globals
	 */
	public List<GlobalEntry> listGlobals() {
		// A copy, so callers cannot change the index map.
		return List.copyOf(this.globals.values());
	}

	/**
	 * Finds a global by case-sensitive name.
	 * @param name The name without ^
	 * @return The global or null
	 */
	public GlobalEntry findGlobal(String name) {
		return this.globals.get(name);
	}

	/**
	 * Finds the block that should contain the key. The result is the block
	 * with the greatest separator that is not greater than the key.
	 * @param entry The global
	 * @param key The key
	 * @return The block or -1 when the key is smaller than every separator
	 */
	static int findBlockIndex(GlobalEntry entry, byte[] key) {
		// Binary search for the last separator not greater than the key. It relies on strictly
		// ascending separators, which open enforces. For example, separators [b, f, k] give 1 for
		// key g and -1 for key a.
		int lo = 0;
		int hi = entry.blockCount - 1;
		int match = -1;
		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			int cmp = entry.compareBlockKey(mid, key);
			if (cmp <= 0) {
				match = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return match;
	}

	/**
	 * Creates an index from the collected globals.
	 * @param header The formal file header
	 * @param globals Globals in file order
	 * @param dataStart Offset of the first record after the global list
	 * @param eofOffset Offset of the EOF record
	 */
	private GlobalIndex(
		IndexHeader header, Map<String, GlobalEntry> globals,
		long dataStart, long eofOffset)
	{
		this.header = header;
		this.globals = globals;
		this.dataStart = dataStart;
		this.eofOffset = eofOffset;
	}

	/** Formal file header. **/
	private final IndexHeader header;
	/** Globals in file order. **/
	private final Map<String, GlobalEntry> globals;
	/** Offset of the first record after the global list. **/
	private final long dataStart;
	/** Offset of the EOF record. **/
	private final long eofOffset;
}
