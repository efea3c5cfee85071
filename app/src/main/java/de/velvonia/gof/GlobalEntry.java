package de.velvonia.gof;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An entry of a global in the file index. Block data is held in four parallel
 * arrays per data block; separator keys are packed one after another in one
 * byte array with an offset table.
 * @see GlobalIndex
 * @see KeyEntry
 */
public final class GlobalEntry {
	/**
	 * Returns the global name without ^.
	 * @return The global name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the key prefix of the global.
	 * @return A defensive copy of the prefix
	 */
	public byte[] getPrefix() {
		// A clone, so callers cannot alter the prefix used for keys.
		return this.prefix.clone();
	}

	/**
	 * Length of the global section: from the global-start record up to the
	 * next global-start or EOF record.
	 * @return The span in bytes
	 */
	public long getSpan() {
		// Returns 0 until endOffset is set at the next global-start or EOF record.
		return this.endOffset - this.startOffset;
	}

	/**
	 * Returns the number of data blocks.
	 * @return The block count
	 */
	public int getBlockCount() {
		return this.blockCount;
	}

	/**
	 * Returns the total number of keys: data-block nodes plus F2 records.
	 * @return The key count
	 */
	public long getKeyCount() {
		// Each F2 record counts as one key.
		return this.keyTotal + this.recordList.size();
	}

	/**
	 * Returns the total number of values: data-block values plus F2 records.
	 * @return The value count
	 */
	public long getValueCount() {
		// valueTotal holds data-block value counts. Each F2 record adds one value.
		return this.valueTotal + this.recordList.size();
	}

	/**
	 * Returns the number of F2 records.
	 * @return The F2 key count
	 */
	public int getRecordCount() {
		return this.recordList.size();
	}

	/**
	 * Returns an unmodifiable view of the F2 records in key order.
	 * @return The records
	 */
	public List<KeyEntry> getRecords() {
		// A read-only view that still reflects records added later.
		return Collections.unmodifiableList(this.recordList);
	}

	/**
	 * Returns the offset of a data block.
	 * @param i The block index
	 * @return The offset in file
	 * @throws IndexOutOfBoundsException On bad index
	 */
	public long getBlockOffset(int i) {
		this.checkBlock(i);
		return this.blockOffsets[i];
	}

	/**
	 * Returns the frame length of a data block.
	 * @param i The block index
	 * @return The frame length in bytes
	 * @throws IndexOutOfBoundsException On bad index
	 */
	public int getBlockLength(int i) {
		this.checkBlock(i);
		return this.blockLengths[i];
	}

	/**
	 * Returns the number of nodes of a data block without decoding values.
	 * @param i The block index
	 * @return The key count
	 * @throws IndexOutOfBoundsException On bad index
	 */
	public int getBlockKeyCount(int i) {
		this.checkBlock(i);
		return this.blockKeyCounts[i];
	}

	/**
	 * Returns the number of values of a data block without decoding.
	 * @param i The block index
	 * @return The value count
	 * @throws IndexOutOfBoundsException On bad index
	 */
	public int getBlockValueCount(int i) {
		this.checkBlock(i);
		return this.blockValueCounts[i];
	}

	/**
	 * Checks a block index.
	 * @param i The index
	 * @throws IndexOutOfBoundsException On invalid index
	 */
	private void checkBlock(int i) {
		if (i < 0 || i >= this.blockCount) {
			throw new IndexOutOfBoundsException(
				"block " + i + " of " + this.blockCount);
		}
	}

	/**
	 * Creates an entry at the global-start record.
	 * @param name The global name
	 * @param prefix The key prefix
	 * @param flags The flags field
	 * @param startOffset Offset of the global-start record
	 */
	GlobalEntry(String name, byte[] prefix, int flags, long startOffset) {
		this.name = name;
		this.prefix = prefix;
		this.flags = flags;
		this.startOffset = startOffset;
		this.endOffset = startOffset;
	}

	/**
	 * Adds a data block and its separator key to the index.
	 * @param offset Offset of the data block
	 * @param length Frame length in bytes
	 * @param summary Statistics from the validating scan
	 */
	void addBlock(long offset, int length, SectionSummary summary) {
		// All parallel arrays grow together so index i stays aligned across them. For example, 16
		// becomes 32, and keyOffsets becomes 33 because it holds n+1 boundaries.
		if (this.blockCount == this.blockOffsets.length) {
			final int newLength = this.blockCount << 1;
			this.blockOffsets = Arrays.copyOf(this.blockOffsets, newLength);
			this.blockLengths = Arrays.copyOf(this.blockLengths, newLength);
			this.blockKeyCounts = Arrays.copyOf(this.blockKeyCounts, newLength);
			this.blockValueCounts = Arrays.copyOf(this.blockValueCounts, newLength);
			this.keyOffsets = Arrays.copyOf(this.keyOffsets, newLength + 1);
		}
		byte[] anchor = summary.getAnchor();
		// Grows to double the size or to the exact need, whichever is larger, so one long anchor
		// still fits.
		if (this.keyByteCount + anchor.length > this.keyBytes.length) {
			this.keyBytes = Arrays.copyOf(this.keyBytes, Math.max(
				this.keyBytes.length << 1, this.keyByteCount + anchor.length));
		}
		System.arraycopy(anchor, 0, this.keyBytes, this.keyByteCount, anchor.length);
		this.blockOffsets[this.blockCount] = offset;
		this.blockLengths[this.blockCount] = length;
		this.blockKeyCounts[this.blockCount] = summary.getKeyCount();
		this.blockValueCounts[this.blockCount] = summary.getValueCount();
		// keyOffsets[i] and keyOffsets[i+1] bound separator i inside keyBytes.
		this.keyOffsets[this.blockCount] = this.keyByteCount;
		this.keyByteCount += anchor.length;
		this.keyOffsets[this.blockCount + 1] = this.keyByteCount;
		++this.blockCount;
		this.keyTotal += summary.getKeyCount();
		this.valueTotal += summary.getValueCount();
	}

	/**
	 * Compares the separator key of a block with a searched key.
	 * @param i The block index
	 * @param key The searched key
	 * @return The comparison result between block and searched key
	 */
	int compareBlockKey(int i, byte[] key) {
		// The result is negative when the separator sorts below the key, 0 when equal, and
		// positive when above.
		return Arrays.compareUnsigned(
			this.keyBytes, this.keyOffsets[i], this.keyOffsets[i + 1], key, 0, key.length);
	}

	/** Global name without ^. **/
	private final String name;
	/** Key prefix of the global. **/
	final byte[] prefix;
	/** Flags field. **/
	private final int flags;
	/** Offset of the global-start record. **/
	private final long startOffset;
	/** Offset where the global section ends. **/
	long endOffset;
	/** Total number of data-block nodes. **/
	private long keyTotal;
	/** Total number of data-block values. **/
	private long valueTotal;
	/** Offsets of the data blocks in file order. **/
	private long[] blockOffsets = new long[16];
	/** Frame lengths of the data blocks. **/
	private int[] blockLengths = new int[16];
	/** Key counts of the data blocks. **/
	private int[] blockKeyCounts = new int[16];
	/** Value counts of the data blocks. **/
	private int[] blockValueCounts = new int[16];
	/** Start offsets of the separator keys in keyBytes. **/
	private int[] keyOffsets = new int[17];
	/** Separator keys of all data blocks without gaps. **/
	private byte[] keyBytes = new byte[1024];
	/** Number of data blocks. **/
	int blockCount;
	/** Occupied length of keyBytes. **/
	private int keyByteCount;
	/** F2 records in key order. **/
	final List<KeyEntry> recordList = new ArrayList<>();
}
