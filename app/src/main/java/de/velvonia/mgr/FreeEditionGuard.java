package de.velvonia.mgr;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Decides at connect time whether a database may be used in the free edition. Whatever cannot be
 * shown to be free is treated as commercial and rejected.
 */
public final class FreeEditionGuard {
	
	/**
	 * Must keep containing FREE_EDITION_MARKER. Every rejection message starts with this text, and
	 * isFreeEditionRejection recognizes a rejection only by that marker.
	 */
	private static final String FREE_EDITION_ONLY = "You're using the free FREE EDITION of SQL DATA LENS. This edition supports connections to free databases only."; //$NON-NLS-1$
	private static final String CONTACT_SUPPORT = "\nPlease contact support@product.example for a commercial license to use SQL DATA LENS with commercial databases."; //$NON-NLS-1$     
	/**
	 * Shown in a rejection message when no license or edition value was read.
	 */
	private static final String NO_LICENSE_VALUE = "?"; //$NON-NLS-1$

	private FreeEditionGuard() {
	}

	/**
	 * A null licenseText throws NullPointerException. Locale.ROOT keeps the match independent of
	 * the default locale. Example: "IRIS Community" becomes "iris community", which is
	 * NONCOMMERCIAL.
	 */
	public static IConnectionDetail.DBType classifyIrisLicense(String licenseText) {
		// An IRIS license containing "community" is the free Community edition.
		if (licenseText.toLowerCase(Locale.ROOT).contains("community")) { //$NON-NLS-1$
			return IConnectionDetail.DBType.NONCOMMERCIAL;
		} else {
			return IConnectionDetail.DBType.COMMERCIAL;
		}
	}

	/**
	 * Same rule as the IRIS check with a different word. Example: "Evaluation 5 users" is
	 * NONCOMMERCIAL, and any text without "evaluation" is COMMERCIAL.
	 */
	public static IConnectionDetail.DBType classifyCacheLicense(String licenseText) {
		// Caché "Evaluation" licences are free.
		if (licenseText.toLowerCase(Locale.ROOT).contains("evaluation")) { //$NON-NLS-1$
			return IConnectionDetail.DBType.NONCOMMERCIAL;
		} else {
			return IConnectionDetail.DBType.COMMERCIAL;
		}
	}

	/** Lower-cased edition names that mark a free SQL Server edition. */
	public static final List<String> FREE_SQL_SERVER_EDITION_MARKERS = List.of("developer", "express"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Text contained in every free-edition rejection message, used to
	 * recognize such a rejection in a cause chain.
	 */
	public static final String FREE_EDITION_MARKER = "FREE EDITION of SQL DATA LENS"; //$NON-NLS-1$

	/**
	 * Classifies a SQL Server edition as free or commercial.
	 * Editions containing "developer" or "express" are free; every other
	 * edition is treated as commercial.
	 */
	public static IConnectionDetail.DBType classifySqlServerEdition(String edition) {
		// Example: "Express Edition (64-bit)" contains "express", so it is NONCOMMERCIAL.
		// "Enterprise Edition" matches no marker, so it is COMMERCIAL. A null edition throws
		// NullPointerException.
		String lower = edition.toLowerCase(Locale.ROOT);
		for (String marker: FREE_SQL_SERVER_EDITION_MARKERS) {
			if (lower.contains(marker)) {
				return IConnectionDetail.DBType.NONCOMMERCIAL;
			}
		}
		return IConnectionDetail.DBType.COMMERCIAL;
	}

	/** Outcome of the pre-connect JDBC system check, see {@link #preCheckJdbcSystem}. */
	public enum JdbcPreCheck {
		/** The system is a commercial cloud service. */
		COMMERCIAL_CLOUD_SERVICE,
		/** The system is free; nothing has to be read from the database. */
		UNCONDITIONALLY_FREE,
		/** The edition has to be read from the database (SQL Server only). */
		SQL_SERVER,
		/** The system cannot be checked, so it is rejected. */
		UNDECIDED
	}

	/**
	 * JDBC systems that may always be connected to in the free edition
	 * (InterSystems systems are handled by {@link #enforceIrisFreeEdition} /
	 * {@link #enforceCacheFreeEdition}).
	 */
	public enum FreeJdbcSystem {
		H2,
		POSTGRESQL,
		DUCKDB,
		APACHE_DERBY,
		TRINO,
		EXCEL,
		ACCESS,
		SQLITE,
		CSV_JDBC,
		HSQLDB
	}

	/**
	 * Pre-connect verdict for a JDBC system, decided before anything is
	 * read from the database.
	 *
	 * @param hasCredentials {@code true} rejects the system as a commercial cloud service
	 * @param freeSystem     matches the system against the {@link FreeJdbcSystem} values
	 * @param sqlServer      the system is Microsoft SQL Server
	 */
	public static JdbcPreCheck preCheckJdbcSystem(boolean hasCredentials, Predicate<FreeJdbcSystem> freeSystem, boolean sqlServer) {
		// Checked first, so a system with credentials is rejected even when the predicate would
		// also match a free system.
		if (hasCredentials) {
			return JdbcPreCheck.COMMERCIAL_CLOUD_SERVICE;
		}
		// The predicate is asked once per value, in declaration order, and the first true result
		// ends the search.
		for (FreeJdbcSystem system : FreeJdbcSystem.values()) {
			if (freeSystem.test(system)) {
				return JdbcPreCheck.UNCONDITIONALLY_FREE;
			}
		}
		// Checked after the free systems, so a free match wins over the SQL Server flag.
		if (sqlServer) {
			return JdbcPreCheck.SQL_SERVER;
		}
		return JdbcPreCheck.UNDECIDED;
	}

	/**
	 * A null detail appears as the text "null".
	 */
	public static String messageLicenseUnreadable(String detail) {
		return FREE_EDITION_ONLY + "\nUnfortunately, the license information could not be read from the database.\n The message was: " + detail + CONTACT_SUPPORT; //$NON-NLS-1$
	}

	/**
	 * Distinct from {@link #messageLicenseUnreadable}: here the license could
	 * not be read because the account lacks the privilege to read it.
	 */
	public static String messageInterSystemsLicensePrivilegeMissing(String detail) {
		return FREE_EDITION_ONLY
				+ "\nThe license of this database could not be read, so this edition cannot tell whether it is a free one - and an undetermined database is treated as commercial." //$NON-NLS-1$
				+ "\nThis is about your account, not about the server: reading the license (" //$NON-NLS-1$
				+ FreeEditionGuard.INTERSYSTEMS_LICENSE_QUERY
				+ ") is a privileged operation, and a free Community instance is refused for exactly the same reason as a licensed one." //$NON-NLS-1$
				+ "\nConnect with an account that holds %All, or ask your administrator to let this account read the license:" //$NON-NLS-1$
				+ "\n   GRANT EXECUTE ON %SYSTEM.License_Key TO <your user>" //$NON-NLS-1$
				+ "\n The message was: " + detail + CONTACT_SUPPORT; //$NON-NLS-1$
	}

	public static String messageCommercialWithLicense(String license) {
		return FREE_EDITION_ONLY + "\n You try to connect to a Db with license:" + license + CONTACT_SUPPORT; //$NON-NLS-1$
	}

	public static String messageCommercial() {
		return FREE_EDITION_ONLY + CONTACT_SUPPORT;
	}

	/**
	 * A JDBC database system the guard cannot check. A missing or blank
	 * system name is replaced by a generic one.
	 */
	public static String messageUnsupportedSystem(String system) {
		// A name with surrounding blanks is trimmed, so "  X " reads "X".
		String what = (system == null || system.trim().isEmpty()) ? "this database system" : system.trim(); //$NON-NLS-1$
		return FREE_EDITION_ONLY
				+ "\n This edition does not support connections to " + what + "." //$NON-NLS-1$ //$NON-NLS-2$
				+ CONTACT_SUPPORT;
	}

	/**
	 * A commercial cloud database service. A missing or blank service name
	 * is replaced by a generic one.
	 */
	public static String messageCommercialCloudService(String service) {
		String what = (service == null || service.trim().isEmpty()) ? "this cloud database service" : service.trim(); //$NON-NLS-1$
		return FREE_EDITION_ONLY
				+ "\n " + what + " is a commercial cloud service - it has no free, community or developer edition, so this edition cannot connect to it." //$NON-NLS-1$ //$NON-NLS-2$
				+ CONTACT_SUPPORT;
	}

	/**
	 * Recognizes the free-edition rejection anywhere in a cause chain
	 * (at most 32 levels deep).
	 */
	public static boolean isFreeEditionRejection(Throwable error) {
		Throwable current = error;
		// The walk stops after 32 levels, so a very long or cyclic cause chain still ends.
		for (int depth = 0; current != null && depth < 32; depth++, current = current.getCause()) {
			String message = current.getMessage();
			if (message != null && message.contains(FREE_EDITION_MARKER)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the cause chain (at most 32 levels deep) looks like a missing
	 * privilege: an {@link SQLException} with error code {@code 99} or
	 * {@code -99}, or a message containing "privilege violation" or
	 * "not privileged".
	 */
	public static boolean looksLikeMissingLicensePrivilege(Throwable error) {
		Throwable current = error;
		for (int depth = 0; current != null && depth < 32; depth++, current = current.getCause()) {
			// Error code 99 and -99 are both accepted, and this code check comes before the
			// message checks.
			if (current instanceof SQLException sqlException
					&& (sqlException.getErrorCode() == 99 || sqlException.getErrorCode() == -99)) {
				return true;
			}
			String message = current.getMessage();
			if (message != null) {
				String lower = message.toLowerCase(Locale.ROOT);
				if (lower.contains("privilege violation") //$NON-NLS-1$
						|| lower.contains("not privileged")) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * License query of the InterSystems checks. Reading it is a privileged
	 * operation, see {@link #messageInterSystemsLicensePrivilegeMissing}.
	 */
	public static final String INTERSYSTEMS_LICENSE_QUERY = "SELECT * FROM %SYSTEM.License_Key(1)"; //$NON-NLS-1$

	/**
	 * Enforces the InterSystems IRIS free edition at connection time:
	 * only the Community edition may connect. The connection is closed
	 * and a {@link SQLException} with the user message is thrown when a
	 * commercial instance is reached.
	 *
	 * @return {@link IConnectionDetail.DBType#NONCOMMERCIAL} for the Community edition.
	 */
	public static IConnectionDetail.DBType enforceIrisFreeEdition(Connection connection,
			java.lang.Runnable onTerminalReject) throws SQLException {
		return enforceInterSystemsFreeEdition(connection, onTerminalReject, FreeEditionGuard::classifyIrisLicense);
	}

	/**
	 * Enforces the InterSystems Caché free edition at connection time:
	 * only an evaluation licence may connect. The connection is
	 * closed and a {@link SQLException} with the user message is thrown when a
	 * commercial licence is reached.
	 *
	 * @return {@link IConnectionDetail.DBType#NONCOMMERCIAL} for an evaluation licence.
	 */
	public static IConnectionDetail.DBType enforceCacheFreeEdition(Connection connection,
			java.lang.Runnable onTerminalReject) throws SQLException {
		return enforceInterSystemsFreeEdition(connection, onTerminalReject, FreeEditionGuard::classifyCacheLicense);
	}

	private static IConnectionDetail.DBType enforceInterSystemsFreeEdition(Connection connection,
			java.lang.Runnable onTerminalReject, Function<String, IConnectionDetail.DBType> classifier) throws SQLException {
		// Starts as COMMERCIAL, so an empty result or a missing LicenseCapacity row ends in a
		// rejection.
		IConnectionDetail.DBType result = IConnectionDetail.DBType.COMMERCIAL;
		String license = NO_LICENSE_VALUE;
		try {
			Statement stmt = connection.createStatement();
			ResultSet result2 = stmt.executeQuery(INTERSYSTEMS_LICENSE_QUERY);
			while(result2.next()) {
				// A null Field value throws NullPointerException, which the catch below turns into
				// the unreadable-license message.
				String fieldName = result2.getString("Field"); //$NON-NLS-1$
				String value = result2.getString("Value"); //$NON-NLS-1$
				if(fieldName.equalsIgnoreCase("LicenseCapacity")) { //$NON-NLS-1$
					license  = value;
					// The first free row ends the scan. After only commercial rows, the last
					// LicenseCapacity value read is the one quoted in the rejection.
					IConnectionDetail.DBType dbType = classifier.apply(license);
					if(dbType == IConnectionDetail.DBType.NONCOMMERCIAL) {		
						result = IConnectionDetail.DBType.NONCOMMERCIAL;
						break;
					}
				}
			}
			result2.close();
		} catch (Exception e) {
			// A missing privilege gets its own message.
			throw new SQLException(looksLikeMissingLicensePrivilege(e)
					? messageInterSystemsLicensePrivilegeMissing(e.getMessage())
					: messageLicenseUnreadable(e.getMessage()));
		}
		// Thrown outside the try, so the commercial rejection is not caught and reworded as an
		// unreadable license.
		if(result == IConnectionDetail.DBType.COMMERCIAL) {
			throw closeThenReject(connection, onTerminalReject, messageCommercialWithLicense(license));
		}
		return result;
	}

	/**
	 * Closes the connection, runs the given cleanup and returns the
	 * {@link SQLException} to throw. Close and cleanup each run under their
	 * own try; any failure is attached via {@link Throwable#addSuppressed}.
	 */
	private static SQLException closeThenReject(Connection connection,
			java.lang.Runnable onTerminalReject, String message) {
		// Created before close and cleanup run, so their failures can be attached to it as
		// suppressed exceptions.
		SQLException reject = new SQLException(message);
		try {
			// A null connection is allowed; then only the cleanup runs.
			if (connection != null) {
				connection.close();
			}
		} catch (Exception ex) {
			reject.addSuppressed(ex);
		}
		// The cleanup runs even when closing the connection failed.
		try {
			if (onTerminalReject != null) {
				onTerminalReject.run();
			}
		} catch (Exception ex) {
			reject.addSuppressed(ex);
		}
		return reject;
	}

	/**
	 * Closes the connection of a known commercial database, runs the cleanup
	 * and returns the {@link SQLException} to throw.
	 */
	public static SQLException rejectKnownCommercial(Connection connection,
			java.lang.Runnable onTerminalReject) {
		// The message names no license, unlike messageCommercialWithLicense.
		return closeThenReject(connection, onTerminalReject, messageCommercial());
	}

	/**
	 * Returns the {@link SQLException} rejecting a commercial cloud service.
	 */
	public static SQLException rejectCommercialCloudService(String service) {
		// Closes nothing; only builds the exception.
		return new SQLException(messageCommercialCloudService(service));
	}

	/** Runs a message callback, swallowing failures - no label may abort a rejection. */
	private static String readSupplied(Supplier<String> supplier) {
		// A null or failing supplier yields null, which the message methods replace with a generic
		// name.
		if (supplier == null) {
			return null;
		}
		try {
			return supplier.get();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Enforces the free-edition rule for a JDBC system without a
	 * cloud-service label, see the four-argument overload.
	 */
	public static IConnectionDetail.DBType enforceJdbcFreeEdition(Connection connection,
			Supplier<JdbcPreCheck> preCheck, Supplier<String> label) throws SQLException {
		// A null cloud-service label later falls back to "this cloud database service".
		return enforceJdbcFreeEdition(connection, preCheck, label, null);
	}

	/**
	 * Enforces the free-edition rule for a JDBC system at connection time,
	 * driven by the pre-connect verdict of {@link #preCheckJdbcSystem}:
	 * <ul>
	 *   <li><b>UNCONDITIONALLY_FREE</b> - accepted, nothing read.</li>
	 *   <li><b>SQL_SERVER</b> - the edition is read; Developer and Express
	 *       are accepted, every other edition is rejected.</li>
	 *   <li><b>COMMERCIAL_CLOUD_SERVICE</b> - rejected, naming the service.</li>
	 *   <li><b>UNDECIDED</b> - rejected as an unsupported system.</li>
	 * </ul>
	 * The connection is closed before a rejection is thrown.
	 *
	 * @return {@link IConnectionDetail.DBType#NONCOMMERCIAL} when a free edition is in place
	 */
	public static IConnectionDetail.DBType enforceJdbcFreeEdition(Connection connection,
			Supplier<JdbcPreCheck> preCheck, Supplier<String> label, Supplier<String> cloudServiceLabel)
			throws SQLException {
		IConnectionDetail.DBType result = IConnectionDetail.DBType.COMMERCIAL;
		String edition = NO_LICENSE_VALUE;
		// A null verdict from preCheck matches no branch below. It ends in the commercial
		// rejection with "?" as the edition.
		JdbcPreCheck check = JdbcPreCheck.UNDECIDED;
		try {
			// A failing preCheck is reported as an unreadable license, like a failing query.
			check = preCheck.get();
			if (check == JdbcPreCheck.COMMERCIAL_CLOUD_SERVICE) {
				result = IConnectionDetail.DBType.COMMERCIAL;
			} else if (check == JdbcPreCheck.UNCONDITIONALLY_FREE) {
				result = IConnectionDetail.DBType.NONCOMMERCIAL;
			} else if (check == JdbcPreCheck.SQL_SERVER) {
				// Only the SQL_SERVER verdict reads anything from the database.
				Statement stmt = connection.createStatement();
				ResultSet result2 = stmt.executeQuery("SELECT SERVERPROPERTY('Edition')"); //$NON-NLS-1$
				while (result2.next()) {
					// With no rows, edition stays "?" and result stays COMMERCIAL.
					edition = result2.getString(1);
					if (classifySqlServerEdition(edition) == IConnectionDetail.DBType.NONCOMMERCIAL) {
						result = IConnectionDetail.DBType.NONCOMMERCIAL;
						break;
					}
				}
				result2.close();
			}
		} catch (Exception ex) {
			throw new SQLException(messageLicenseUnreadable(ex.getMessage()));
		}
		if(result == IConnectionDetail.DBType.COMMERCIAL) {
			// A cloud service is named, an undecided system gets the
			// unsupported-system message, everything else carries the edition read.
			String rejectMessage;
			if (check == JdbcPreCheck.COMMERCIAL_CLOUD_SERVICE) {
				rejectMessage = messageCommercialCloudService(readSupplied(cloudServiceLabel));
			} else if (check == JdbcPreCheck.UNDECIDED) {
				rejectMessage = messageUnsupportedSystem(readSupplied(label));
			} else {
				rejectMessage = messageCommercialWithLicense(edition);
			}
			// No cleanup callback on this path, unlike the InterSystems checks.
			throw closeThenReject(connection, null, rejectMessage);
		}
		return result;
	}

}
