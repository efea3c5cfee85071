package de.velvonia.mgr;

/**
 * Enumeration of supported hash algorithms.
 *
 * Each constant carries a display name, a lower-case algorithm identifier,
 * the expected digest length and a deprecation flag.
 *
 * The constants are ordered from the strongest to the weakest algorithm.
 */
public enum HashAlgorithm {

	/**
	 * SHA-512 algorithm.
	 * Produces a 512-bit (128 hexadecimal characters) hash.
	 */
	SHA_512("SHA-512", "sha512", 128, false),

	/**
	 * SHA-256 algorithm.
	 * Produces a 256-bit (64 hexadecimal characters) hash.
	 */
	SHA_256("SHA-256", "sha256", 64, false),

	/**
	 * SHA-1 algorithm.
	 * Produces a 160-bit (40 hexadecimal characters) hash.
	 * <p>
	 * <b>Security Note:</b> SHA-1 is cryptographically broken and is marked as deprecated.
	 */
	SHA_1("SHA-1", "sha1", 40, true);

	/**
	 * Human-readable display name (e.g., "SHA-512").
	 */
	private final String displayName;

	/**
	 * Lower-case algorithm identifier (e.g., "sha512", "sha256", "sha1").
	 * <p>
	 * Note: This differs from the display name (e.g., "sha512" vs "SHA-512").
	 */
	private final String algorithmId;

	/**
	 * Expected digest length in hexadecimal characters.
	 * <p>
	 * Examples:
	 * <ul>
	 *   <li>SHA-512: 128 characters (512 bits)</li>
	 *   <li>SHA-256: 64 characters (256 bits)</li>
	 *   <li>SHA-1: 40 characters (160 bits)</li>
	 * </ul>
	 */
	private final int digestLength;

	/**
	 * Indicates whether this hash algorithm is considered deprecated or insecure.
	 * Currently only SHA-1 is marked as deprecated.
	 */
	private final boolean deprecated;

	/**
	 * Constructor for enum constants.
	 *
	 * @param displayName   human-readable display name
	 * @param algorithmId   lower-case algorithm identifier
	 * @param digestLength  expected digest length in hexadecimal characters
	 * @param deprecated    whether this algorithm is considered insecure or deprecated
	 */
	HashAlgorithm(String displayName, String algorithmId, int digestLength, boolean deprecated) {
		this.displayName = displayName;
		this.algorithmId = algorithmId;
		// The hex length is the bit size divided by 4: 512 / 4 = 128, 256 / 4 = 64, 160 / 4 = 40.
		this.digestLength = digestLength;
		this.deprecated = deprecated;
	}

	/**
	 * Returns the human-readable display name for this algorithm.
	 *
	 * @return the display name (e.g., "SHA-512", "SHA-256", "SHA-1")
	 */
	public final String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Returns the lower-case algorithm identifier.
	 *
	 * @return the algorithm identifier (e.g., "sha512", "sha256", "sha1")
	 */
	public final String getAlgorithmId() {
		// This is neither the constant name nor the display name. SHA_256 carries 'sha256' here
		// and 'SHA-256' as its display name.
		return this.algorithmId;
	}

	/**
	 * Returns the expected digest length in hexadecimal characters.
	 * <p>
	 * Examples:
	 * <ul>
	 *   <li>SHA-512: 128 hexadecimal characters</li>
	 *   <li>SHA-256: 64 hexadecimal characters</li>
	 *   <li>SHA-1: 40 hexadecimal characters</li>
	 * </ul>
	 *
	 * @return the expected digest length in hexadecimal characters
	 */
	public final int getDigestLength() {
		// This is twice the digest size in bytes, since each byte takes two hex characters: 64
		// bytes give 128.
		return this.digestLength;
	}

	/**
	 * Returns whether this hash algorithm is considered deprecated or insecure.
	 * <p>
	 * Currently, only SHA-1 is marked as deprecated.
	 *
	 * @return {@code true} if this algorithm is deprecated or insecure,
	 *         {@code false} if it is considered secure
	 */
	public final boolean isDeprecated() {
		// Fixed per constant; only SHA_1 passes true.
		return this.deprecated;
	}

	/**
	 * Returns the display name as the string representation.
	 *
	 * @return the display name (e.g., "SHA-512")
	 */
	@Override
	public final String toString() {
		// name() stays 'SHA_512' while this returns 'SHA-512', so valueOf(toString()) throws
		// IllegalArgumentException instead of finding the constant.
		return this.displayName;
	}
}
