package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Serverbezogene Abfragen: Prozesszaehler aus {@code %SYS.ProcessQuery} und die Klasse einer
 * gecachten Abfrage aus {@code INFORMATION_SCHEMA.STATEMENTS/STATEMENT_LOCATIONS}.
 *
 * <p>Scheitert eine der beiden Quellen mit einem Fehler, der kein Verbindungsverlust ist, bleibt
 * sie fuer diese Instanz abgeschaltet.</p>
 */
public final class ServerQueryInspector {

	private static final Log LOG = Log.get(ServerQueryInspector.class);

	private static final Pattern FROM_CLAUSE_PATTERN = Pattern.compile("(?is)\\bFROM\\b(.+?)(?:\\bWHERE\\b|\\bGROUP\\s+BY\\b|\\bORDER\\s+BY\\b|\\bHAVING\\b|$)");
	private static final Pattern CLS_SUFFIX_PATTERN = Pattern.compile("^(.*\\.cls\\d+)\\.\\d+$");
	private static final Pattern COMMENT_PATTERN = Pattern.compile("(?s)/\\*.*?\\*/|--[^\\r\\n]*");
	private static final Pattern TRAILING_SEPARATOR_PATTERN = Pattern.compile("[\\s;/]+$");

	/**
	 * Volatile so that a switch-off from one thread is seen by others. Once set, these flags are
	 * never cleared for this instance.
	 */
	private volatile boolean processStatsDisabled;
	private volatile boolean statementLocationsDisabled;

	// ---- %SYS.ProcessQuery ----

	/**
	 * Liest die Zaehler des Prozesses {@code pid}. Liefert {@code null}, wenn die Abfrage
	 * abgeschaltet ist, die Eingaben fehlen oder der Prozess nicht gefunden wird; im letzten Fall
	 * wird die Abfrage fuer diese Instanz abgeschaltet.
	 */
	@SneakyThrows
	public final SqlStatsSnapshot fetchProcessStats(Connection conn, String pid) {
		if (processStatsDisabled || conn == null || pid == null || pid.isEmpty()) {
			return null;
		}
		final String sql = "SELECT GlobalReferences, CommandsExecuted, GlobalDiskReads FROM %SYS.ProcessQuery WHERE Pid = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, pid);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					// No row for the pid switches the query off for this instance, not just for
					// this call.
					markUnavailable(null, true);
					return null;
				}
				return new SqlStatsSnapshot(rs.getLong(1), rs.getLong(2), rs.getLong(3), null);
			}
		} catch (Exception e) {
			// @SneakyThrows lets the checked SQLException through undeclared; it is always
			// rethrown after the source has possibly been switched off.
			markUnavailable(e, true);
			throw e;
		}
	}

	// ---- Klasse der gecachten Abfrage ----

	/**
	 * Sucht die Klasse der gecachten Abfrage zu {@code sql}: Der normalisierte Teil hinter
	 * {@code FROM} (hoechstens 500 Zeichen) wird per LIKE in den gespeicherten Statements gesucht,
	 * die juengste Fundstelle mit {@code sqlcq} genommen und ein abschliessendes
	 * {@code .<Zahl>} hinter {@code .cls<Zahl>} abgeschnitten.
	 */
	public final String findCachedQueryClass(Connection conn, String sql) throws SQLException {
		if (statementLocationsDisabled || conn == null || sql == null) {
			return null;
		}
		// Lazily captures the text after FROM up to the first WHERE, GROUP BY, ORDER BY, HAVING or
		// the end of input; e.g. "select a from T where x=1" yields " T ".
		final Matcher vorauswahl = FROM_CLAUSE_PATTERN.matcher(sql);
		final String fingerprint;
		if (!vorauswahl.find()) {
			fingerprint = null;
		} else {
			String suffix = vorauswahl.group(1);
			// Kommentare entfernen, bevor abschliessende Trennzeichen abgeschnitten werden
			suffix = COMMENT_PATTERN.matcher(suffix).replaceAll(" ");
			suffix = TRAILING_SEPARATOR_PATTERN.matcher(suffix).replaceAll("");
			suffix = suffix.trim();
			final String bounded;
			if (suffix.isEmpty()) {
				bounded = null;
			} else {
				// Truncated to 500 characters, then upper-cased, with spaces around . , ( ) and
				// whitespace collapsed; e.g. "Sample.Person p,x" becomes "SAMPLE . PERSON P , X".
				// Padding can push the result past 500 characters.
				bounded = (suffix.length() > 500 ? suffix.substring(0, 500) : suffix).toUpperCase(Locale.ROOT).replaceAll("([.,()])", " $1 ").replaceAll("\\s+", " ").trim();
			}
			fingerprint = bounded;
		}
		if (fingerprint == null || fingerprint.isEmpty()) {
			return null;
		}
		// TOP 1 with descending Timestamp picks the newest matching location.
		final String one = "SELECT TOP 1 l.Location FROM INFORMATION_SCHEMA.STATEMENTS s LEFT JOIN INFORMATION_SCHEMA.STATEMENT_LOCATIONS l ON l.Statement = s.Hash WHERE UPPER(s.Statement) LIKE ? AND l.Location LIKE '%sqlcq%' ORDER BY s.Timestamp DESC";
		try (PreparedStatement ps = conn.prepareStatement(one)) {
			// Any % or _ inside the fingerprint also acts as a LIKE wildcard.
			ps.setString(1, '%' + fingerprint + '%');
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				final String loc = rs.getString(1);
				if (loc == null) {
					return null;
				}
				final Matcher m = CLS_SUFFIX_PATTERN.matcher(loc);
				// Drops only a final ".<digits>" after ".cls<digits>", e.g. "a.b.cls12.3" becomes
				// "a.b.cls12"; otherwise the location is returned unchanged.
				return m.matches() ? m.group(1) : loc;
			}
		} catch (Exception e) {
			markUnavailable(e, false);
			throw e;
		}
	}

	/**
	 * Schaltet die jeweilige Abfrage fuer diese Instanz ab, ausser der Fehler sieht nach einem
	 * Verbindungsverlust aus.
	 */
	private void markUnavailable(Exception e, boolean processStats) {
		// A null exception, meaning no matching row, always switches the source off; only apparent
		// connection loss keeps it on.
		if (e != null && ConnectionLiveness.looksLikeConnectionLoss(e)) {
			return;
		}
		if (processStats) {
			processStatsDisabled = true;
			LOG.debug("%SYS.ProcessQuery did not answer for this connection - execution statistics stay switched off for this server", e);
		} else {
			statementLocationsDisabled = true;
			LOG.debug("INFORMATION_SCHEMA.STATEMENTS/STATEMENT_LOCATIONS did not answer for this connection - the cached query class stays unnamed for this server", e);
		}
	}
}
