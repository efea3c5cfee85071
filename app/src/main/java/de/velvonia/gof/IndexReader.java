package de.velvonia.gof;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads index entries and node values from the file on demand. Decoded data
 * blocks are cached by offset, so walks over neighbouring keys hit memory
 * instead of disk.
 * @see GlobalIndex
 * @see ValueInfo
 */
public final class IndexReader implements Closeable {
	private final FileChannel channel;
	private final GlobalIndex index;
	private final BlockCache blockCache;
	private long loadCount;

	/**
	 * Opens an index reader for the file.
	 * @param file The HD2 file
	 * @param index The file index
	 * @throws IOException On open errors
	 */
	public IndexReader(Path file, GlobalIndex index) throws IOException {
		// The cache limit comes from INDEX_CACHE_SIZE.
		this(file, index, INDEX_CACHE_SIZE);
	}

	/**
	 * Opens an index reader for the file. The block cache limit is
	 * {@link #INDEX_CACHE_SIZE}.
	 * @param file The HD2 file
	 * @param index The file index
	 * @param blockCacheSize Requested number of cached data blocks
	 * @throws IOException On open errors
	 */
	private IndexReader(Path file, GlobalIndex index, int blockCacheSize) throws IOException {
		this.channel = FileChannel.open(file, StandardOpenOption.READ);
		this.index = index;
		// At least 1, so a put into an otherwise empty cache never evicts the block it just added.
		this.cacheLimit = Math.max(1, INDEX_CACHE_SIZE);
		// access-order map for LRU eviction
		this.blockCache = new BlockCache(this, BLOCK_CACHE_CAPACITY, BLOCK_CACHE_LOAD_FACTOR, true);
	}

	/**
	 * Closes the file channel.
	 * @throws IOException On errors
	 */
	@Override
	public void close() throws IOException {
		this.channel.close();
	}

	/**
	 * Returns index entries of the global directly below the given partial
	 * path, in key order. The subscript of the last returned entry
	 * ({@link IndexMatch#getSubscript()}) can be passed back as after to read
	 * the next page.
	 * @param global The global name without ^
	 * @param partialPath The source key until the level to explore
	 * @param after Optional subscript after which the page starts or null
	 * @param limit Maximum number of keys (at least 1)
	 * @return Entries with subtree and value summary
	 * @throws IOException On read errors
	 * @throws IllegalArgumentException On unknown global or limit &lt; 1
	 */
	public List<IndexMatch> scanEntries(
		String global, List<byte[]> partialPath, byte[] after, int limit) throws IOException
	{
		GlobalEntry entry = this.index.findGlobal(global);
		if (entry == null) {
			throw new IllegalArgumentException("global not in index: " + global);
		}
		if (limit <= 0) {
			throw new IllegalArgumentException("limit must be positive");
		}
		// The key is the global prefix followed by each subscript, with a zero byte before each
		// subscript.
		byte[] partialKey = buildKey(entry, partialPath);
		// Every key below partialKey begins with partialKey plus 0. Keys in the range from
		// partialKey+0 (inclusive) to partialKey+1 (exclusive) are therefore exactly the subtree,
		// without partialKey itself.
		byte[] prefixStart = appendByte(partialKey, (byte) 0);
		byte[] prefixEnd = appendByte(partialKey, (byte) 1);
		byte[] cursor;
		if (after == null) {
			cursor = prefixStart;
		} else {
			// The cursor is prefixStart + after + 1. Every key of after and of its subtree
			// (after+0...) sorts below it, so the page resumes at the next sibling.
			byte[] afterKey = Arrays.copyOf(prefixStart, prefixStart.length + after.length);
			System.arraycopy(after, 0, afterKey, prefixStart.length, after.length);
			cursor = appendByte(afterKey, (byte) 1);
		}
		List<IndexMatch> result = new ArrayList<>();
		// Each pass emits one direct child and then jumps past its whole subtree.
		while (result.size() < limit) {
			BlockLookup candidate = this.locate(entry, cursor, prefixEnd);
			if (candidate == null) {
				break;
			}
			int suffixStart = prefixStart.length;
			int separator = -1;
			// The first zero byte after the parent prefix ends the child subscript. The candidate
			// may be a deeper descendant, not the child itself.
			for (int i = suffixStart; i < candidate.key.length; ++i) {
				if (candidate.key[i] == 0) {
					separator = i;
					break;
				}
			}
			// Without a zero byte the candidate key is the child itself.
			int keyEnd = separator < 0 ? candidate.key.length : separator;
			byte[] suffix = Arrays.copyOfRange(candidate.key, suffixStart, keyEnd);
			byte[] sourceKey = Arrays.copyOf(candidate.key, keyEnd);
			ValueInfo value = null;
			long valueOffset = -1;
			long valueEnd = -1;
			// A match is exact only when the candidate is the child itself and carries a block
			// value or an F2 value end.
			boolean atKeyEnd = keyEnd == candidate.key.length;
			boolean exact = atKeyEnd
				&& (candidate.value != null || candidate.valueEnd >= 0);
			// When a separator was found, the candidate lies below the child, so the child has
			// children.
			boolean hasChildren = true;
			if (atKeyEnd) {
				value = candidate.value;
				valueOffset = candidate.valueOffset;
				valueEnd = candidate.valueEnd;
				// a further key below this one means the entry has children
				hasChildren = this.locate(entry, appendByte(sourceKey, (byte) 0), appendByte(sourceKey, (byte) 1)) != null;
			}
			result.add(new IndexMatch(
				sourceKey, EncodingTable.of(suffix, candidate.offset + suffixStart), exact, hasChildren,
				value, valueOffset, valueEnd));
			// The child key plus 1 skips the child and all its descendants, so no child is
			// reported twice. For example, child "P0a" continues at "P0a1".
			cursor = appendByte(sourceKey, (byte) 1);
		}
		return result;
	}

	/**
	 * Finds the entry with the exact source key within the given global.
	 * @param global The global name without ^
	 * @param sourceSubscripts The subscripts (source encodings)
	 * @return The entry, or null if neither the key nor a key below it exists
	 * @throws IOException On read errors
	 * @throws IllegalArgumentException On unknown global
	 */
	public IndexMatch findEntry(String global, List<byte[]> sourceSubscripts) throws IOException {
		GlobalEntry entry = this.index.findGlobal(global);
		if (entry == null) {
			throw new IllegalArgumentException("global not in index: " + global);
		}
		byte[] key = buildKey(entry, sourceSubscripts);
		// The range [key, key+1) hits the key itself or any key below it (key+0...). The smallest
		// such key comes first.
		BlockLookup candidate = this.locate(entry, key, appendByte(key, (byte) 1));
		if (candidate == null) {
			return null;
		}
		// A non-exact candidate is a descendant only, so the node has no value of its own.
		boolean exact = Arrays.equals(candidate.key, key);
		boolean value = exact && (candidate.value != null || candidate.valueEnd >= 0);
		// A descendant candidate already proves children. An exact hit needs a second lookup under
		// key+0.
		boolean hasChildren = !exact || this.locate(entry, appendByte(key, (byte) 0), appendByte(key, (byte) 1)) != null;
		EncodingTable encodings = null;
		// Empty subscripts (the global root) leave encodings null.
		if (!sourceSubscripts.isEmpty()) {
			byte[] lastSubscript = sourceSubscripts.get(sourceSubscripts.size() - 1);
			// This is the file position of the last subscript bytes. For example, key length 10
			// and subscript length 3 give candidate.offset + 7. It is 0 when the match is not
			// exact.
			long lastFrameOffset = exact ? candidate.offset + key.length - lastSubscript.length : 0;
			encodings = EncodingTable.of(lastSubscript, lastFrameOffset);
		}
		return new IndexMatch(
			key, encodings, value, hasChildren,
			exact ? candidate.value : null,
			exact ? candidate.valueOffset : -1,
			exact ? candidate.valueEnd : -1);
	}

	/**
	 * Loads a long-string value on demand. Otherwise returns the value stored
	 * in the match without extra I/O.
	 * @param match The match
	 * @return The value info
	 * @throws IOException On read errors
	 */
	public ValueInfo readValue(IndexMatch match) throws IOException {
		// Only a long-string value (value end >= 0) is loaded. A block value is already held, and
		// a non-exact match has none; both are returned without I/O.
		if (!match.isExact() || match.getValueEnd() < 0) {
			return match.getValue();
		}
		byte[] data = this.readFully(match.getValueOffset(), (int) match.getValueEnd());
		return ValueInfo.of(data, false, match.getValueOffset());
	}

	/**
	 * Computes statistics for the subtree below the given partial path, using
	 * the index blocks. Whole blocks inside the range are summed via block
	 * metadata; only the edge blocks are scanned via {@link #loadBlock}. F2
	 * records inside the range are counted separately.
	 * @param global The global name without ^
	 * @param partialPath The partial path
	 * @return The aggregated stats
	 * @throws IOException On read errors
	 * @throws IllegalArgumentException On unknown global
	 */
	public RangeStats rangeStats(String global, List<byte[]> partialPath) throws IOException {
		GlobalEntry entry = this.index.findGlobal(global);
		if (entry == null) {
			throw new IllegalArgumentException("global not in index: " + global);
		}
		byte[] prefix = buildKey(entry, partialPath);
		// The range [prefix, prefix+1) covers the node at prefix and its whole subtree.
		byte[] end = appendByte(prefix, (byte) 1);

		long subtreeKeys = 0;
		long subtreeValues = 0;
		long subtreeBytes = 0;
		if (entry.getBlockCount() > 0) {
			// -1 means prefix sorts below every separator, so the scan starts at block 0.
			int firstBlock = GlobalIndex.findBlockIndex(entry, prefix);
			if (firstBlock < 0) {
				firstBlock = 0;
			}
			// If end sorts below every separator, lastBlock is -1 and no block is counted.
			int lastBlock = GlobalIndex.findBlockIndex(entry, end);
			if (lastBlock >= firstBlock) {
				// With a single block it is scanned once, so no key is counted twice.
				if (firstBlock == lastBlock) {
					long[] stats = this.sumRange(entry, firstBlock, prefix, end);
					subtreeKeys += stats[0];
					subtreeValues += stats[1];
					subtreeBytes += stats[2];
				} else {
					long[] stats = this.sumRange(entry, firstBlock, prefix, end);
					subtreeKeys += stats[0];
					subtreeValues += stats[1];
					subtreeBytes += stats[2];
					// Inner blocks lie fully inside the range. Their separators are greater than
					// prefix, and their keys sort below the separator of lastBlock, which is not
					// greater than end. Their metadata therefore replaces decoding.
					for (int block = firstBlock + 1; block < lastBlock; ++block) {
						subtreeKeys += entry.getBlockKeyCount(block);
						subtreeValues += entry.getBlockValueCount(block);
						subtreeBytes += entry.getBlockLength(block);
					}
					stats = this.sumRange(entry, lastBlock, prefix, end);
					subtreeKeys += stats[0];
					subtreeValues += stats[1];
					subtreeBytes += stats[2];
				}
			}
		}

		// F2 records: each key in the range counts as a key and a value
		long idxKeys = 0;
		List<KeyEntry> idx = entry.getRecords();
		// The two lower bounds delimit the F2 records in [prefix, end). Their difference is the F2
		// key count.
		int i0 = lowerBound(idx, prefix);
		int i1 = lowerBound(idx, end);
		idxKeys = i1 - i0;
		for (int i = i0; i < i1; ++i) {
			// An F2 record's bytes count as its key length plus its value end.
			subtreeBytes += idx.get(i).getKey().length + idx.get(i).getValueEnd();
		}
		// Each F2 record counts as one key and one value, and idxKeys is also reported on its own.
		return new RangeStats(subtreeKeys + idxKeys, subtreeValues + idxKeys, idxKeys, subtreeBytes);
	}

	/**
	 * Sums key, value and byte counts of the keys inside the given key range
	 * of a single block.
	 * @param entry The global entry
	 * @param blockIndex The block index
	 * @param lower Lower key bound, inclusive
	 * @param upper Upper key bound, exclusive
	 * @return long[3]: keys, values, bytes
	 * @throws IOException On read errors
	 */
	private long[] sumRange(GlobalEntry entry, int blockIndex, byte[] lower, byte[] upper)
		throws IOException
	{
		long[] stats = new long[3];
		for (BlockEntry node : this.loadBlock(entry, blockIndex)) {
			byte[] key = node.getKey();
			// Nodes come in key order. Nodes below lower are skipped, and the first node at or
			// above upper ends the scan.
			if (Arrays.compareUnsigned(key, lower) < 0) {
				continue;
			}
			if (Arrays.compareUnsigned(key, upper) >= 0) {
				break;
			}
			++stats[0];
			if (!ValueInfo.of(node).isEmpty()) {
				++stats[1];
			}
			// Bytes are counted as the size of each node.
			stats[2] += node.getNodeSize();
		}
		return stats;
	}

	/**
	 * First index at which the key would sort within records.
	 * @param records Sorted records
	 * @param key The boundary
	 * @return The smallest index whose key is &gt;= key
	 */
	private static int lowerBound(List<KeyEntry> records, byte[] key) {
		// Binary search over [0, size). It returns size when every key sorts below the boundary,
		// and 0 on an empty list.
		int lo = 0;
		int hi = records.size();
		while (lo < hi) {
			// The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
			final int mid = (lo + hi) >>> 1;
			if (Arrays.compareUnsigned(records.get(mid).getKey(), key) < 0) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * Finds the smallest entry with from &lt;= key &lt; to in data blocks and F2.
	 * @param entry The global entry
	 * @param from Range start, inclusive
	 * @param to Range end, exclusive
	 * @return The smallest entry or null
	 * @throws IOException On read errors
	 */
	private BlockLookup locate(GlobalEntry entry, byte[] from, byte[] to) throws IOException {
		// F2 records are not part of any data block, so both sources are searched and the smaller
		// key wins.
		BlockLookup fromBlocks = this.searchBlocks(entry, from, to);
		BlockLookup fromIndex = IndexReader.searchNodes(entry, from, to);
		if (fromBlocks == null) {
			return fromIndex;
		}
		if (fromIndex == null) {
			return fromBlocks;
		}
		// On equal keys the block entry is preferred unless it holds only an end marker, so a long
		// string stored behind the marker stays reachable.
		int cmp = Arrays.compareUnsigned(fromBlocks.key, fromIndex.key);
		return cmp < 0 || (cmp == 0 && fromBlocks.value != null) ? fromBlocks : fromIndex;
	}

	/**
	 * Finds an entry with from &lt;= key &lt; to: starting at the block found
	 * by separator, take the first node inside the range.
	 * @param entry The global entry
	 * @param from Range start, inclusive
	 * @param to Range end, exclusive
	 * @return The candidate or null
	 * @throws IOException On read errors
	 */
	private BlockLookup searchBlocks(GlobalEntry entry, byte[] from, byte[] to) throws IOException {
		// -1 means from sorts below every separator, so the search starts at block 0.
		int blockIndex = GlobalIndex.findBlockIndex(entry, from);
		if (blockIndex < 0) {
			blockIndex = 0;
		}
		for (; blockIndex < entry.getBlockCount(); ++blockIndex) {
			// Separators ascend, so once a separator reaches to, neither this block nor any later
			// one holds a key in range.
			if (entry.compareBlockKey(blockIndex, to) >= 0) {
				return null;
			}
			// If no node of this block is at or above from, the search continues in the next
			// block.
			for (BlockEntry node : this.loadBlock(entry, blockIndex)) {
				byte[] key = node.getKey();
				if (Arrays.compareUnsigned(key, from) < 0) {
					continue;
				}
				// Nodes ascend, so the first node at or above to means nothing in the range
				// exists.
				if (Arrays.compareUnsigned(key, to) >= 0) {
					return null;
				}
				ValueInfo value = ValueInfo.of(node);
				// A block hit carries its value and the next node offset. Its value end is always
				// -1.
				return new BlockLookup(
					key, node.getOffset() + IndexReader.FRAME_HEADER,
					value.isEmpty() ? null : value,
					value.isEmpty() ? -1 : node.getValueOffset(), -1);
			}
		}
		return null;
	}

	/**
	 * Finds an F2 record with from &lt;= key &lt; to.
	 * @param entry The global entry
	 * @param from Range start, inclusive
	 * @param to Range end, exclusive
	 * @return The candidate or null
	 */
	private static BlockLookup searchNodes(GlobalEntry entry, byte[] from, byte[] to) {
		List<KeyEntry> records = entry.getRecords();
		int lo = 0;
		// Finds the first record whose key is not below from. match stays -1 when every key is
		// smaller or the list is empty.
		int hi = records.size() - 1;
		int match = -1;
		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			if (Arrays.compareUnsigned(records.get(mid).getKey(), from) >= 0) {
				match = mid;
				hi = mid - 1;
			} else {
				lo = mid + 1;
			}
		}
		if (match < 0) {
			return null;
		}
		KeyEntry node = records.get(match);
		// Only the smallest candidate needs checking against the exclusive upper bound.
		if (Arrays.compareUnsigned(node.getKey(), to) >= 0) {
			return null;
		}
		// An F2 hit carries no decoded value, only its value offset and end.
		return new BlockLookup(
			node.getKey(), node.getOffset() + IndexReader.FRAME_HEADER,
			null, node.getValueOffset(), node.getValueEnd());
	}

	/**
	 * Loads the nodes of a data block via the cache, reading and decoding the
	 * block on a cache miss.
	 * @param entry The global entry
	 * @param index The block index
	 * @return The block nodes in key order
	 * @throws IOException On read errors
	 */
	private List<BlockEntry> loadBlock(GlobalEntry entry, int index) throws IOException {
		long offset = entry.getBlockOffset(index);
		// The block offset identifies the block. A get also refreshes its LRU position.
		List<BlockEntry> cached = this.blockCache.get(offset);
		if (cached != null) {
			return cached;
		}
		byte[] frame = this.readFully(offset, entry.getBlockLength(index));
		List<BlockEntry> nodes = BlockReader.readNodes(frame, offset, entry.getPrefix());
		// loadCount counts cache misses, that is, actual block reads.
		++this.loadCount;
		this.blockCache.put(offset, nodes);
		return nodes;
	}

	/**
	 * Reads an exact number of bytes at a fixed offset.
	 * @param offset The position
	 * @param length The number of bytes
	 * @return The bytes
	 * @throws IOException On read errors or short reads
	 */
	private byte[] readFully(long offset, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		long pos = offset;
		// A positional read may return fewer bytes than requested, so it loops until the buffer is
		// full. The channel position is not changed.
		while (buffer.hasRemaining()) {
			int n = this.channel.read(buffer, pos);
			// -1 means end of file before length bytes were read.
			if (n < 0) {
				throw new GofException(
					pos, "S0.io.short",
					"file ends before " + length + " bytes at offset " + offset);
			}
			pos += n;
		}
		return buffer.array();
	}

	/**
	 * Builds the key from the global prefix and zero-separated source subscripts.
	 * @param entry The global entry
	 * @param sourceSubscripts The subscripts
	 * @return The indexed key without a trailing terminator
	 */
	private static byte[] buildKey(GlobalEntry entry, List<byte[]> sourceSubscripts) {
		byte[] prefix = entry.getPrefix();
		int length = prefix.length;
		// The first pass only sizes the array. For example, prefix P with subscripts [a, bc] gives
		// length 1 + 2 + 3 = 6: P 0 a 0 bc.
		for (byte[] subscript : sourceSubscripts) {
			length += 1 + subscript.length;
		}
		byte[] key = new byte[length];
		System.arraycopy(prefix, 0, key, 0, prefix.length);
		int p = prefix.length;
		for (byte[] subscript : sourceSubscripts) {
			key[p++] = 0;
			System.arraycopy(subscript, 0, key, p, subscript.length);
			p += subscript.length;
		}
		return key;
	}

	/**
	 * Returns a copy with an additional byte at the end.
	 * @param key The source bytes
	 * @param extra The added byte
	 * @return The new copy
	 */
	private static byte[] appendByte(byte[] key, byte extra) {
		byte[] result = Arrays.copyOf(key, key.length + 1);
		result[key.length] = extra;
		return result;
	}

	/** Frame header size in bytes. **/
	private static final int FRAME_HEADER = 4;
	/** Default capacity of the data block cache. **/
	public static final int INDEX_CACHE_SIZE = 256;
	/** Initial capacity of the block cache map. **/
	private static final int BLOCK_CACHE_CAPACITY = 64;
	/** Load factor of the block cache map. **/
	private static final float BLOCK_CACHE_LOAD_FACTOR = 0.75f;
	/** Maximum number of cached data blocks. **/
	final int cacheLimit;
}
