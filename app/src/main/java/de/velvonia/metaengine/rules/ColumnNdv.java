package de.velvonia.metaengine.rules;

/**
 * A column that carries an index, together with its distinct-value estimate from the
 * optimiser statistics.
 */
final class ColumnNdv {

	/**
	 * Immutable. sampledColumns builds it only with a non-negative estimate.
	 */
	final String columnName;
	final long distinctCount;

	/**
	 * Creates the value object.
	 *
	 * @param columnName name of the column
	 * @param distinctCount distinct-value estimate from the optimiser statistics
	 */
	ColumnNdv(final String columnName, final long distinctCount) {
		this.columnName = columnName;
		this.distinctCount = distinctCount;
	}
}
