package de.velvonia.gof;

/**
 * The representation of a global value.
 */
public enum GlobalValueType {

	/** numeric value */
	NUMBER,
	/** string value */
	STRING,
	/** string value with a wide character */
	WIDE,
	/** undefined value */
	UNDEFINED,
	/** compact string value */
	COMPACT,
	/** double value */
	DOUBLE;
}
