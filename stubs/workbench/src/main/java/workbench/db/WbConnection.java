// Stand-in for SQL Workbench/J's workbench.db.WbConnection: a JDBC connection with its metadata.
package workbench.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Wraps an open JDBC connection and hands out its {@link DbMetadata}.
 */
public class WbConnection
{
	private final Connection sqlConnection;
	private DbMetadata metadata;

	/**
	 * @param connection the open JDBC connection, not null
	 */
	public WbConnection(Connection connection)
	{
		this.sqlConnection = Objects.requireNonNull(connection, "connection");
	}

	/**
	 * The metadata, read from the connection on the first call and the same instance afterwards.
	 *
	 * @throws IllegalStateException if the driver's metadata cannot be read (the SQLException is the cause);
	 *                               nothing is kept then, so the next call tries again
	 */
	public synchronized DbMetadata getMetadata()
	{
		if (metadata == null)
		{
			try
			{
				metadata = new DbMetadata(sqlConnection);
			}
			catch (SQLException e)
			{
				throw new IllegalStateException("Could not read the database metadata: " + e.getMessage(), e);
			}
		}
		return metadata;
	}

	/**
	 * Notification that the connection was switched to another catalog.
	 *
	 * <p>
	 * Nothing this stand-in keeps depends on the current catalog (product, URL, quote character and
	 * catalog support stay the same; object lists are read anew on each call), so there is nothing to update.
	 * </p>
	 *
	 * @param oldCatalog the catalog before the switch
	 * @param newCatalog the catalog after the switch
	 */
	public void catalogChanged(String oldCatalog, String newCatalog)
	{
	}
}
