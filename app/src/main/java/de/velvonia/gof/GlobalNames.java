package de.velvonia.gof;

import java.util.Arrays;

/**
 * Helpers for NUL-padded global names.
 */
final class GlobalNames {
	/**
	 * Cuts the name at the first NUL byte.
	 * @param name The name with possible NUL padding
	 * @return The effective bytes without NUL
	 */
	static byte[] trimNul(byte[] name) {
		final int effectiveLength = indexOfNul(name);
		// Without a NUL the whole array is the name.
		return Arrays.copyOf(name, effectiveLength < 0 ? name.length : effectiveLength);
	}

	/**
	 * Rejects empty names and names with bytes other than letters, digits,
	 * '%' and '.' before the first NUL.
	 * @param name The raw name with possible NUL padding
	 * @param offset The absolute file offset of the name, used in the error
	 * @throws GofException On empty or disallowed names
	 */
	static void validate(byte[] name, long offset) throws GofException {
		final int nameEnd = indexOfNul(name);
		final int effectiveLength = nameEnd < 0 ? name.length : nameEnd;
		// An empty array, or a name starting with NUL, is rejected.
		if (effectiveLength == 0) {
			throw new GofException(
				offset, "S5.key.name", "empty global name", name);
		}
		for (int i = 0; i < effectiveLength; ++i) {
			// Masking to 0..255 makes bytes from 0x80 upward fail the ranges instead of comparing
			// as negative values.
			final int value = name[i] & 0xff;
			boolean allowed = (value >= '0' && value <= '9')
				|| (value >= 'A' && value <= 'Z')
				|| (value >= 'a' && value <= 'z')
				|| value == '%' || value == '.';
			if (!allowed) {
				// offset + i points at the offending byte, not at the name start.
				throw new GofException(
					offset + i, "S5.key.name_char",
					"byte 0x" + Integer.toHexString(value)
							+ " is not allowed in a global name", name);
			}
		}
	}

	/**
	 * Returns the offset of the first NUL byte.
	 * @param bytes The bytes to search
	 * @return Index of the first NUL, or -1 if none
	 */
	private static int indexOfNul(final byte[] bytes) {
		for (int i = 0; i < bytes.length; ++i) {
			if (bytes[i] == 0) {
				return i;
			}
		}
		return -1;
	}
}
