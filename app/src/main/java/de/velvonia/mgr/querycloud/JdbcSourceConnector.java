package de.velvonia.mgr.querycloud;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The {@link DataSource} Calcite's JDBC adapter reads a source through. Every connection is a lease
 * from the pool of the source, with its column types normalized and, if asked for, the generated SQL
 * logged. Closing the connection returns the lease.
 */
public final class JdbcSourceConnector implements DataSource
{
    private final ConnectionPool pool;

    private final SourceDialect dialect;

    private final boolean logGeneratedSql;

    public JdbcSourceConnector(final ConnectionPool pool, final SourceDialect dialect, final boolean logGeneratedSql)
    {
        this.pool = pool;
        this.dialect = dialect;
        this.logGeneratedSql = logGeneratedSql;
    }

    /**
     * @throws QueryCloudException if the pool cannot hand out a connection (source offline, licence,
     *         pool exhausted)
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        final SourceConnectionLease lease = pool.borrow(StatementPurpose.QUERY);
        final Connection connection = TypeNormalizingConnectionHandler.wrap(lease, dialect, pool.getSourceName());
        return logGeneratedSql ? LoggingConnectionHandler.wrap(connection, pool.getSourceName()) : connection;
    }

    /** The pool opens its connections with the credentials of the source; user and password are ignored. */
    @Override
    public Connection getConnection(final String username, final String password) throws SQLException
    {
        return getConnection();
    }

    @Override
    public PrintWriter getLogWriter()
    {
        return null;
    }

    @Override
    public void setLogWriter(final PrintWriter out)
    {
        // not used
    }

    /** The pool has its own wait time; this one is ignored. */
    @Override
    public void setLoginTimeout(final int seconds)
    {
        // not used
    }

    @Override
    public int getLoginTimeout()
    {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("JdbcSourceConnector does not use java.util.logging");
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException
    {
        if (iface != null && iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw new SQLException("JdbcSourceConnector is not a " + (iface == null ? "null" : iface.getName()));
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface)
    {
        return iface != null && iface.isInstance(this);
    }
}
