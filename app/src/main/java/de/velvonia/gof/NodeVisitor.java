package de.velvonia.gof;

/**
 * The per-node callback of the shared chain walk of {@link BlockReader}: node offset, the two raw
 * header words, the shared prefix length, the key suffix length, the flag bit, node start, node size,
 * filler length and the reconstructed key.
 */
@FunctionalInterface
interface NodeVisitor {
	/**
	 * Called once per node in section order; key is the full reconstructed key, not just the
	 * suffix.
	 */
	void node(long offset, int rsiz, int rsiz2, int cmpc, int keySz, boolean flags,
			int nodeStart, int nodeSize, int filler, byte[] key);
}
