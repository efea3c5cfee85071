package de.velvonia.mgr;

import java.sql.Connection;

import workbench.db.WbConnection;

/**
 * Details of an open database connection.
 */
public interface IConnectionDetail {
	
	/**
	 * The underlying JDBC connection.
	 */

	Connection getConnection();
	
	WbConnection getWbConnection();

	boolean isClosed();
	
	/**
	 * Whether the current connection can be handed out again.
	 *
	 * @return whether the connection is reusable
	 */
	boolean isReusable();
	
	boolean isAlive();

	/**
	 * Records that the connection was just handed out for use.
	 */
	void noteUsed();

	/**
	 * Marks the connection as broken.
	 */
	void markBroken();

	/**
	 * Marks the connection for a verification before its next use.
	 */
	void requireVerification();

	/**
	 * Whether a verification is still pending.
	 *
	 * @return whether the connection is verified on its next use
	 */
	boolean isVerificationRequired();

	/**
	 * Whether a cancel requires a full reconnect.
	 *
	 * @return whether the pending verification replaces the physical connection
	 */
	boolean requiresReconnectAfterCancel();

	boolean isMySql();

	boolean isMariaDB();

	boolean isPostgres();

	boolean isHsql();

	boolean isFirebird();

	boolean isSqlServer();

	boolean isH2();

	boolean isCache();
	boolean isIris();

	/**
	 * Whether the underlying driver is the DuckDB JDBC driver.
	 *
	 * @return whether the DuckDB JDBC driver is in use
	 */
	boolean isDuckDB();

	/** How far the database license of this connection has been classified. */
	public enum DBType {
		/**
		 * The state before any classification; the FreeEditionGuard methods never return it.
		 */
		UNKNOWN,
		/**
		 * Also the result for anything that could not be shown to be free.
		 */
		COMMERCIAL,
		/**
		 * Set only after a free edition, free system or free license has been detected.
		 */
		NONCOMMERCIAL
	}

}
