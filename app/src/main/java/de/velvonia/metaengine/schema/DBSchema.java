/*
 * Models one schema of a connected database, with its tables, views, indexes and stored procedures
 * read through JDBC DatabaseMetaData. addTable files each table into a name-sorted table map or
 * view map, while setTables only stores the list; getTablesOnly and getViews copy the list into
 * the maps before returning them. Indexes and stored procedures are fetched once and cached, so
 * later calls return the first result whatever connection is passed. The name "*default*" marks a
 * schema without a real name, for which the metadata calls get null instead of a schema filter.
 */
package de.velvonia.metaengine.schema;

import de.velvonia.log.Log;
import de.melbedor.cachemonitor.config.Namespace;
import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DBSchema extends DBObject
{
	private static final Log LOG = Log.get(DBSchema.class);

	public static final String DEFAULT_SCHEMA_NAME = "*default*";

	private DBIndex[] _indexList;

	private String 	_namespace;

	private String 	_name;

	private String 	_upperName;

	/**
	 * Starts at 10 and only grows in addTable to the longest name seen, so getText pads every
	 * column to at least 10 characters.
	 */
	private int 	_maxTableNameSize = 10;

	private int 	_maxOwnerNameSize = 10;

	/**
	 * Keeps insertion order and may mix tables and views; the maps below are keyed by exact,
	 * case-sensitive name in sorted order.
	 */
	private List<DBTable> _tablesAsList;

	private Map<String, DBTable> _tableList;

	private Map<String, DBTable> _viewList;

	private Map<String, DBStoredPrecedure> _spList;
	
	public DBSchema(String namespace, String name)
	{
		this._namespace = namespace;
		this._name = name;
		this._upperName = name.toUpperCase();
	}

	public final void setTables(List<DBTable> tables)
	{
		this._tablesAsList = tables;
	}

	public final List<DBTable> getTables()
	{
		if (this._tablesAsList == null)
		{
			return Collections.emptyList();
		}
		return this._tablesAsList;
	}

	public final String getName()
	{
		return this._name;
	}

	/**
	 * The name must be non-null, since its length is read before any check. A name already present
	 * in either map is not added to the list again, but addInternal still replaces the map entry.
	 */
	public final void addTable(DBTable table)
	{
		if (table.getName().length() > this._maxTableNameSize)
		{
			this._maxTableNameSize = table.getName().length();
		}

		if ((table.getName() != null) && (table.getSchema() != null) && (table.getSchema().length() > this._maxOwnerNameSize))
		{
			this._maxOwnerNameSize = table.getSchema().length();
		}

		if (this._tablesAsList == null)
		{
			this._tablesAsList = new ArrayList<>();
		}

		if ((((this._tableList == null) || (!this._tableList.containsKey(table.getName())))) && (((this._viewList == null) || (!this._viewList.containsKey(table.getName())))))
		{
			this._tablesAsList.add(table);
		}

		addInternal(table);
	}

	private void addInternal(DBTable table)
	{
		if (table.isView())
		{
			if (this._viewList == null)
			{
				this._viewList = new TreeMap<>();
			}
			this._viewList.put(table.getName(), table);
		}
		else
		{
			if (this._tableList == null)
			{
				this._tableList = new TreeMap<>();
			}
			this._tableList.put(table.getName(), table);
		}
	}

	public final DBTable getTable(String name)
	{
		if (this._tableList == null)
		{
			return null;
		}
		return this._tableList.get(name);
	}

	/**
	 * Every list entry is filed into its map first, so tables given only through setTables show up
	 * here. Returns null, not an empty collection, when no table is known.
	 */
	public final Collection<DBTable> getTablesOnly()
	{
		if (this._tablesAsList != null)
		{
			for (Iterator<DBTable> iterator = this._tablesAsList.iterator(); iterator.hasNext(); )
			{
				DBTable table = iterator.next();
				addInternal(table);
			}
		}
		if (this._tableList == null)
		{
			return null;
		}
		return this._tableList.values();
	}

	public final Collection<DBTable> getViews()
	{
		if (this._tablesAsList != null)
		{
			for (Iterator<DBTable> iterator = this._tablesAsList.iterator(); iterator.hasNext(); )
			{
				DBTable table = iterator.next();
				addInternal(table);
			}
		}
		if (this._viewList == null)
		{
			return null;
		}
		return this._viewList.values();
	}

	public final DBTable getView(String name)
	{
		if (this._viewList == null)
		{
			return null;
		}
		return this._viewList.get(name);
	}
	
	/**
	 * Lists only entries in the table map, so views are left out, and tables set through setTables
	 * appear only after getTablesOnly or getViews has filed them. With width 10, table ORDERS is
	 * printed as "ORDERS" followed by four spaces.
	 */
	public final String getText()
	{
		Collection<DBTable> sortedTable = (this._tableList == null) ? Collections.<DBTable>emptyList() : this._tableList.values();

		Iterator<DBTable> iter = sortedTable.iterator();

		String text = " " + createString("TABLE_NAME", " ", this._maxTableNameSize) + "  " + createString("OWNER_NAME", " ", this._maxOwnerNameSize) + "\n";

		text = text + " " + createString("-", "-", this._maxTableNameSize) + "  " + createString("-", "-", this._maxOwnerNameSize) + "\n";

		while (iter.hasNext())
		{
			DBTable table = iter.next();

			text = text + " " + createString(table.getName(), " ", this._maxTableNameSize) + "  " + createString(table.getSchema(), " ", this._maxOwnerNameSize) + "\n";
		}
		return text;
	}

	/**
	 * Pads with the fill string up to the length but never truncates; "AB" with length 5 gives
	 * "AB" plus three fills, and the header line uses "-" to draw a full row of dashes.
	 */
	private static String createString(String text, String fill, int length)
	{
		if (text == null)
		{
			text = "[NULL]";
		}
		StringBuilder buf = new StringBuilder(text);
		for (int i = 0; i < length - text.length(); i++)
		{
			buf.append(fill);
		}
		return buf.toString();
	}

	/**
	 * Only tables in the table map are queried, and the first result is cached even if tables are
	 * added later. Passing approximate as true lets the driver return cached statistics.
	 */
	public final DBIndex[] getIndexes(Connection connection)
		throws SQLException
	{
		if (this._indexList != null)
		{
			return this._indexList;
		}

		Map<String, DBIndex> indexMap = new HashMap<>();
		DatabaseMetaData metaData = connection.getMetaData();

		for (Iterator<String> iterator = ((this._tableList == null) ? Collections.<String>emptySet() : this._tableList.keySet()).iterator(); iterator.hasNext(); )
		{
			String tblname = iterator.next();

			ResultSet rs = metaData.getIndexInfo(Namespace.isDefault(this._namespace) ? null : this._namespace, isDefault() ? null : this._name, tblname, false, true);

			while (rs.next())
			{
				String tname = rs.getString("TABLE_NAME");

				String iname = rs.getString("INDEX_NAME");

				String asc_desc = rs.getString("ASC_OR_DESC");

				// Statistic rows describe the table rather than an index column, so they are
				// skipped.
				if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic)
				{
					continue;
				}

				short ordinal = rs.getShort("ORDINAL_POSITION");

				int pages = rs.getInt("PAGES");

				String column_name = rs.getString("COLUMN_NAME");

				boolean nonunique = rs.getBoolean("NON_UNIQUE");

				// The key joins table and index name so that equal index names on different tables
				// stay separate indexes.
				String key = tname + ":" + iname;
				DBIndex index = indexMap.get(key);
				if (index == null)
				{
					index = new DBIndex(this._namespace, this._name, tname, iname, true, !nonunique, false);

					indexMap.put(key, index);
				}
				// A null sort order counts as ascending; any value other than "A" maps to DESC (1).
				int asc = 0;
				if (asc_desc != null && !asc_desc.equals("A"))
				{
					asc = 1;
				}
				index._columns.add(new DBIndexColumn(column_name, asc, ordinal, pages));
			}

			rs.close();
		}

		this._indexList = indexMap.values().toArray(new DBIndex[indexMap.size()]);

		Arrays.sort(this._indexList);

		return this._indexList;
	}

	/**
	 * A schema is dropped only when the namespace is non-null and does not start with "%", the
	 * server is neither a JDBC connection nor showing system objects, and the schema name starts
	 * with "%". On QueryCloudV2 servers a schema named "metadata" in any case is also dropped
	 * unless system objects are shown.
	 */
	public static List<DBSchema> getSchemaList(Server server, Connection con, String namespace)
		throws SQLException
	{
		DatabaseMetaData dbmeta = con.getMetaData();

		List<DBSchema> result = new ArrayList<>();
		try
		{
			ResultSet rs = dbmeta.getSchemas();
	
			while (rs.next())
			{
				String schemaName = rs.getString(1);
				if ((namespace == null)
					|| (namespace.startsWith("%"))
					|| (server.isJDBCConnection())
					|| (server.isShowSystemsObjects())
					|| (schemaName == null)
					|| (!schemaName.startsWith("%")))
				{
					if ((!server.isQueryCloudV2())
						|| (server.isShowSystemsObjects())
						|| (!"metadata".equalsIgnoreCase(schemaName)))
					{
						result.add(new DBSchema(namespace, schemaName));
					}
				}
			}
			rs.close();
		}
		catch (UnsupportedOperationException ex) {}

		// When the driver lists no schema or does not support the call, a single "*default*"
		// schema stands for the whole namespace.
		if (result.size() == 0)
		{
			result.add(new DBSchema(namespace, "*default*"));
		}
		return result;
	}

	/**
	 * Filters by the namespace and schema name passed in, not by this schema's own fields. Names
	 * are stored upper-cased, so a lookup must use upper case. On SQLException the warning is
	 * logged and the partly filled map stays cached, so later calls never retry.
	 */
	public final Map<String, DBStoredPrecedure> getStoredPrecedures(Connection connection, String namespace, String schemaName)
	{
		if (this._spList == null)
		{
			this._spList = new HashMap<>();
			try
			{
				String namespaceOrCatalog = Namespace.isDefault(namespace) ? null : namespace;

				String schemaOrOwner = isDefault(schemaName) ? null : schemaName;
	
				ResultSet rs = connection.getMetaData().getProcedures(namespaceOrCatalog, schemaOrOwner, "%");

				try
				{
					while (rs.next())
					{
						String procedureName = rs.getString("PROCEDURE_NAME");
						this._spList.put(procedureName.toUpperCase(), new DBStoredPrecedure(schemaName, procedureName));
					}
				}
				finally
				{
					rs.close();
				}
			}
			catch (SQLException ex)
			{
				LOG.warn("Could not load stored procedures for schema {}", this._name, ex);
			}
		}
		
		return this._spList;
	}

	/**
	 * Turns true once setTables or addTable has supplied a list, even an empty one.
	 */
	public final boolean hasTablesLoaded()
	{
		if (this._tablesAsList != null)
		{
			return true;
		}
		return false;
	}

	public final String getUpperName()
	{
		return this._upperName;
	}

	public final boolean isDefault()
	{
		return this._name.equals(DEFAULT_SCHEMA_NAME);
	}

	public static boolean isDefault(String name)
	{
		return name.equals(DEFAULT_SCHEMA_NAME);
	}
}
