package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Abfragen, deren Statement sich mit seinem ResultSet schliesst
 * ({@code Statement.closeOnCompletion()}, JDBC&nbsp;4.1), sodass der Aufrufer nur das
 * ResultSet schliessen muss.
 */
public final class SelfClosingQuery {

	private static final Log LOG = Log.get(SelfClosingQuery.class);

	private SelfClosingQuery() {
	}

	/**
	 * Fuehrt die Abfrage auf einem neuen, mit {@link #markSelfClosing} markierten Statement aus.
	 * Scheitert die Abfrage, wird das Statement sofort geschlossen.
	 */
	public static ResultSet executeQuery(Connection conn, String sql) throws SQLException {
		final Statement st = conn.createStatement();
		// Marked before execution, so closing the returned ResultSet also closes the statement.
		markSelfClosing(st);
		try {
			return st.executeQuery(sql);
		} catch (SQLException | RuntimeException e) {
			// On failure there is no ResultSet whose closing would close the statement, so it is
			// closed here. The original exception is rethrown; close errors are only logged.
			closeQuietly(st);
			throw e;
		}
	}

	/**
	 * Markiert das Statement mit {@code closeOnCompletion()}. Unterstuetzt der Treiber das nicht,
	 * wird das nur protokolliert.
	 */
	public static void markSelfClosing(Statement st) {
		try {
			// AbstractMethodError covers drivers built against JDBC interfaces older than 4.1,
			// which lack this method.
			st.closeOnCompletion();
		} catch (SQLException | RuntimeException | AbstractMethodError e) {
			LOG.debug("Driver does not support Statement.closeOnCompletion() - the statement stays open until its connection closes", e);
		}
	}

	private static void closeQuietly(Statement st) {
		try {
			st.close();
		} catch (SQLException | RuntimeException ex) {
			LOG.debug("A statement could not be closed after its query had failed", ex);
		}
	}
}
