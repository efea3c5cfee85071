package de.velvonia.gof;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The section reader: walks the node chain of a concatenated block byte array, reconstructs the keys
 * (<code>prev[0..cmpc) + suffix</code>) and checks the chain.
 */
public final class BlockReader {

	/**
	 * Reads all node entries of a global section.
	 * <p>All checks must succeed before the first entry is returned.
	 *
	 * @param section the flat block payload of a section
	 * @param offset the file offset of the array start (for error diagnosis)
	 * @param globalName the expected global name (<jk>null</jk> = do not check)
	 * @return the reconstructed entries in section order
	 * @throws GofException on a broken chain, a sort violation or a name mismatch
	 */
	public static List<BlockEntry> readNodes(byte[] section, long offset, byte[] globalName) throws GofException {
		List<BlockEntry> entries = new ArrayList<>();
		walkNodes(section, offset, globalName, (nodeOffset, rsiz, rsiz2, cmpc, keySz, flags, nodeStart, nodeSize, filler, key) -> {
			int keyPos = nodeStart + 4;
			int keyEnd = keyPos + keySz;
			int fillerEnd = keyEnd + filler;
			byte[] keyRemainder = Arrays.copyOfRange(section, keyPos, keyEnd);
			byte[] fillerBytes = Arrays.copyOfRange(section, keyEnd, fillerEnd);
			// The payload runs from after the filler to the node end, so it does not include the
			// header, the key suffix or the filler.
			byte[] payload = Arrays.copyOfRange(section, fillerEnd, nodeStart + nodeSize);
			entries.add(new BlockEntry(nodeOffset, rsiz, rsiz2, cmpc,
					keySz, flags, keyRemainder, fillerBytes, payload, key));
		});
		return entries;
	}

	/**
	 * The non-collecting counterpart of {@link #readNodes(byte[], long, byte[]) readNodes}: walks the
	 * node chain with the same checks but keeps only the counts and the first and last key.
	 *
	 * @param section the flat block payload of a section
	 * @param offset the file offset of the array start (for error diagnosis)
	 * @param globalName the expected global name (<jk>null</jk> = do not check)
	 * @return the chain summary
	 * @throws GofException on a broken chain, a sort violation or a name mismatch
	 */
	public static SectionSummary summarize(byte[] section, long offset, byte[] globalName) throws GofException {
		// These are one-slot arrays because the lambda cannot assign locals. entries[0] counts all
		// nodes and entries[1] counts cells; boundary holds the first and last key.
		int[] entries = new int[2];
		byte[][] boundary = new byte[2][];
		walkNodes(section, offset, globalName, (nodeOffset, rsiz, rsiz2, cmpc, keySz, flags, nodeStart, nodeSize, filler, key) -> {
			if (entries[0] == 0) {
				boundary[0] = key;
			}
			entries[0]++;
			int recOff = nodeStart + 4 + keySz + filler;
			// a flagged node whose record is the single byte 7 is not counted as a cell
			boolean endMarker = flags && nodeStart + nodeSize - recOff == 1
					&& (section[recOff] & 0xFF) == 7;
			if (!endMarker) {
				entries[1]++;
			}
			boundary[1] = key;
		});
		// An empty section yields zero counts and empty first and last keys.
		byte[] first = boundary[0] != null ? boundary[0] : new byte[0];
		byte[] last = boundary[1] != null ? boundary[1] : new byte[0];
		return new SectionSummary(entries[0], entries[1], first, last);
	}

	/** The shared chain walk of {@link #readNodes(byte[], long, byte[]) readNodes} and
	 *  {@link #summarize(byte[], long, byte[]) summarize}: node layout, key reconstruction and all checks. */
	private static void walkNodes(byte[] section, long offset, byte[] globalName, NodeVisitor visitor) throws GofException {
		// Together with nodeSize always being a multiple of 4, this keeps every nodeStart
		// 4-aligned.
		if (section.length % 4 != 0) {
			throw new GofException(offset + section.length, "S5.block.align",
					"block length " + section.length + " is not a multiple of 4");
		}
		byte[] prev = new byte[0];
		boolean first = true;
		for (int nodeStart = 0; nodeStart < section.length;) {
			long nodeOffset = offset + nodeStart;
			if (nodeStart + 4 > section.length) {
				throw new GofException(nodeOffset, "S5.node.header", "node header runs past the block end", peekBytes(section, nodeStart));
			}
			int rsiz  = readUnsignedShort(section, nodeStart);
			int rsiz2 = readUnsignedShort(section, nodeStart + 2);
			// Example: words 0x2014 and 0x00C0 give size 20, shared 1, key suffix 3, no flag,
			// filler 0. A size of 23 would give filler 3 and nodeSize 20.
			int bSiz  = rsiz & 0x1FFF; // bits 0..12 of the first word: size field
			int cmpc  = rsiz >>> 13 | (rsiz2 & 0x3F) << 3; // bits 13..15 of the first and 0..5 of the second word: shared prefix length
			int keySz = rsiz2 >>> 6 & 0x1FF; // bits 6..14: key suffix length
			boolean flags = rsiz2 >>> 15 != 0; // bit 15
			int filler = bSiz & 3;  // the low two bits of the size field give the filler length
			int nodeSize = bSiz - filler;
			// This guarantees nodeSize >= 4, so nodeStart always advances and the loop ends.
			if (nodeSize < 4 + keySz + filler) {
				throw new GofException(nodeOffset, "S5.node.size",
						"size field " + bSiz + " too small for header+key(" + keySz + ")+filler(" + filler + ")",
						peekBytes(section, nodeStart));
			}

			if (nodeStart + nodeSize > section.length) {
				throw new GofException(nodeOffset, "S5.node.overrun",
						"node of " + nodeSize + " bytes runs past the block end", peekBytes(section, nodeStart));
			}

			// The first node has no previous key to share a prefix with.
			if (first && cmpc != 0) {
				throw new GofException(nodeOffset, "S5.node.first_shared",
						"first node of the block has shared=" + cmpc, peekBytes(section, nodeStart));
			}

			if (cmpc > prev.length) {
				throw new GofException(nodeOffset, "S5.node.shared",
						"shared=" + cmpc + " exceeds the previous key length " + prev.length, peekBytes(section, nodeStart));
			}

			// key reconstruction: prev[0..cmpc) + suffix
			int keyPos = nodeStart + 4;
			byte[] key = new byte[cmpc + keySz];
			System.arraycopy(prev, 0, key, 0, cmpc);
			System.arraycopy(section, keyPos, key, cmpc, keySz);

			// strictly ascending keys, compared byte-wise unsigned
			if (!first && Arrays.compareUnsigned(key, prev) <= 0) {
				throw new GofException(nodeOffset, "S5.node.order", "keys are not strictly ascending", peekBytes(section, nodeStart));
			}

			// The key reduced by GlobalNames.trimNul must equal the expected name exactly.
			if (globalName != null && !Arrays.equals(GlobalNames.trimNul(key), globalName)) {
				throw new GofException(nodeOffset, "S5.key.name_mismatch", "node global name does not match the section's global", key);
			}

			// The visitor runs only after this node's checks pass. Earlier nodes have already been
			// visited when a later node fails.
			visitor.node(nodeOffset, rsiz, rsiz2, cmpc, keySz, flags, nodeStart, nodeSize, filler, key);
			// The full reconstructed key becomes the prefix source for the next node.
			prev = key;
			first = false;
			nodeStart += nodeSize;
		}
	}

	private static int readUnsignedShort(byte[] b, int i) {
		// Little-endian: the bytes 14 20 give 0x2014.
		return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
	}

	private static byte[] peekBytes(byte[] b, int i) {
		// This returns up to 8 bytes, fewer near the end of the array.
		return Arrays.copyOfRange(b, i, Math.min(b.length, i + 8));
	}
}
