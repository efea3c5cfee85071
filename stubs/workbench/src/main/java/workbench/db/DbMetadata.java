// Stand-in for SQL Workbench/J's workbench.db.DbMetadata: which database a connection reaches, and its object lists.
package workbench.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The metadata of one connection.
 *
 * <p>
 * The product questions ({@link #isH2()} and the like) are answered from the product name the
 * driver reports ({@link DatabaseMetaData#getDatabaseProductName()}), read once. Only products whose
 * drivers report no name of their own are recognised by the JDBC URL ({@link DatabaseMetaData#getURL()})
 * as well. Each question is true only for that one product.
 * </p>
 */
public class DbMetadata
{
	private final DatabaseMetaData jdbcMetaData;
	private final String productName;
	private final String productVersion;
	private final String url;
	private String quoteCharacter;
	private DbSettings dbSettings;

	/**
	 * Read the driver's metadata and the product name.
	 *
	 * @throws SQLException if the driver cannot give its metadata or the product name
	 */
	DbMetadata(Connection connection) throws SQLException
	{
		jdbcMetaData = connection.getMetaData();
		String name = jdbcMetaData.getDatabaseProductName();
		productName = (name == null) ? null : name.trim();
		productVersion = readOptional(jdbcMetaData::getDatabaseProductVersion);
		url = readOptional(jdbcMetaData::getURL);
	}

	public DatabaseMetaData getJdbcMetaData()
	{
		return jdbcMetaData;
	}

	/**
	 * @return the product name as the driver reports it, e.g. "H2" or "Microsoft SQL Server"; null if it reports none
	 */
	public String getProductName()
	{
		return productName;
	}

	/**
	 * @return the driver's identifier quote string, e.g. a double quote; a blank if the database does not quote identifiers
	 * @throws IllegalStateException if the driver cannot tell (the SQLException is the cause)
	 */
	public synchronized String getIdentifierQuoteCharacter()
	{
		if (quoteCharacter == null)
		{
			try
			{
				quoteCharacter = jdbcMetaData.getIdentifierQuoteString();
			}
			catch (SQLException e)
			{
				throw failed("the identifier quote character", e);
			}
		}
		return quoteCharacter;
	}

	/**
	 * @throws IllegalStateException if the driver cannot tell (the SQLException is the cause)
	 */
	public synchronized DbSettings getDbSettings()
	{
		if (dbSettings == null)
		{
			boolean catalogs;
			try
			{
				catalogs = jdbcMetaData.supportsCatalogsInDataManipulation();
			}
			catch (SQLFeatureNotSupportedException e)
			{
				catalogs = false;
			}
			catch (SQLException e)
			{
				throw failed("whether catalogs are supported", e);
			}
			dbSettings = new DbSettings(catalogs);
		}
		return dbSettings;
	}

	/**
	 * The table and view types the driver knows: those of {@link DatabaseMetaData#getTableTypes()}
	 * whose name contains TABLE or VIEW, e.g. "TABLE", "BASE TABLE", "SYSTEM TABLE", "VIEW".
	 *
	 * @return the types; null if the driver names no such type, so that {@link #getObjectList} lists every type
	 * @throws IllegalStateException if the types cannot be read (the SQLException is the cause)
	 */
	public String[] getTablesAndViewTypes()
	{
		List<String> types = new ArrayList<>();
		try (ResultSet rs = jdbcMetaData.getTableTypes())
		{
			while (rs.next())
			{
				String type = rs.getString("TABLE_TYPE");
				String upper = (type == null) ? "" : type.trim().toUpperCase(Locale.ROOT);
				if ((upper.contains("TABLE") || upper.contains("VIEW")) && !types.contains(type.trim()))
				{
					types.add(type.trim());
				}
			}
		}
		catch (SQLException e)
		{
			throw failed("the table types", e);
		}
		return types.isEmpty() ? null : types.toArray(new String[0]);
	}

	/**
	 * The objects {@link DatabaseMetaData#getTables} lists for the given filters.
	 *
	 * @param schema      schema name pattern, null for any
	 * @param catalog     the catalog (the back end's namespace), null for any
	 * @param namePattern object name pattern, null for any
	 * @param types       object types, null for any
	 * @throws IllegalStateException if the list cannot be read (the SQLException is the cause)
	 */
	public List<TableIdentifier> getObjectList(String schema, String catalog, String namePattern, String[] types)
	{
		List<TableIdentifier> result = new ArrayList<>();
		try (ResultSet rs = jdbcMetaData.getTables(catalog, schema, (namePattern == null) ? "%" : namePattern, types))
		{
			while (rs.next())
			{
				result.add(new TableIdentifier(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
					rs.getString("TABLE_TYPE"), rs.getString("REMARKS")));
			}
		}
		catch (SQLException e)
		{
			throw failed("the object list", e);
		}
		return result;
	}

	public boolean isH2()
	{
		return productIs("H2");
	}

	public boolean isPostgres()
	{
		return productIs("PostgreSQL");
	}

	public boolean isDuckDB()
	{
		return productIs("DuckDB");
	}

	public boolean isApacheDerby()
	{
		return productIs("Apache Derby");
	}

	public boolean isTrino()
	{
		return productIs("Trino");
	}

	public boolean isSqlite()
	{
		return productIs("SQLite");
	}

	public boolean isSqlServer()
	{
		return productIs("Microsoft SQL Server");
	}

	/**
	 * HSQLDB itself; not UCanAccess, which runs on an HSQLDB engine but is an Access database.
	 */
	public boolean isHsql()
	{
		return productIs("HSQL Database Engine") && !isAccess();
	}

	/**
	 * MySQL, but not MariaDB (an older MariaDB driver, or MySQL's own driver, reports MariaDB as "MySQL").
	 */
	public boolean isMySql()
	{
		return productIs("MySQL") && !isMariaDB();
	}

	/**
	 * MariaDB: reported as "MariaDB", or as "MySQL" with a version that names MariaDB.
	 */
	public boolean isMariaDB()
	{
		return productIs("MariaDB") || (productIs("MySQL") && contains(productVersion, "mariadb"));
	}

	/**
	 * Firebird: its driver reports "Firebird", possibly followed by the version.
	 */
	public boolean isFirebird()
	{
		return productName != null && productName.toLowerCase(Locale.ROOT).startsWith("firebird");
	}

	/**
	 * CSV files read through CSV-JDBC: product "CsvJdbc" or a jdbc:relique:csv: URL.
	 */
	public boolean isCsvjdbc()
	{
		return productIs("CsvJdbc") || urlStartsWith("jdbc:relique:csv:");
	}

	/**
	 * Microsoft Access through UCanAccess: a jdbc:ucanaccess: URL or a product name naming UCanAccess.
	 */
	public boolean isAccess()
	{
		return urlStartsWith("jdbc:ucanaccess:") || contains(productName, "ucanaccess");
	}

	/**
	 * Excel workbooks: a SQLSheet URL (jdbc:xls:), a jdbc:excel: URL or the product name "Excel".
	 */
	public boolean isExcel()
	{
		return urlStartsWith("jdbc:xls:") || urlStartsWith("jdbc:excel:") || productIs("Excel");
	}

	private boolean productIs(String name)
	{
		return name.equalsIgnoreCase(productName);
	}

	private boolean urlStartsWith(String prefix)
	{
		return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	private static boolean contains(String text, String lowerPart)
	{
		return text != null && text.toLowerCase(Locale.ROOT).contains(lowerPart);
	}

	private static IllegalStateException failed(String what, SQLException e)
	{
		return new IllegalStateException("Could not read " + what + " from the database metadata: " + e.getMessage(), e);
	}

	/** A metadata value that only serves as a hint: null if the driver cannot give it. */
	private static String readOptional(SqlRead read)
	{
		try
		{
			return read.get();
		}
		catch (SQLException | RuntimeException e)
		{
			return null;
		}
	}

	@FunctionalInterface
	private interface SqlRead
	{
		String get() throws SQLException;
	}
}
