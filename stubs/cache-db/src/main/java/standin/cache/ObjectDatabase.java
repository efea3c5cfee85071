/*
 * Part of the stand-in for the Caché Java object binding: what JBindDatabase and LightDatabase share, the object view
 * of one Caché JDBC connection (its stand-in server process). Not InterSystems' code.
 */
package standin.cache;

import com.intersys.cache.CacheObject;
import com.intersys.cache.Dataholder;
import com.intersys.cache.SysDatabase;
import com.intersys.jdbc.CacheConnection;
import com.intersys.objects.CacheReader;
import com.intersys.objects.Database;
import com.intersys.objects.ObjectServerInfo;
import com.intersys.objects.Utilities;
import com.intersys.objects.reflect.CacheClass;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import standin.iris.Session;

/**
 * A database on a Caché connection: class methods, class queries, dictionary objects and utilities run in the
 * connection's namespace and process ({@link CacheServer}). Closing it leaves the connection open.
 */
public abstract class ObjectDatabase implements Database, SysDatabase {

	private final CacheConnection connection;
	private volatile boolean closed;

	/** @throws IllegalArgumentException if the connection is no Caché connection (and wraps none) */
	protected ObjectDatabase(Connection connection) {
		this.connection = cacheConnection(connection);
	}

	private static CacheConnection cacheConnection(Connection c) {
		if (c instanceof CacheConnection cc) {
			return cc;
		}
		try {
			if (c != null && c.isWrapperFor(CacheConnection.class)) {
				return c.unwrap(CacheConnection.class);
			}
		} catch (SQLException e) {
			throw new IllegalArgumentException("Caché stand-in: " + e.getMessage(), e);
		}
		throw new IllegalArgumentException("Caché stand-in: not a Caché connection: " + c);
	}

	/** The stand-in database behind a Database of this binding. */
	public static ObjectDatabase of(Database db) {
		if (db instanceof ObjectDatabase o) {
			return o;
		}
		throw new IllegalArgumentException("Caché stand-in: not a database of this binding: " + db);
	}

	/** The connection; fails unchecked once this database is closed. */
	public CacheConnection connection() {
		if (closed) {
			throw new IllegalStateException("Caché stand-in: the database is closed");
		}
		return connection;
	}

	/** The server process of the connection; fails unchecked once it is closed. */
	public Session session() {
		return connection().standinSession();
	}

	public String namespace() {
		return session().namespace;
	}

	@Override
	public Dataholder[] runClassMethod(String className, String methodName, int[] byRefArgs, Dataholder[] args, int flags) {
		return CacheServer.runClassMethod(this, className, methodName, byRefArgs, args);
	}

	@Override
	public Dataholder runClassMethod(String className, String methodName, Dataholder[] args, int flags) {
		return CacheServer.runClassMethod(this, className, methodName, null, args)[0];
	}

	@Override
	public ObjectServerInfo getServerInfo() {
		return CacheServer.serverInfo(this);
	}

	@Override
	public Statement createStatement() throws SQLException {
		if (closed) {
			throw new SQLException("Caché stand-in: the database is closed", "08003");
		}
		return connection.createStatement();
	}

	@Override
	public CacheClass getCacheClass(String className) {
		return CacheServer.cacheClass(this, className);
	}

	@Override
	public Utilities utilities() {
		connection();
		return new Utilities(this);
	}

	@Override
	public boolean isLowLevelConnectionClosed() {
		return closed || connection.isClosed();
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public CacheReader getReader(CacheObject stream) {
		if (stream == null || stream.getStreamText() == null) {
			throw new IllegalArgumentException("Caché stand-in: not a character stream: " + stream);
		}
		return new CacheReader(stream.getStreamText());
	}
}
