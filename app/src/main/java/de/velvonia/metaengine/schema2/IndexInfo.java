package de.velvonia.metaengine.schema2;

import java.util.Map;
import java.util.TreeMap;

/**
 * Intermediate of the index determination: column list and uniqueness of one index while the
 * {@code getIndexInfo} result set is read.
 */
final class IndexInfo
{
	/**
	 * TreeMap keeps columns in ORDINAL_POSITION order whatever the row order.
	 */
	final Map<Short, String> columns = new TreeMap<>();
	boolean unique;
}
