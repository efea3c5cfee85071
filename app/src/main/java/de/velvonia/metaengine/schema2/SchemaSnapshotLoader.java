package de.velvonia.metaengine.schema2;

import de.velvonia.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Builds a {@link Catalog} for one namespace out of JDBC metadata and an optional index-usage
 * snapshot.
 */
public class SchemaSnapshotLoader
{
	/**
	 * Loader output goes to this class's log: table counts, cancellation and per-table read
	 * failures.
	 */
	private static final Log LOG = Log.get(SchemaSnapshotLoader.class);

	/**
	 * System schemas that are skipped, together with their sub-schemas, unless system schemas
	 * are requested.
	 */
	private static final Set<String> SYSTEM_SCHEMAS = Set.of("ENS", "ENSLIB", "ENSPORTAL", "HS", "HSLIB", "HSSYS",
			"INFORMATION_SCHEMA", "DEEPSEE");

	private final boolean includeSystemSchemas;

	/**
	 * @param includeSystemSchemas
	 *            whether to include the system schemas in the metadata load as well
	 */
	public SchemaSnapshotLoader(boolean includeSystemSchemas)
	{
		super();
		this.includeSystemSchemas = includeSystemSchemas;
	}

	/**
	 * Loads the structure.
	 * 
	 * @param connection
	 *            active JDBC connection
	 * @param namespace
	 *            name of the namespace
	 * @param interSystems
	 *            {@code true} for an InterSystems server; then neither the database dialect nor the
	 *            index usage statistics are read
	 * @param cancelled
	 *            cancel check, asked between the single tables
	 * @param profile
	 *            scan profile, {@code null} is interpreted as the standard profile
	 * @param progress
	 *            report target, {@code null} is interpreted as {@code NONE}
	 * @return the loaded catalog
	 * @throws SQLException
	 *             on an error while reading the metadata
	 */
	public Catalog load(Connection connection, String namespace, boolean interSystems,
			BooleanSupplier cancelled, ScanProfile profile, ProgressListener progress) throws SQLException
	{
		// From here on, the profile and the progress target are never null.
		ScanProfile effective = profile == null ? ScanProfile.standard() : profile;
		ProgressListener report = progress == null ? ProgressListener.NONE : progress;
		DatabaseMetaData dbmd = connection.getMetaData();

		CatalogBuilder catalog = Catalog.builder(namespace, interSystems).setProfile(effective);
		// On InterSystems no dialect is detected. loadIndexUsage then returns null, and the
		// catalog's dialect is stored as null.
		String dialect = interSystems ? null : detectDialect(dbmd);
		catalog.setDialect(dialect);
		// Usage statistics need two things: no InterSystems server, and a profile that allows T1_WORKLOAD.
		// A null usage means no read/write counts on indexes and no table version below.
		IndexUsageStats usage = interSystems || !effective.allowsLevel(ProfileLevel.T1_WORKLOAD) ? null
				: loadIndexUsage(connection, dialect, catalog);
		// The whole table list is read before the loop so the progress total is known. The
		// skipped-table counts land on the catalog before any table is added.
		List<String[]> tables = listTables(dbmd, catalog, effective);

		LOG.info("Loading schema snapshot of namespace {} with profile {}: {} tables to inspect", namespace,
				effective, tables.size());
		report.update(ScanPhase.CATALOG, 0, tables.size());
		int done = 0;
		for (String[] row : tables)
		{
			// Cancellation is checked only between tables. A table already started is always
			// finished and added, so a cancelled load returns the tables done so far.
			if (cancelled.getAsBoolean())
			{
				LOG.info("Schema snapshot of namespace {} cancelled after {} tables", namespace, done);
				break; // return partial metadata
			}
			// A null TABLE_TYPE is not "VIEW", so the table is not marked as a view.
			TableBuilder table = Table.builder(row[0], row[1]).setView("VIEW".equalsIgnoreCase(row[2]));

			// A failure here keeps the columns read so far. The table is still added and the loop
			// goes on with the next table.
			try (ResultSet cols = dbmd.getColumns(null, row[0], row[1], null))
			{
				while (cols.next())
				{
					table.addColumn(new Column(cols.getString("COLUMN_NAME"), cols.getInt("DATA_TYPE"),
							cols.getString("TYPE_NAME"), cols.getInt("COLUMN_SIZE"), cols.getInt("DECIMAL_DIGITS"),
							null, readNullable(cols)));
				}
			}
			catch (SQLException e)
			{
				LOG.warn("Could not read columns of {}.{}", row[0], row[1], e);
			}

			Map<String, IndexInfo> foundIndexes = new LinkedHashMap<>();
			boolean indexesRead = true;
			// unique=false requests all indexes, not only unique ones; approximate=true lets the
			// driver return cached statistics.
			try (ResultSet ix = dbmd.getIndexInfo(null, row[0], row[1], false, true))
			{
				while (ix.next())
				{
					String name = ix.getString("INDEX_NAME");
					String column = ix.getString("COLUMN_NAME");
					// Rows without index or column name are skipped, such as the table-statistics
					// row.
					if (name == null || column == null)
					{
						continue; // statistics line of the table itself, no real index
					}
					// Rows of one index are merged by name. Uniqueness comes from the last row;
					// columns are ordered by ORDINAL_POSITION, and a repeated position overwrites.
					IndexInfo info = foundIndexes.computeIfAbsent(name, n -> new IndexInfo());
					info.unique = !ix.getBoolean("NON_UNIQUE");
					info.columns.put(ix.getShort("ORDINAL_POSITION"), column);
				}
			}
			catch (SQLException e)
			{
				LOG.warn("Could not read indexes of {}.{}", row[0], row[1], e);
				// After a failure no index is added at all, not even those partly read, so the
				// table never carries a partial index list.
				indexesRead = false;
			}
			if (indexesRead)
			{
				// an index whose columns are exactly the primary-key columns counts as primary
				Set<String> pkColumns = primaryKeyColumns(dbmd, row[0], row[1]);

				for (Entry<String, IndexInfo> e : foundIndexes.entrySet())
				{
					List<String> columns = new ArrayList<>(e.getValue().columns.values());
					// Compared as sets, so order does not matter. Example: PK {ID, TS} makes index
					// (ts, id) primary but (id) not. Without a primary key no index is primary.
					boolean primary = !pkColumns.isEmpty() && columns.size() == pkColumns.size()
							&& columns.stream().allMatch(c -> pkColumns.contains(c.toUpperCase(Locale.ROOT)));
					Index index = new Index(e.getKey(), columns, e.getValue().unique, primary, IndexType.UNKNOWN,
							List.of(), true);
					if (usage != null)
					{
						// Either count may be null when the source has no entry; Postgres never
						// supplies writes.
						index = index.withUsage(usage.getIndexReads(row[0], row[1], e.getKey()),
								usage.getIndexWrites(row[0], row[1], e.getKey()));
					}
					table.addIndex(index);
				}
			}

			Map<String, ForeignKeyInfo> foundKeys = new LinkedHashMap<>();
			boolean keysRead = true;
			try (ResultSet fk = dbmd.getImportedKeys(null, row[0], row[1]))
			{
				while (fk.next())
				{
					String name = fk.getString("FK_NAME");
					if (name == null)
					{
						// Unnamed keys are named after the referenced table. Two unnamed keys to
						// ORDERS both become FK_ORDERS and share one entry.
						name = "FK_" + fk.getString("PKTABLE_NAME");
					}
					ForeignKeyInfo info = foundKeys.computeIfAbsent(name, n -> new ForeignKeyInfo());
					short seq = fk.getShort("KEY_SEQ");
					// KEY_SEQ keys both maps, so FK and PK columns stay paired in key order.
					info.fkColumns.put(seq, fk.getString("FKCOLUMN_NAME"));
					info.pkColumns.put(seq, fk.getString("PKCOLUMN_NAME"));
					info.pkSchema = fk.getString("PKTABLE_SCHEM");
					info.pkTable = fk.getString("PKTABLE_NAME");
				}
			}
			catch (SQLException e)
			{
				LOG.warn("Could not read foreign keys of {}.{}", row[0], row[1], e);
				// As with indexes, a failure drops all foreign keys of this table.
				keysRead = false;
			}
			if (keysRead)
			{
				for (Entry<String, ForeignKeyInfo> e : foundKeys.entrySet())
				{
					ForeignKeyInfo info = e.getValue();
					table.addForeignKey(new ForeignKey(e.getKey(), new ArrayList<>(info.fkColumns.values()),
							info.pkSchema, info.pkTable, new ArrayList<>(info.pkColumns.values())));
				}
			}

			if (usage != null)
			{
				// The table version is the row-change count, and is left unset when no statistics
				// were read.
				table.setRowChanges(usage.getTableRowChanges(row[0], row[1]));
			}
			catalog.addTable(table.build());
			// done counts only tables actually added; on cancel it stays below the total.
			report.update(ScanPhase.CATALOG, ++done, tables.size());
		}
		return catalog.build();
	}

	/**
	 * Lists all tables of the namespace that are to be loaded. With a verbose profile also the
	 * views, otherwise only tables; system schemas are skipped unless they were requested. The
	 * number of skipped tables is recorded per schema on the catalog.
	 *
	 * @param catalog
	 *            catalog under construction, receives the skipped table counts per schema
	 * @param level
	 *            active profile
	 * @return list of {@code {TABLE_SCHEM, TABLE_NAME, TABLE_TYPE}} of the loaded tables
	 * @throws SQLException
	 *             on an error while reading the metadata
	 */
	private List<String[]> listTables(DatabaseMetaData dbmd, CatalogBuilder catalog, ScanProfile level)
			throws SQLException
	{
		List<String[]> tables = new ArrayList<>();
		Map<String, Integer> perSchema = new LinkedHashMap<>();
		// Views are listed only with a verbose profile.
		try (ResultSet rs = dbmd.getTables(null, null, null,
				level.isVerbose() ? new String[]
				{ "TABLE", "VIEW" } : new String[]
				{ "TABLE" }))
		{
			while (rs.next())
			{
				String unfilteredSchema = rs.getString("TABLE_SCHEM");
				String tableName = rs.getString("TABLE_NAME");
				// Rows without a table name are dropped and not counted.
				if (tableName == null)
				{
					continue;
				}
				// Skips schemas starting with '%' and names equal to a system schema or extending
				// it by '_' or '.'. Example: "ENS_X" and "HS.Y" are skipped, "HSX" is not. A null
				// or empty schema never counts as system.
				boolean skipped = !includeSystemSchemas && unfilteredSchema != null && !unfilteredSchema.isEmpty()
						&& (unfilteredSchema.toUpperCase(Locale.ROOT).charAt(0) == '%' || SYSTEM_SCHEMAS.stream()
								.anyMatch(s -> {
									String u = unfilteredSchema.toUpperCase(Locale.ROOT);
									return u.equals(s) || u.startsWith(s + "_") || u.startsWith(s + ".");
								}));
				// Schemas skipped here are excluded from loading but counted per schema.
				if (skipped || level.includesName(unfilteredSchema))
				{
					// A null schema is counted under the key "null".
					perSchema.merge(String.valueOf(unfilteredSchema), 1, Integer::sum);
					continue;
				}
				tables.add(new String[]
				{ unfilteredSchema, tableName, rs.getString("TABLE_TYPE") });
			}
		}
		// Counts reach the catalog only after the whole result set is read.
		for (Entry<String, Integer> e : perSchema.entrySet())
		{
			catalog.addCount(e.getKey(), e.getValue());
		}
		return tables;
	}

	/**
	 * Reads the nullability of a column; the information is not portably present in all drivers,
	 * in case of doubt the status is not claimed.
	 * 
	 * @param row
	 *            a row of {@code getColumns()}
	 * @return {@code true} when nullable, {@code false} when not nullable, otherwise
	 *         unclarified ({@code null})
	 */
	private static Boolean readNullable(ResultSet row)
	{
		try
		{
			int nullable = row.getInt("NULLABLE");
			// wasNull must be tested first: getInt returns 0 for SQL NULL, and 0 equals
			// columnNoNulls.
			if (row.wasNull() || nullable == DatabaseMetaData.columnNullableUnknown)
			{
				return null;
			}
			return nullable == DatabaseMetaData.columnNullable;
		}
		catch (SQLException e)
		{
			// A driver without the column gives unclarified, not an error.
			LOG.debug("Driver does not report NULLABLE in getColumns()", e);
			return null;
		}
	}

	/**
	 * Reads the columns of the primary key.
	 * 
	 * @param dbmd
	 *            database metadata
	 * @param schema
	 *            schema (namespace)
	 * @param table
	 *            table name
	 * @return set of the key columns in upper case, empty when there is no primary key
	 */
	private static Set<String> primaryKeyColumns(DatabaseMetaData dbmd, String schema, String table)
	{
		Set<String> names = new LinkedHashSet<>();
		try (ResultSet pk = dbmd.getPrimaryKeys(null, schema, table))
		{
			while (pk.next())
			{
				// Upper case with the root locale so index columns match regardless of case.
				names.add(pk.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
			}
		}
		catch (SQLException e)
		{
			// On failure whatever was read is returned, possibly empty; empty means no index
			// counts as primary.
			LOG.warn("Could not read primary key of {}.{}", schema, table, e);
		}
		return names;
	}

	/**
	 * Reads the index usage statistics with the SQL of the detected dialect. Without a known
	 * dialect nothing is read; a failure is recorded on the catalog.
	 */
	private static IndexUsageStats loadIndexUsage(Connection connection, String dialect, CatalogBuilder catalog)
	{
		if (dialect == null)
		{
			return null;
		}
		try
		{
			// Cases must match the values returned by detectDialect. Other dialects yield null
			// without a note on the catalog.
			return switch (dialect)
			{
				case "postgresql" -> loadPostgresUsage(connection);
				case "sqlserver" -> loadSqlServerUsage(connection);
				case "mysql" , "mariadb" -> loadMySqlUsage(connection);
				default -> null;
			};
		}
		catch (SQLException e)
		{
			// A failure of any query discards all statistics of this source, even those already
			// gathered.
			LOG.warn("Could not read index usage statistics ({})", dialect, e);
			catalog.addReservedName("index usage statistics");
			return null;
		}
	}

	/**
	 * Postgres: {@code pg_stat_user_indexes} for the index scans (no writes),
	 * {@code pg_stat_user_tables} for the row changes per table.
	 */
	private static IndexUsageStats loadPostgresUsage(Connection connection) throws SQLException
	{
		IndexUsageStats usage = new IndexUsageStats();
		try (Statement s = connection.createStatement();
				ResultSet rs = s.executeQuery(
						"SELECT schemaname, relname, indexrelname, idx_scan FROM pg_stat_user_indexes"))
		{
			while (rs.next())
			{
				// Postgres reports scans only, so writes are stored as "not counted".
				usage.putIndexStats(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4), null);
			}
		}
		// Sum of inserts, updates and deletes, e.g. 10 + 5 + 2 = 17.
		try (Statement s = connection.createStatement();
				ResultSet rs = s
						.executeQuery("SELECT schemaname, relname, n_tup_ins + n_tup_upd + n_tup_del FROM pg_stat_user_tables"))
		{
			while (rs.next())
			{
				usage.putTableRowChanges(rs.getString(1), rs.getString(2), rs.getLong(3));
			}
		}
		return usage;
	}

	/**
	 * SQL Server: {@code sys.dm_db_index_usage_stats} for the current database.
	 */
	private static IndexUsageStats loadSqlServerUsage(Connection connection) throws SQLException
	{
		IndexUsageStats usage = new IndexUsageStats();
		// The LEFT JOIN keeps indexes without usage rows, and ISNULL turns them into 0 rather than
		// absent. DB_ID() limits the view to the current database. The name filter drops unnamed
		// entries (heaps).
		final String sql = "SELECT s.name, t.name, i.name, "
				+ "ISNULL(u.user_seeks,0) + ISNULL(u.user_scans,0) + ISNULL(u.user_lookups,0), "
				+ "ISNULL(u.user_updates,0) "
				+ "FROM sys.indexes i "
				+ "JOIN sys.tables t ON t.object_id = i.object_id "
				+ "JOIN sys.schemas s ON s.schema_id = t.schema_id "
				+ "LEFT JOIN sys.dm_db_index_usage_stats u "
				+ "  ON u.object_id = i.object_id AND u.index_id = i.index_id "
				+ "  AND u.database_id = DB_ID() "
				+ "WHERE i.name IS NOT NULL";
		try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
			{
				usage.putIndexStats(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getLong(5));
			}
		}
		return usage;
	}

	/**
	 * MySQL/MariaDB: {@code performance_schema.table_io_waits_summary_by_index_usage} - read
	 * and write counts per index.
	 */
	private static IndexUsageStats loadMySqlUsage(Connection connection) throws SQLException
	{
		IndexUsageStats usage = new IndexUsageStats();
		// No per-table row changes are read here, so tables get no version.
		final String sql = "SELECT OBJECT_SCHEMA, OBJECT_NAME, INDEX_NAME, COUNT_READ, COUNT_WRITE "
				+ "FROM performance_schema.table_io_waits_summary_by_index_usage "
				+ "WHERE INDEX_NAME IS NOT NULL";
		try (Statement s = connection.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			while (rs.next())
			{
				usage.putIndexStats(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getLong(5));
			}
		}
		return usage;
	}

	/**
	 * Derives the database dialect from the driver product name; anything else counts as
	 * unknown.
	 * 
	 * @param dbmd
	 *            database metadata
	 * @return dialect name ({@code postgresql}, {@code sqlserver}, {@code mysql},
	 *         {@code mariadb}) or {@code null}
	 */
	private static String detectDialect(DatabaseMetaData dbmd)
	{
		String product;
		try
		{
			product = dbmd.getDatabaseProductName();
		}
		catch (SQLException e)
		{
			LOG.warn("Could not read the database product name", e);
			return null;
		}
		if (product == null)
		{
			return null;
		}
		String p = product.toLowerCase(Locale.ROOT);
		if (p.contains("postgresql"))
		{
			return "postgresql";
		}
		if (p.contains("sql server"))
		{
			return "sqlserver";
		}
		// Checked before "mysql": a name containing both maps to mariadb.
		if (p.contains("mariadb"))
		{
			return "mariadb";
		}
		if (p.contains("mysql"))
		{
			return "mysql";
		}
		return null;
	}

}
