package de.velvonia.gof;

import java.nio.file.Path;

/**
 * The formal file header kept by {@link GlobalIndex}. It holds nothing yet:
 * the magic and header records are checked by {@link GlobalIndex#open}
 * itself, and nothing reads the header from the index.
 * @see GofHeader
 */
final class IndexHeader {
	/**
	 * Returns the header of a file.
	 * @param file The GOF file
	 * @return The header
	 */
	static IndexHeader read(Path file) {
		return new IndexHeader();
	}

	/**
	 * Creates an empty header.
	 */
	private IndexHeader() {
	}
}
