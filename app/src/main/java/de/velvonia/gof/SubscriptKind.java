package de.velvonia.gof;

/**
 * The value type of a subscript.
 */
public enum SubscriptKind {

	/** a canonical number */
	NUMBER,
	/** a string */
	STRING,
	/** a string containing a wide character */
	WIDE,
	/** raw bytes without a textual representation */
	RAW;
}
