package de.velvonia.mgr.querycloud;

/** Erkannter Spaltentyp einer CSV-Stichprobe. */
enum ColumnType
{
	/**
	 * Precedence is decided by the checks in inferColumnType, not by declaration order.
	 */
	BOOLEAN, INT, DOUBLE, TIMESTAMP, STRING
}
