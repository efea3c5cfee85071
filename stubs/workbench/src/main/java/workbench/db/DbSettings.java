// Stand-in for SQL Workbench/J's workbench.db.DbSettings: what the database supports, as its driver says.
package workbench.db;

/**
 * Capabilities of a database, taken from its JDBC driver.
 */
public class DbSettings
{
	private final boolean catalogs;

	/**
	 * @param catalogs whether the connection can work in another catalog, see {@link #supportsCatalogs()}
	 */
	DbSettings(boolean catalogs)
	{
		this.catalogs = catalogs;
	}

	/**
	 * Whether the database has catalogs the connection can switch to: the driver's answer to
	 * {@link java.sql.DatabaseMetaData#supportsCatalogsInDataManipulation()} (false if the driver does
	 * not implement that question). H2 says true, PostgreSQL says false.
	 */
	public boolean supportsCatalogs()
	{
		return catalogs;
	}
}
