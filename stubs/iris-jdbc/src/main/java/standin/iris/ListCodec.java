/*
 * Part of the stand-in for the InterSystems IRIS JDBC driver / native API: the $LIST binary format, written from
 * its documented shape. Not InterSystems' code.
 */
package standin.iris;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * $LIST encoding and decoding.
 *
 * <p>A list is a sequence of items. An item starts with its length: one byte L (1..255) counting the whole item
 * (this byte, the type byte and the data), or, for longer items, a 0 byte followed by a 2-byte little-endian length
 * of type byte plus data (or 0 0 0 and a 4-byte length). An item of length 1 is an empty ("undefined") item,
 * {@code $lb(,)}. Type bytes supported:</p>
 * <ul>
 * <li>1: 8-bit string (ISO-8859-1), 2: Unicode string (UTF-16 little endian);</li>
 * <li>4: integer &ge; 0, little endian, high zero bytes left out (0 has no data bytes); 5: negative integer, two's
 * complement little endian, high 0xFF bytes left out (-1 has no data bytes);</li>
 * <li>6 / 7: decimal, one signed exponent byte, then the mantissa as in type 4 / 5 (value = mantissa * 10^exp);</li>
 * <li>8: IEEE double, 8 bytes little endian (fewer bytes are read as the high bytes, the low ones zero).</li>
 * </ul>
 * Other type bytes are read as 8-bit strings. Items decode to String, Long, BigDecimal, Double or null (empty item).
 */
public final class ListCodec {

	private ListCodec() {
	}

	public static List<Object> decode(byte[] b) {
		List<Object> out = new ArrayList<>();
		int i = 0;
		while (i < b.length) {
			int len = b[i] & 0xFF;
			int head = 1;
			int dataLen;
			if (len == 0) {
				len = u(b, i + 1, 2);
				head = 3;
				if (len == 0) {
					len = u(b, i + 3, 4);
					head = 7;
				}
				dataLen = len - 1;
				len += head;
			} else {
				if (len == 1) {
					out.add(null);
					i++;
					continue;
				}
				dataLen = len - 2;
			}
			if (len < 2 || i + len > b.length) {
				throw new IllegalArgumentException("not a $LIST: item at byte " + i + " runs past the end");
			}
			int type = b[i + head] & 0xFF;
			int d = i + head + 1;
			out.add(switch (type) {
				case 2 -> new String(b, d, dataLen, StandardCharsets.UTF_16LE);
				case 4 -> integer(b, d, dataLen, false);
				case 5 -> integer(b, d, dataLen, true);
				case 6, 7 -> BigDecimal.valueOf(integer(b, d + 1, dataLen - 1, type == 7), -b[d]);
				case 8 -> {
					byte[] eight = new byte[8];
					System.arraycopy(b, d, eight, 8 - dataLen, dataLen);
					yield ByteBuffer.wrap(eight).order(ByteOrder.LITTLE_ENDIAN).getDouble();
				}
				default -> new String(b, d, dataLen, StandardCharsets.ISO_8859_1);
			});
			i += len;
		}
		return out;
	}

	private static int u(byte[] b, int at, int n) {
		if (at + n > b.length) {
			throw new IllegalArgumentException("not a $LIST: length at byte " + at + " runs past the end");
		}
		int v = 0;
		for (int k = n - 1; k >= 0; k--) {
			v = (v << 8) | (b[at + k] & 0xFF);
		}
		return v;
	}

	private static long integer(byte[] b, int at, int n, boolean negative) {
		long v = negative ? -1L : 0L;
		for (int k = 0; k < n; k++) {
			v &= ~(0xFFL << (8 * k));
			v |= (b[at + k] & 0xFFL) << (8 * k);
		}
		return v;
	}

	public static byte[] encode(List<?> items) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (Object item : items) {
			Object v = item;
			if (v instanceof BigDecimal d && d.signum() == 0) {
				v = 0L;
			} else if (v instanceof BigDecimal d && d.stripTrailingZeros().scale() <= 0 && d.stripTrailingZeros().precision() - d.stripTrailingZeros().scale() < 19) {
				v = d.longValueExact();
			}
			if (v == null) {
				out.write(1);
				continue;
			}
			int type;
			byte[] data;
			if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
				long n = ((Number) v).longValue();
				type = n < 0 ? 5 : 4;
				data = integerBytes(n);
			} else if (v instanceof BigDecimal d) {
				d = d.stripTrailingZeros();
				long mantissa = d.unscaledValue().longValueExact();
				type = mantissa < 0 ? 7 : 6;
				byte[] m = integerBytes(mantissa);
				data = new byte[m.length + 1];
				data[0] = (byte) -d.scale();
				System.arraycopy(m, 0, data, 1, m.length);
			} else if (v instanceof Double || v instanceof Float) {
				type = 8;
				data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(((Number) v).doubleValue()).array();
			} else {
				String s = v instanceof byte[] b ? new String(b, StandardCharsets.ISO_8859_1) : v.toString();
				boolean narrow = s.chars().allMatch(c -> c <= 0xFF);
				type = narrow ? 1 : 2;
				data = s.getBytes(narrow ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
			}
			if (data.length + 2 <= 255) {
				out.write(data.length + 2);
			} else if (data.length + 1 <= 0xFFFF) {
				out.write(0);
				out.write((data.length + 1) & 0xFF);
				out.write((data.length + 1) >> 8);
			} else {
				out.writeBytes(new byte[] { 0, 0, 0 });
				int n = data.length + 1;
				out.writeBytes(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
			}
			out.write(type);
			out.writeBytes(data);
		}
		return out.toByteArray();
	}

	private static byte[] integerBytes(long n) {
		byte[] le = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(n).array();
		int len = 8;
		byte skip = (byte) (n < 0 ? 0xFF : 0);
		while (len > 0 && le[len - 1] == skip) {
			len--;
		}
		byte[] out = new byte[len];
		System.arraycopy(le, 0, out, 0, len);
		return out;
	}

	/** Items as text: numbers in IRIS canonical form (e.g. .5, -1.25), empty items as null. */
	public static String[] strings(List<Object> items) {
		String[] out = new String[items.size()];
		for (int i = 0; i < out.length; i++) {
			Object v = items.get(i);
			out[i] = v == null ? null : v instanceof String s ? s : canonical(v);
		}
		return out;
	}

	static String canonical(Object number) {
		BigDecimal d = number instanceof BigDecimal b ? b : new BigDecimal(number.toString());
		String t = d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
		return t.startsWith("0.") ? t.substring(1) : t.startsWith("-0.") ? "-" + t.substring(2) : t;
	}

	/**
	 * Items of a literal {@code $lb(...)} / {@code $listbuild(...)}: "text" ("" for a quote), numbers, empty items,
	 * nested lists (as the string of their bytes).
	 */
	public static List<Object> parseLiteral(String text) {
		String t = text.strip();
		int open = t.indexOf('(');
		if (open < 0 || !t.endsWith(")") || !t.substring(0, open).strip().matches("(?i)\\$(lb|listbuild)")) {
			throw new IllegalArgumentException("not a $lb(...) literal: " + text);
		}
		String body = t.substring(open + 1, t.length() - 1);
		List<Object> out = new ArrayList<>();
		if (body.isBlank()) {
			return out;
		}
		int depth = 0;
		boolean quoted = false;
		int from = 0;
		for (int i = 0; i <= body.length(); i++) {
			char c = i < body.length() ? body.charAt(i) : ',';
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				String item = body.substring(from, i).strip();
				if (item.isEmpty()) {
					out.add(null);
				} else if (item.startsWith("\"")) {
					out.add(item.substring(1, item.length() - 1).replace("\"\"", "\""));
				} else if (item.startsWith("$")) {
					out.add(new String(encode(parseLiteral(item)), StandardCharsets.ISO_8859_1));
				} else {
					out.add(Sql.number(item));
				}
				from = i + 1;
			}
		}
		return out;
	}
}
