/*
 * Builds small GOF files in memory and checks that GofReader, GlobalIndex and IndexReader read
 * them back, along with the subscript byte encoding. The helpers build bytes from the bottom up:
 * enc and key make keys, block packs prefix-compressed nodes, rec wraps payloads into records, and
 * example assembles a whole file. Each test writes its bytes under the temporary folder through
 * write and then opens them. Every GlobalIndex.open call gets a cancellation supplier, which
 * answers false except where cancellation itself is tested.
 */
package de.velvonia.gof;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * GofReader, GlobalIndex and IndexReader on small GOF files written byte by byte (records: type byte, u32 LE
 * payload length, payload), and SubscriptEncoder.
 */
class GofReadersTest {

	@TempDir
	Path dir;
	/**
	 * Keeps file names unique within one test, since several tests write more than one file.
	 */
	int files;

	/**
	 * The end-of-file record is type 9 with an empty payload, so it is five bytes in all.
	 */
	static final byte[] EOF = rec(9, new byte[0]);

	static byte[] latin(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	/**
	 * Writes the type byte, then the payload length as four little-endian bytes; a 300-byte
	 * payload gives the length bytes 2C 01 00 00.
	 */
	static byte[] rec(int type, byte[] payload) {
		int n = payload.length;
		return cat(new byte[] { (byte) type, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) }, payload);
	}

	static byte[] enc(String subscript) throws GofException {
		return SubscriptEncoder.encode(subscript);
	}

	/** prefix ( 00 subscript )* */
	static byte[] key(String global, String... subscripts) throws GofException {
		// The global name comes first, and each subscript adds a zero separator and its encoded
		// bytes, so key("ABC", "1") is 41 42 43 00 12.
		byte[] key = latin(global);
		for (String s : subscripts) {
			key = cat(key, new byte[1], enc(s));
		}
		return key;
	}

	/** A data-block payload from key/value pairs in the given order; a null value writes a flagged end marker 07. */
	static byte[] block(Object... keyValues) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] prev = new byte[0];
		for (int i = 0; i < keyValues.length; i += 2) {
			byte[] key = (byte[]) keyValues[i];
			boolean marker = keyValues[i + 1] == null;
			byte[] value = marker ? new byte[] { 7 } : latin((String) keyValues[i + 1]);
			// cmpc counts the leading bytes this key shares with the previous key in the block,
			// and only the rest is written; prev starts empty, so the first key of each block is
			// written whole.
			int cmpc = 0;
			while (cmpc < Math.min(prev.length, key.length) && prev[cmpc] == key[cmpc]) {
				cmpc++;
			}
			int keySz = key.length - cmpc;
			// filler pads header, key suffix and value to a multiple of four: for ^XY="v" it is (4
			// - 7 % 4) % 4 = 1.
			int filler = (4 - (4 + keySz + value.length) % 4) % 4;
			// Two little-endian 16-bit header words: the first holds the size field, with the low
			// three bits of cmpc from bit 13; the second holds the remaining cmpc bits, keySz from
			// bit 6, and the end-marker flag at bit 15.
			int w0 = (4 + keySz + 2 * filler + value.length) | (cmpc & 7) << 13;
			int w1 = cmpc >> 3 | keySz << 6 | (marker ? 1 << 15 : 0);
			out.writeBytes(new byte[] { (byte) w0, (byte) (w0 >> 8), (byte) w1, (byte) (w1 >> 8) });
			out.write(key, cmpc, keySz);
			out.writeBytes(new byte[filler]);
			out.writeBytes(value);
			prev = key;
		}
		return out.toByteArray();
	}

	static byte[] head(String magic) {
		// Header records in order: type 0 magic, type 1 version 1 as two bytes, type 2
		// description, then type 3. They take 9 + 7 + 16 + 12 = 44 bytes, the data start asserted
		// later.
		return cat(rec(0, latin(magic)), rec(1, new byte[] { 1, 0 }), rec(2, latin("Test export")), rec(3, latin("\3ABC\2XY")));
	}

	static byte[] start(String global) {
		// A type-4 record opens a global: four zero bytes, then the name.
		return rec(4, cat(new byte[4], latin(global)));
	}

	/** The example of the format notes: ^ABC="root", ^ABC(1)="one", ^ABC(1,"x")="deep", ^ABC(2)="two",
	 *  ^ABC("A")=long string, ^XY="v"; with marker, a flagged end marker for ^ABC("A") sits in the second block. */
	static byte[] example(boolean marker) throws GofException {
		return cat(head("GOF1"), start("ABC\0\0\0"),
				rec(5, block(key("ABC"), "root", key("ABC", "1"), "one", key("ABC", "1", "x"), "deep")),
				rec(5, marker ? block(key("ABC", "2"), "two", key("ABC", "A"), null) : block(key("ABC", "2"), "two")),
				rec(6, key("ABC", "A")), rec(7, latin("LONG-STRING-VALUE")),
				start("XY"), rec(5, block(key("XY"), "v")), EOF);
	}

	Path write(byte[] bytes) throws IOException {
		// Files are named t0.gof, t1.gof and so on under the per-test folder.
		return Files.write(dir.resolve("t" + files++ + ".gof"), bytes);
	}

	static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	static List<String> subscripts(List<IndexMatch> page) {
		return page.stream().map(m -> hex(m.getSubscript())).toList();
	}

	static String value(IndexReader reader, String global, byte[]... path) throws IOException {
		// Looks up the full subscript path, requires an exact match, and decodes the value as
		// ISO-8859-1.
		IndexMatch match = reader.findEntry(global, List.of(path));
		assertTrue(match.isExact());
		return new String(reader.readValue(match).getData(), StandardCharsets.ISO_8859_1);
	}

	static void assertRule(String rule, Executable open) {
		// Passes only when open throws GofException carrying exactly the given rule name.
		assertEquals(rule, assertThrows(GofException.class, open).getRule());
	}

	Executable index(byte[] bytes) throws IOException {
		// Writes the bytes now but opens the index only when the returned Executable runs, so
		// assertThrows sees the failure of GlobalIndex.open itself.
		Path file = write(bytes);
		return () -> GlobalIndex.open(file, () -> false);
	}

	@Test
	void headerGlobalsAndIndex() throws IOException {
		byte[] bytes = example(false);
		assertEquals(182, bytes.length);
		Path file = write(bytes);
		try (GofReader reader = GofReader.open(file)) {
			assertEquals(1, reader.getHeader().getVersion());
			assertEquals("Test export", reader.getDescription());
			// The name written as ABC followed by three zero bytes still lists as ABC.
			assertEquals(List.of("ABC", "XY"), reader.getGlobalNames());
		}
		GlobalIndex index = GlobalIndex.open(file, () -> false);
		assertEquals(List.of("ABC", "XY"), index.listGlobals().stream().map(GlobalEntry::getName).toList());
		GlobalEntry abc = index.findGlobal("ABC");
		// blocks, keys, values, F2 records
		assertEquals(List.of(2L, 5L, 5L, 1L), List.of((long) abc.getBlockCount(), abc.getKeyCount(), abc.getValueCount(),
				(long) abc.getRecordCount()));
		// The data start 44 is the header size, and the EOF offset 177 is 182 minus the five-byte
		// EOF record.
		assertEquals(44, index.getDataStart());
		assertEquals(177, index.getEofOffset());
		// A supplier that answers true makes the index build stop with CancellationException.
		assertThrows(CancellationException.class, () -> GlobalIndex.open(file, () -> true));
	}

	@Test
	void childrenPageByPage() throws IOException {
		Path file = write(example(false));
		try (IndexReader reader = new IndexReader(file, GlobalIndex.open(file, () -> false))) {
			// With no parent path and no start subscript, the first page holds ^ABC(1) and
			// ^ABC(2), encoded 12 and 131e; ^ABC(1) has the child "x", and ^ABC(2) has no
			// children.
			List<IndexMatch> page = reader.scanEntries("ABC", List.of(), null, 2);
			assertEquals(List.of("12", "131e"), subscripts(page));
			assertTrue(page.get(0).hasChildren());
			assertFalse(page.get(1).hasChildren());
			// The next page starts after the subscript of the last entry.
			page = reader.scanEntries("ABC", List.of(), page.get(1).getSubscript(), 2);
			assertEquals(List.of("25"), subscripts(page));
			assertTrue(page.get(0).isExact());
			// After ^ABC("A"), encoded 25, no top-level subscript is left, so the page is empty.
			assertEquals(List.of(), reader.scanEntries("ABC", List.of(), page.get(0).getSubscript(), 2));
			// With enc("1") as the parent path, the scan lists the children of ^ABC(1): only "x",
			// encoded 5c.
			assertEquals(List.of("5c"), subscripts(reader.scanEntries("ABC", List.of(enc("1")), null, 10)));
		}
	}

	@Test
	void lookupAndValues() throws IOException {
		// Also with an end marker in a block for the key of the long string: the long string stays reachable.
		for (boolean marker : new boolean[] { false, true }) {
			Path file = write(example(marker));
			try (IndexReader reader = new IndexReader(file, GlobalIndex.open(file, () -> false))) {
				assertEquals("root", value(reader, "ABC"));
				assertEquals("one", value(reader, "ABC", enc("1")));
				assertEquals("deep", value(reader, "ABC", enc("1"), enc("x")));
				assertEquals("two", value(reader, "ABC", enc("2")));
				// In the marker variant the second block ends with a flagged node for this key,
				// yet the value still comes from the type-6 and type-7 records.
				assertEquals("LONG-STRING-VALUE", value(reader, "ABC", enc("A")));
				assertEquals("v", value(reader, "XY"));
				assertTrue(reader.findEntry("ABC", List.of(enc("1"))).hasChildren());
				// A subscript that never occurs gives null rather than an inexact match.
				assertNull(reader.findEntry("ABC", List.of(enc("3"))));
				assertEquals(List.of("12", "131e", "25"), subscripts(reader.scanEntries("ABC", List.of(), null, 10)));
			}
		}
	}

	@Test
	void rangeStatistics() throws IOException {
		Path file = write(example(false));
		try (IndexReader reader = new IndexReader(file, GlobalIndex.open(file, () -> false))) {
			// keys, values, F2 keys, bytes (node sizes, plus key and value length of a long string)
			assertEquals(List.of(5L, 5L, 1L, 74L), stats(reader.rangeStats("ABC", List.of())));
			// ^ABC(1) and ^ABC(1,"x") are 12-byte nodes: 4 + 2 + 3 + 3 and 4 + 2 + 2 + 4.
			assertEquals(List.of(2L, 2L, 0L, 24L), stats(reader.rangeStats("ABC", List.of(enc("1")))));
			// The long string counts its 5 key bytes plus 17 value bytes, 22 in all, and is the
			// only F2 key.
			assertEquals(List.of(1L, 1L, 1L, 22L), stats(reader.rangeStats("ABC", List.of(enc("A")))));
			// ^XY's 8 bytes are one node: 4 header bytes, 2 key bytes, 1 filler byte and the
			// 1-byte value.
			assertEquals(List.of(1L, 1L, 0L, 8L), stats(reader.rangeStats("XY", List.of())));
		}
	}

	static List<Long> stats(RangeStats s) {
		return List.of(s.getKeyCount(), s.getValueCount(), s.getF2KeyCount(), s.getByteCount());
	}

	@Test
	void formatErrorsNameTheirRule() throws IOException {
		byte[] badMagic = cat(head("GOF2"), EOF);
		// Both GofReader and GlobalIndex refuse the same wrong magic.
		assertRule("S4.magic", () -> GofReader.open(write(badMagic)));
		assertRule("S4.magic", index(badMagic));
		// A second type-2 record after the header and an unknown type 10 both break the record
		// sequence.
		assertRule("S3.record.sequence", index(cat(head("GOF1"), rec(2, latin("again")), EOF)));
		assertRule("S3.record.sequence", index(cat(head("GOF1"), rec(10, new byte[0]), EOF)));
		// Keys in a block must ascend, so 2 before 1 breaks the node order.
		assertRule("S5.node.order", index(cat(head("GOF1"), start("ABC"),
				rec(5, block(key("ABC", "2"), "two", key("ABC", "1"), "one")), EOF)));
		byte[] example = example(false);
		// Cutting off the last five bytes removes exactly the EOF record.
		assertRule("S3.eof.missing", index(Arrays.copyOf(example, example.length - EOF.length)));
	}

	@Test
	void subscriptEncoding() throws GofException {
		String[][] cases = { { "0", "10" }, { "1", "12" }, { "2", "131e" }, { "10", "1326" }, { "100", "141d" },
				{ "1.5", "124e" }, { ".5", "114e" }, { ".0005", "10ff21" }, { "-1", "0de1" }, { "-12", "0dcb" },
				{ "A", "25" }, { "x", "5c" }, { " ", "1f04" }, { "\n", "1f034a" } };
		for (String[] c : cases) {
			// Each input string doubles as the failure message, so a mismatch names its subscript.
			assertEquals(c[1], hex(SubscriptEncoder.encode(c[0])), c[0]);
		}
		// The wide-character table is empty, so a trailing wide character is refused.
		assertRule("S6.enc.wide", () -> SubscriptEncoder.encode("a\u20ac"));
	}
}
