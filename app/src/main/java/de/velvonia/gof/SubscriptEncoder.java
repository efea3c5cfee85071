package de.velvonia.gof;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes a text string to the byte representation of a subscript.
 */
public final class SubscriptEncoder {

	/** lazily built table: wide character → encoded bytes. */
	private static volatile Map<Character, byte[]> CHAR_TABLE;

	private SubscriptEncoder() {}

	/**
	 * Encodes a text string to the byte representation of a subscript.
	 * <p>
	 * The input is either a canonical M number or a string; a single wide character is only allowed at
	 * the end and is looked up in the encoding table.
	 *
	 * @param subscript the text string (canonical M number or plain string)
	 * @return the byte representation
	 * @throws GofException if the string is empty or contains a character that cannot be encoded
	 */
	public static byte[] encode(String subscript) throws GofException {
		if (subscript.isEmpty()) {
			throw new GofException(0, "S6.enc.empty", "empty subscript is not allowed");
		}

		if (isCanonicalNumber(subscript)) {
			return encodeNumber(subscript);
		}

		if (subscript.isEmpty()) {
			throw new GofException(0, "S6.enc.empty", "empty subscript is not allowed");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < subscript.length(); i++) {
			char c = subscript.charAt(i);
			// A control character becomes two bytes, 0x03 and then the character plus 64; for
			// example 0x0A gives 03 4A.
			if (c < 0x20) {
				// control characters are escaped with a leading 3
				out.write(0x03);
				out.write(c + 64);
			} else if (c <= 0xFF) {
				// Characters 0x20..0xFF are shifted down by 28; for example 'A' (0x41) gives 0x25
				// and a space gives 0x04.
				out.write(c - 28);
			} else if (i == subscript.length() - 1) {
				byte[] entry = lookupWideEntry(c);
				if (entry == null) {
					throw new GofException(i, "S6.enc.wide", "no table entry for U+" + Integer.toHexString(c));
				}
				out.write(entry, 0, entry.length);
			} else {
				throw new GofException(i, "S6.enc.wide",
						"only a single wide character at the end of a subscript can be encoded (spike S-2)");
			}
		}
		byte[] bytes = out.toByteArray();
		// Characters 0x20..0x3B produce the bytes 0x04..0x1F, and a leading control character
		// always produces 0x03, so such strings get the 31 prefix; for example " " gives 1F 04,
		// while "A" stays 25.
		if ((bytes[0] & 0xFF) <= 0x1F) { // a low first byte gets a 31 prefix
			byte[] escaped = new byte[bytes.length + 1];
			escaped[0] = 31;
			System.arraycopy(bytes, 0, escaped, 1, bytes.length);
			return escaped;
		}
		return bytes;
	}

	/** @return <code>true</code> if the string is a canonical M number (no leading or trailing zeroes,
	 *  no exponent notation) */
	private static boolean isCanonicalNumber(String s) {
		if (s.isEmpty() || s.indexOf('E') >= 0 || s.indexOf('e') >= 0) {
			return false;
		}
		// Accepts "0", integers without leading zeroes and fractions without trailing zeroes, such
		// as ".5" or "-1.25"; rejects "01", "1.0", "1." and "-0".
		return s.matches("0|-?(([1-9][0-9]*)([.][0-9]*[1-9])?|[.][0-9]*[1-9])");
	}

	/** Encodes a canonical M number as an exponent byte followed by digit-pair bytes. */
	private static byte[] encodeNumber(String literal) throws GofException {
		if (!isCanonicalNumber(literal)) {
			throw new GofException(0, "S6.enc.number", "not a canonical number: " + literal);
		}
		if (literal.equals("0")) {
			return new byte[] { 0x10 };
		}
		boolean negative = literal.startsWith("-");

		// split the digits into integer and fraction part
		String digits = negative ? literal.substring(1) : literal;
		int dot = digits.indexOf('.');
		String intPart = (dot < 0) ? digits : digits.substring(0, dot);
		String fracPart = (dot < 0) ? "" : digits.substring(dot + 1);

		// pad the digits to whole pairs; exponent in digit pairs
		if (intPart.length() % 2 == 1) {
			intPart = "0" + intPart;
		}
		if (fracPart.length() % 2 == 1) {
			fracPart = fracPart + "0";
		}
		String d = intPart + fracPart;
		int exp = intPart.length() / 2 - 1;

		// remove leading (adjusting the exponent) and trailing zero pairs
		int start = 0;
		// At least one pair is always kept. Example ".0005": d "0005", exp -1, one leading pair is
		// stripped, so exp becomes -2 and the bytes are 16, 0xFF, 33.
		while (start < d.length() - 2 && d.startsWith("00", start)) {
			start += 2;
		}
		d = d.substring(start);
		exp -= start / 2;
		// Example "100": d "0100" becomes "01" with exp 1, giving 20, 29.
		while (d.length() > 2 && d.endsWith("00")) {
			d = d.substring(0, d.length() - 2);
		}

		// digits to pairs
		int[] pairs = new int[d.length() / 2];
		for (int p = 0; p < pairs.length; p++) {
			pairs[p] = Integer.parseInt(d.substring(2 * p, 2 * p + 2));
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!negative) {
			// Example "1" gives just 0x12, and "1.5" gives 0x12, 78.
			if (exp == 0 && pairs[0] == 1) { // leading pair 01 is folded into the exponent byte
				out.write(0x12);
				for (int i = 1; i < pairs.length; i++) {
					out.write(28 + pairs[i]);
				}
				return out.toByteArray();
			}
			encodeExponentPositive(out, exp, literal);
			for (int pair: pairs) {
				out.write(28 + pair);
			}
		} else {
			encodeExponentNegative(out, exp, literal);
			for (int i = 0; i < pairs.length; i++) {
				boolean last = (i == pairs.length - 1);
				// Negative digit pairs are mirrored: non-last bytes are even, and the last is odd,
				// which marks the end. Example "-12" gives 13, 203.
				int digitByte = (last ? 227 : 226) - 2 * pairs[i];
				out.write(digitByte);
			}
		}
		return out.toByteArray();
	}

	/** Writes the exponent bytes of a positive number. */
	private static void encodeExponentPositive(ByteArrayOutputStream out, int exp, String ctx) throws GofException {
		// exp 0..9 gives one byte 19..28. A larger exp writes 29 and then exp-9, so exp can reach
		// 264 at most.
		if (exp >= 0 && exp <= 9) {
			out.write(19 + exp);
		} else if (exp > 9) {
			int m = exp - 9;
			if (m > 255) {
				throw new GofException(0, "S6.enc.range", "exponent out of range: " + ctx);
			}
			out.write(29);
			out.write(m);
		} else if (exp == -1) {
			out.write(17);
		} else {
			// exp -2 and below writes 16 and then exp+1 as a signed byte, so exp can go down to
			// -129.
			int m = exp + 1;
			if (m < -128) {
				throw new GofException(0, "S6.enc.range", "exponent out of range: " + ctx);
			}
			out.write(16);
			out.write(m & 0xFF);
		}
	}

	/** Writes the exponent bytes of a negative number. */
	private static void encodeExponentNegative(ByteArrayOutputStream out, int exp, String ctx) throws GofException {
		// Same layout as the positive case with the bytes running the other way: exp 0..9 gives
		// 13..4.
		if (exp >= 0 && exp <= 9) {
			out.write(13 - exp);
		} else if (exp > 9) {
			// 3 is followed by 9-exp as a signed byte, so exp can reach 137 at most.
			int m = 9 - exp;
			if (m < -128) {
				throw new GofException(0, "S6.enc.range", "exponent out of range: " + ctx);
			}
			out.write(3);
			out.write(m & 0xFF);
		} else if (exp == -1) {
			out.write(14);
		} else {
			// exp -2 and below writes 15 and then -1-exp, so exp can go down to -128.
			int m = -1 - exp;
			if (m > 127) {
				throw new GofException(0, "S6.enc.range", "exponent out of range: " + ctx);
			}
			out.write(15);
			out.write(m);
		}
	}

	/** Looks up a wide character in the encoding table, building the table on first use. */
	private static byte[] lookupWideEntry(char c) {
		// The volatile field is read once into a local; the map is assigned only after it is fully
		// filled and is never modified afterwards, so the unlocked path never sees a partial
		// table.
		Map<Character, byte[]> table = CHAR_TABLE;
		if (table == null) {
			synchronized (SubscriptEncoder.class) {
				if (CHAR_TABLE == null) {
					Map<Character, byte[]> m = new HashMap<>(131072);
					// Keys are stored as char so that they match the char passed to get below.
					EncodingTable.forEachEntry((cp, bytes) -> m.put((char) (int) cp, bytes));
					CHAR_TABLE = m;
				}
				table = CHAR_TABLE;
			}
		}
		return table.get(c);
	}
}
