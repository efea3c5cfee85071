package de.velvonia.metaengine.schema2;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Normalized usage statistics of a database: reads and writes per index, row changes per
 * table. Writes the source does not count are stored as a negative counter, so that they are
 * told apart from a recorded count.
 */
final class IndexUsageStats
{
	/**
	 * Values are {reads, writes}; writes are -1 when the source does not count them.
	 */
	private final Map<String, long[]> indexStats = new LinkedHashMap<>();
	private final Map<String, Long> tableRowChanges = new LinkedHashMap<>();

	/**
	 * Records the usage statistics of one index.
	 * 
	 * @param schema
	 *            schema of the table
	 * @param table
	 *            table name
	 * @param index
	 *            index name (a {@code null} index name is ignored)
	 * @param reads
	 *            recorded reads
	 * @param writes
	 *            recorded writes, {@code null} when the source does not count writes
	 */
	final void putIndexStats(String schema, String table, String index, long reads, Long writes)
	{
		if (index == null)
		{
			return;
		}
		// A second entry for the same key replaces the first.
		this.indexStats.put(indexKey(schema, table, index), new long[]
		{ reads, writes == null ? -1 : writes });
	}

	/**
	 * Records the row changes of one table.
	 * 
	 * @param schema
	 *            schema of the table
	 * @param table
	 *            table name
	 * @param changes
	 *            recorded changes of the table
	 */
	final void putTableRowChanges(String schema, String table, long changes)
	{
		this.tableRowChanges.put(tableKey(schema, table), changes);
	}

	/**
	 * @param schema
	 *            schema of the table
	 * @param table
	 *            table name
	 * @param index
	 *            index name
	 * @return recorded reads of the index, {@code null} when nothing was recorded
	 */
	final Long getIndexReads(String schema, String table, String index)
	{
		long[] v = this.indexStats.get(indexKey(schema, table, index));
		return v == null ? null : v[0];
	}

	/**
	 * @param schema
	 *            schema of the table
	 * @param table
	 *            table name
	 * @param index
	 *            index name
	 * @return recorded writes of the index, {@code null} when the source does not count them
	 *         or nothing was recorded
	 */
	final Long getIndexWrites(String schema, String table, String index)
	{
		long[] v = this.indexStats.get(indexKey(schema, table, index));
		// A negative writes slot is the "not counted" marker and gives null.
		return v == null || v[1] < 0 ? null : v[1];
	}

	/**
	 * @param schema
	 *            schema of the table
	 * @param table
	 *            table name
	 * @return recorded changes of the table, {@code null} when nothing was recorded
	 */
	final Long getTableRowChanges(String schema, String table)
	{
		return this.tableRowChanges.get(tableKey(schema, table));
	}

	private static String tableKey(String s, String t)
	{
		// Keys are case-insensitive and null parts become empty. Example: ("public", "Orders")
		// gives "PUBLIC ORDERS".
		return upperOrEmpty(s) + " " + upperOrEmpty(t);
	}

	private static String indexKey(String s, String t, String i)
	{
		// Example: ("public", "Orders", "orders_pk") gives "PUBLIC ORDERS ORDERS_PK".
		return tableKey(s, t) + " " + upperOrEmpty(i);
	}

	private static String upperOrEmpty(String s)
	{
		return s == null ? "" : s.toUpperCase(Locale.ROOT);
	}
}
