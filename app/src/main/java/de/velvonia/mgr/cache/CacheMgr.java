/*
 * Connects this program to an InterSystems Caché server and runs its catalog, monitoring,
 * class-management and admin calls through one cached connection. The manager holds at most one
 * connection at a time, in currentConnection. getOrOpenConnection opens it, getDatabase exposes
 * its object binding, and asking for a different namespace closes it and opens a new one. Both
 * JDBC calls and object-binding calls run over that same connection, so any method that names a
 * namespace can switch the shared connection as a side effect. setServer, setClassLoader,
 * addListener and setConfigProperties have to be called before connecting, because opening a
 * connection reads the server entry, loads the driver through the class loader, and may show a
 * login dialog parented by the listener. Failures are mostly passed on through rethrow, which lets
 * checked exceptions leave undeclared methods unchanged.
 */
package de.velvonia.mgr.cache;

import com.intersys.cache.CacheObject;
import com.intersys.cache.Dataholder;
import com.intersys.cache.SysDatabase;
import com.intersys.cache.jbind.JBindDatabase;
import com.intersys.cache.quick.LightDatabase;
import com.intersys.classes.Dictionary.ClassDefinition;
import com.intersys.classes.Dictionary.CompiledTrigger;
import com.intersys.classes.Dictionary.PropertyDefinition;
import com.intersys.classes.Dictionary.StorageDefinition;
import com.intersys.classes.Persistent;
import com.intersys.classes.RelationshipObject;
import com.intersys.jdbc.CacheConnection;
import com.intersys.jdbc.SysList;
import com.intersys.jdbc.SysListProxy;
import com.intersys.objects.CacheDatabase;
import com.intersys.objects.CacheQuery;
import com.intersys.objects.CacheReader;
import com.intersys.objects.Database;
import com.intersys.objects.Id;
import com.intersys.objects.ObjectServerInfo;
import com.intersys.objects.StringHolder;
import com.intersys.objects.reflect.CacheClass;
import com.intersys.objects.reflect.CacheField;
import com.intersys.objects.reflect.CacheMethod;
import com.intersys.objects.reflect.CacheQueryDefinition;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.metaengine.schema.DBDatabaseFile;
import de.velvonia.metaengine.schema.DBRole;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.ClientNameInjector;
import de.velvonia.mgr.ConnectionFacts;
import de.velvonia.mgr.ConnectionKind;
import de.velvonia.mgr.ConnectionSecurityInfo;
import de.velvonia.mgr.IConnectionDetail;
import de.velvonia.mgr.IDbManager;
import de.velvonia.mgr.IDbManagerMessageListener;
import de.velvonia.mgr.PasswordVault;
import de.velvonia.mgr.SelfClosingQuery;
import de.velvonia.mgr.ServerOperations;
import de.velvonia.mgr.ServerQueryInspector;
import de.velvonia.mgr.TlsConnectionOptions;
import de.velvonia.mgr.ListLiteralParser;
import de.velvonia.mgr.SqlStatsSnapshot;
import de.melbedor.cachemonitor.config.Namespace;
import de.melbedor.cachemonitor.config.Server;

import proxy.CatalogQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.swing.tree.DefaultMutableTreeNode;

import lombok.SneakyThrows;

import org.jdesktop.swingx.JXLoginPane;

import workbench.db.DbMetadata;

/**
 * Cachémanager
 *
 */
public final class CacheMgr implements IDbManager {

	static final Log log = Log.get(CacheMgr.class);

	/**
	 * Server entry that supplies the URL, credentials, version flags and display options to every
	 * call. It is used without null checks, so setServer must run before any connection method.
	 */
	Server server;

	/**
	 * The one cached connection detail. Its catalog is the namespace it was opened for, so a
	 * request for another namespace closes it first. It is null after close or disconnect and
	 * after a failed setConnection.
	 */
	private volatile CacheConnectionDetail currentConnection;

	/**
	 * Resolves named catalog calls such as VIEWS, TABLEFIELDS, TABLEDETAILS and INDEXES into call
	 * text that is prepared as JDBC callable statements.
	 */
	private final ApiDictionary queryCatalog = new ApiDictionary();

	/**
	 * Gives the login dialog its parent component. It is set only by addListener, which must have
	 * run before a prompt can appear.
	 */
	IDbManagerMessageListener messageListener;

	/**
	 * Driver locations handed over with the class loader. getServerInfo lists them and
	 * getDriverFiles filters them down to jar files.
	 */
	private List<URL> driverUrls;

	/**
	 * Loads the driver class named by the server entry in openDriverConnection, and is passed to
	 * the client-name injector on the first connection.
	 */
	private ClassLoader classLoader;

	/**
	 * Per-user staging folder for exported class files. exportClass and createMappedTable add a
	 * server-id folder and then a namespace folder below it.
	 */
	private static final File tempDir = new File(
			System.getProperty("user.home") + File.separator + ".sqldl" + File.separator + "clstmp");

	/**
	 * Server install directory, fetched on first use by ensureInstallInfo and then kept. It is not
	 * reset by close or disconnect.
	 */
	private String installDirectory;

	/**
	 * The server's file path separator as a one-character string. It is filled together with
	 * installDirectory and stays null until then.
	 */
	private String remoteSeparator;

	private StorageRemapper messageRelay;

	/**
	 * Application settings. getNamespaces reads cache.loadNamespacesFromCPF from them, and
	 * loadCpfFile reads cfg.cache.cpf_filename, so they must be set before either is called.
	 */
	private Properties configProperties;

	/** Quelle der Edition (Free/Non-Free) für {@link #isFreeEdition()}. */
	private volatile BooleanSupplier freeEditionSource = () -> true;

	/**
	 * Zuletzt auf einer Verbindung ermittelter DB-Typ – wird von
	 * {@link #createTemporaryDisconnectedConnectionDetail()} und neuen
	 * Verbindungsdetails vorbelegt. Initial {@code UNKNOWN}.
	 */
	private volatile IConnectionDetail.DBType dbType = IConnectionDetail.DBType.UNKNOWN;

	/** Einmalige Prüfung der MachineInfo-Klasse für den Clientnamen. */
	private static volatile boolean machineInfoChecked;

	/** Laufende Serverstatistiken über die SQL-Statistiktabellen. */
	private final ServerQueryInspector sqlStats = new ServerQueryInspector();

	/**
	 * Registriert den Server samt Editionsauskunft.
	 *
	 * <p>
	 * Die Edition wird je Verbindung neu ermittelt (siehe
	 * {@link #isFreeEdition()}).
	 * </p>
	 */
	@Override
	public void setServer(Server server, boolean isFreeEdition) {
		// A later call replaces any supplier set through setFreeEditionSource with this fixed
		// answer, so whichever setter runs last wins.
		this.server = server;
		this.freeEditionSource = () -> isFreeEdition;
	}

	@Override
	public void setFreeEditionSource(BooleanSupplier source) {
		// A null source is ignored and the previous supplier stays active.
		if (source != null) {
			this.freeEditionSource = source;
		}
	}

	/**
	 * Read-only-Verhalten (Free/Non-Free) wird je Verbindung neu erfragt.
	 * Schlägt die Auskunft fehl, gilt konservativ die Free Edition.
	 */
	private boolean isFreeEdition() {
		try {
			// Only a RuntimeException from the supplier is turned into the free-edition answer. An
			// Error thrown by the supplier still propagates.
			return freeEditionSource.getAsBoolean();
		} catch (RuntimeException e) {
			log.warn("Die Editionsauskunft ist nicht zu bekommen - es gilt die Free Edition", e);
			return true;
		}
	}

	@Override
	public void close() {
		// Closing when nothing is open does nothing, so repeated close calls are harmless.
		if (currentConnection == null) {
			return;
		}
		logInfo("CacheMgr.close");

		// The detail is closed before the field is cleared. If close throws, currentConnection
		// still holds the old detail; disconnect uses the opposite order.
		AbstractConnectionDetail oldDetail = currentConnection;
		oldDetail.close();
		currentConnection = null;
	}

	@Override
	public ResultSet executeQuery(final String sql) throws SQLException {
		// Always runs in the default namespace. If another namespace is currently open,
		// getConnection closes it and reconnects.
		logInfo("CacheMgr.executeQuery");

		try {
			final Connection c = getConnection(server.getDefaultNamespace());
			assert (c != null);

			return SelfClosingQuery.executeQuery(c, sql);
		} catch (final Exception e) {
			// Every failure, runtime ones included, reaches the caller wrapped in a single
			// SQLException.
			throw new SQLException(e);
		}
	}

	/**
	 * Wraps an existing JDBC connection in the object binding. A checked failure is wrapped in
	 * SQLException and then thrown on undeclared, so callers need no throws clause.
	 */
	private static Database toJBindDatabase(final Connection c) {
		try {
			try {
				return JBindDatabase.getDatabase(c);
			} catch (final Exception e) {
				throw new SQLException(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Like every getDatabase call, this moves the cached connection to the default namespace when
	 * another one is open.
	 */
	private Database getDefaultDatabase() {
		return getDatabase(server.getDefaultNamespace());
	}

	/**
	 * Retrieve JBindDatabase for given namespace
	 */
	private Database getDatabase(final String namespace) {
		// Namespaces are compared ignoring case. On a match the binding of the cached detail is
		// returned directly; unlike getOrOpenConnection, this check does not test whether the
		// connection is still present or reusable.
		if (currentConnection != null) {
			if (namespace.equalsIgnoreCase(currentConnection.getCatalog())) {
				return currentConnection.getDatabase();
			} else {
				// Different namespace: the old connection is closed and the field cleared, so the
				// following getConnection always builds a new detail.
				logInfo(" >> CHANGE NAMESPACE (getDatabase) [CLOSE OLD CON]" + " [Current:"
						+ currentConnection.getCatalog() + "][Requested: " + namespace + "]");

				AbstractConnectionDetail oldDetail = currentConnection;
				oldDetail.close();
				currentConnection = null;
			}
		}
		// getConnection either leaves a new detail in currentConnection or throws, so the binding
		// is read from the field rather than from the return value.
		getConnection(namespace);
		return currentConnection.getDatabase();
	}

	/**
	 * Opens or reuses the connection for the namespace, then reads the metadata from the cached
	 * detail.
	 */
	@Override
	public DbMetadata getMetadata(final String namespace) {
		getConnection(namespace);
		return currentConnection.getMetadata();
	}

	@Override
	public IConnectionDetail getConnectionDetail(final String namespace) {
		return getOrOpenConnection(namespace);
	}

	@Override
	public Connection getConnection(final String namespace) {
		final AbstractConnectionDetail detail = getOrOpenConnection(namespace);
		if (detail == null) {
			return null;
		}
		return detail.getConnection();
	}

	/**
	 * Legt ein Cache-spezifisches Disconnected-Detail an, annotiert mit der
	 * Edition und dem zuletzt ermittelten DB-Typ.
	 */
	@Override
	public AbstractConnectionDetail createTemporaryDisconnectedConnectionDetail() {
		// Opens no connection. The detail only carries the server entry, the current edition
		// answer and the last DB type that was found.
		return new CacheConnectionDetail(server, isFreeEdition(), dbType);
	}

	/**
	 * Central open-or-reuse path behind getConnection, getConnectionDetail and getMetadata. It
	 * reuses the cached detail only when it is connected, matches the namespace and still reports
	 * itself reusable; otherwise it closes it and connects again. The connection comes from the
	 * login dialog when the server entry lacks a user or a readable password, and from the driver
	 * otherwise. Any Throwable leaves unchanged through rethrow.
	 */
	private CacheConnectionDetail getOrOpenConnection(String namespace) {
		try {
			if (currentConnection != null) {
				// Treffer nur, wenn die vorgehaltene Verbindung offen ist, zum
				// Namespace passt und noch wiederverwendbar ist.
				if (currentConnection.getConnection() != null
						&& namespace.equalsIgnoreCase(currentConnection.getCatalog())) {
					if (currentConnection.isReusable()) {
						logInfo("[CACHE HIT!] public CacheMgr.getConnection NS=" + namespace);
						return currentConnection;
					}
					log.info("Cached connection to {} (namespace {}) is no longer usable"
							+ " - opening a new one", Redact.server(server), namespace);
				}
				// Reached both for a different namespace and for an unusable connection to the
				// same one. Either way the old detail is closed before a new one is built.
				logInfo("change namespace needed [CLOSE OLD CON] [Current:" + currentConnection.getCatalog()
						+ "][Requested: " + namespace + "]");

				AbstractConnectionDetail oldDetail = currentConnection;
				oldDetail.close();
				currentConnection = null;
			}

			/* Anhang nach ";" abtrennen - es geht nur um den Namespace */
			if (namespace.contains(";")) {
				// Example: "USER;abc" becomes "USER". Only the text before the first semicolon
				// reaches the URL and the catalog.
				String namesplit[] = namespace.split("\\;");
				namespace = namesplit[0];
			}

			// The namespace is appended to server.getUrl() exactly as it is, with no separator
			// added in between.
			String url = server.getUrl() + namespace;

			// The new detail is created with the last known DB type. The real type is read back
			// once setConnection has run.
			currentConnection = new CacheConnectionDetail(server, isFreeEdition(), dbType);
			currentConnection.setUrl(url);

			final Connection con;
			// A missing or blank user name, or an unreadable password, routes the connect through
			// the login dialog. Otherwise the stored credentials go straight to the driver.
			if (needsLoginPrompt()) {
				con = promptLogin(url, server);
			} else {
				con = openDriverConnection(url);
			}

			// The catalog is the namespace with any suffix stripped, and the reuse check at the
			// top compares later requests against it.
			currentConnection.setCatalog(namespace);
			// Schlägt setConnection fehl, wird die verwaiste Verbindung
			// geschlossen. Der DB-Typ wird in beiden Fällen übernommen.
			try {
				currentConnection.setConnection(con);
				dbType = currentConnection.getDBType();
			} catch (final Exception e) {
				dbType = currentConnection.getDBType();
				log.warn("setConnection() nach erfolgreichem Connect fehlgeschlagen fuer {},"
						+ " schliesse verwaiste Verbindung", Redact.server(server), e);
				currentConnection.close();
				currentConnection = null;
				// The original exception is rethrown unchanged, after the orphaned connection has
				// been closed and the field cleared.
				throw e;
			}
			try {
				// Web-URL fail-soft aus den ServerInfo lesen
				try {
					// The web URL is taken from the server info only when the server entry has
					// none yet, so an existing value is left untouched.
					if (server.getWebserverUrl() == null) {
						server.setWebUrlFromCache(currentConnection.getDatabase().getServerInfo().webURL);
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
				currentConnection = null; // cleanup
				throw new SQLException(e);
			}
			return currentConnection;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Zeigt den Login-Dialog und liefert die darüber aufgebaute Verbindung.
	 */
	private Connection promptLogin(final String url, final Server server) {
		try {
			// Öffne Login-Dialog
			final boolean wasClean = !server.isDirty();

			// The login service opens the connection itself and leaves it in its connection field.
			// The two stores let the dialog read and save the user name and password for this
			// manager.
			final CacheLoginService loginService = new CacheLoginService(this, url, server);
			final JXLoginPane loginPanel = new JXLoginPane(loginService, new CachePasswordStore(this),
					new CacheUserNameStore(this));
			loginPanel.setMessage(PasswordVault.promptExplanation(server.getLogicalName(),
					server.isPasswordUnreadable(), server.isNeverSavePassword()));

			// Speichern verboten → im Dialog keinen Speicher-Modus anbieten
			if (server.isNeverSavePassword()) {
				loginPanel.setSaveMode(JXLoginPane.SaveMode.NONE);
			}

			// showLoginDialog is modal, so the connection is read only after the user has finished
			// or cancelled. messageListener must already be set by addListener.
			JXLoginPane.showLoginDialog(messageListener.getParentComp(), loginPanel);

			// The dirty flag is reset only if the entry was unmodified before the dialog. Changes
			// that were pending before the prompt therefore stay flagged.
			if (wasClean) {
				// revert dirty flag
				server.resetDirty();
			}
			// Cancel or a failed login leaves the field null. This surfaces as a checked
			// InterruptedException, passed on undeclared through rethrow.
			if (loginService.connection == null) {
				// Nutzer hat abgebrochen
				throw new InterruptedException("user canceled");
			}
			return loginService.connection;
		}  catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Only the Caché driver's own connection class exposes a job ID. Any other connection yields
	 * an empty string.
	 */
	@Override
	public String getJobID(final IConnectionDetail detail) {
		if (detail.getConnection() instanceof CacheConnection) {
			return ((CacheConnection) detail.getConnection()).getCacheJobID();
		}
		return "";
	}

	/* --- Server-Laufzeitüberwachung über SQL-Statistiktabellen --- */

	@Override
	public SqlStatsSnapshot readSqlStatsSnapshot(final IConnectionDetail connection) {
		// A null detail or a connection that is not a Caché driver connection yields null rather
		// than an empty snapshot. Otherwise the statistics are fetched for this connection's job
		// ID.
		if (connection == null) {
			return null;
		}
		final Connection c = connection.getConnection();
		if (!(c instanceof CacheConnection)) {
			return null;
		}
		final CacheConnection cacheConnection = (CacheConnection) c;
		return sqlStats.fetchProcessStats(cacheConnection, cacheConnection.getCacheJobID());
	}

	@Override
	public String findCachedQueryClass(final IConnectionDetail connection, final String sql) throws SQLException {
		// A null detail yields null. Otherwise the search for the SQL text is delegated to the
		// statistics inspector over this detail's connection.
		if (connection == null) {
			return null;
		}
		return sqlStats.findCachedQueryClass(connection.getConnection(), sql);
	}

	static void logInfo(String msg) {
		log.info(msg);
	}

	@Override
	public void disconnect() {
		// Unlike close, the field is cleared before the old detail is closed. Even if close
		// throws, the manager no longer holds that detail.
		logInfo("CacheMgr.disconnect");

		final AbstractConnectionDetail oldDetail;
		oldDetail = currentConnection;
		currentConnection = null;

		if (oldDetail == null) {
			return;
		}
		oldDetail.close();
	}

	@Override
	public String getSourceCode(final String namespace, final String table) {
		try {
			logInfo("CacheMgr.getSourceCode");

			final Database db = getDatabase(namespace);

			CatalogQuery o = new CatalogQuery(db, table);
			return getSourceCode(o);
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public String getSourceCodeForClass(final String namespace, final String classname) {
		// Runs a server class method with namespace, class name and an empty string as its three
		// arguments. The class text is read from the second result holder.
		logInfo("CacheMgr.getSourceCodeForClass");
		final Database db = getDatabase(namespace);

		final Dataholder[] ih = new Dataholder[3];
		final int[] status = { 3 };
		final StringHolder cacheCodeStrHold = new StringHolder("");

		ih[0] = new Dataholder(namespace);
		ih[1] = new Dataholder(classname);
		ih[2] = Dataholder.create(cacheCodeStrHold.value);

		final String unSupportedClassName = "%Compiler.UDL.TextServices";
		final String unSupportMethodName = "GetTextAsString";

		final Dataholder[] methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, status, ih,
				0);

		// The StringHolder only carries the returned text. Its initial empty value is what was
		// sent as the third argument.
		cacheCodeStrHold.set((methodInvResults[1]).getString());

		return cacheCodeStrHold.value;
	}

	@Override
	public String getExecutionPlan(final Connection con, final String sql, final String nsoout) {
		logInfo("CacheMgr.getExecutionPlan");
		return "no longer supported for Caché";
	}

	/**
	 * Reads the Code property as a stream object and opens a server-side reader on it. Closing the
	 * BufferedReader also closes the wrapped reader.
	 */
	private static String getSourceCode(final CatalogQuery query) throws IOException {
		final Dataholder dg = query.mInternal.getProperty("Code", true);
		final CacheObject o = dg.getCacheObject();

		final SysDatabase db = query.mInternal.getDatabase();
		final CacheReader reader = db.getReader(o);
		try (final BufferedReader readera = new BufferedReader(reader)) {
			String line;
			StringBuffer codestr = new StringBuffer();

			// Leerzeilen werden übersprungen
			while ((line = readera.readLine()) != null) {
				// Only lines of length zero are dropped. A line of spaces is kept, and every kept
				// line, the last one included, ends with a newline.
				if (!line.isEmpty()) {
					codestr.append(line).append("\n");
				}
			}
			return codestr.toString();
		}
	}

	/**
	 * Opens a separate connection that is never stored in currentConnection, so it neither
	 * replaces nor closes the shared one, and the caller has to close it. Unlike
	 * getOrOpenConnection, it does not strip a semicolon suffix and sets no catalog.
	 */
	@Override
	public IConnectionDetail getExclusivConnection(final String namespace) {
		logInfo("CacheMgr.getExclusivConnection");
		final String url = server.getUrl() + namespace;

		final AbstractConnectionDetail tmpConDetail = new CacheConnectionDetail(server, isFreeEdition(), dbType);
		tmpConDetail.setUrl(url);

		try {
			final Connection con;
			if (needsLoginPrompt()) {
				con = promptLogin(url, server);
			} else {
				con = openDriverConnection(url);
			}
			try {
				tmpConDetail.setConnection(con);
			} catch (final Exception e) {
				// If the detail rejects the connection, the raw connection is closed, and a
				// failing close is attached as suppressed to the original exception.
				if (con != null) {
					try {
						con.close();
					} catch (final SQLException closeFailure) {
						e.addSuppressed(closeFailure);
					}
				}
				throw e;
			}
			// DB-Typ merken, damit neue Verbindungsdetails ihn vorbelegen
			dbType = tmpConDetail.getDBType();
			return tmpConDetail;
		} catch (final Exception e) {
			// The DB type is recorded even on failure, so later details start from whatever this
			// temporary detail determined.
			dbType = tmpConDetail.getDBType();
			throw e;
		}
	}

	/**
	 * Opens the driver connection with credentials injected programmatically.
	 */
	final Connection openDriverConnection(final String url) {
		// Loads the driver through the configured class loader instead of DriverManager and
		// connects with user and password properties. An unreadable password is sent as an empty
		// string.
		try {
			try {
				final Properties connectionProperties = new Properties();
				connectionProperties.put("user", server.getUser());
				connectionProperties.put("password",
						server.hasReadablePassword() ? server.readPassword() : "");
				final Driver driver = (Driver) classLoader.loadClass(server.getDriverClassName())
						.newInstance();
				// TLS-Optionen in die Verbindungseigenschaften übernehmen
				TlsConnectionOptions.applyInterSystems(server, connectionProperties);

				// The flag is static, so the client-name injection runs once per JVM for the first
				// connection of any manager instance. It is set before the attempt, so a failed
				// injection is not tried again.
				if (!machineInfoChecked) {
					machineInfoChecked = true;
					if (!ClientNameInjector.applyClientName(classLoader,
							"com.intersys.util.MachineInfo")) {
						log.debug("Connections to {} will show the driver default in the Cache process list",
								Redact.server(server));
					}
				}
				try {
					return driver.connect(url, connectionProperties);
				} catch (final SQLException cacheFailure) {
					// Mit Hinweistext erneut werfen, die Originalausnahme bleibt Ursache
					final String hint = TlsConnectionOptions.failureAdvice(server, true, cacheFailure);
					// Without advice for this failure, the driver exception propagates unchanged.
					if (hint == null) {
						throw cacheFailure;
					}
					// Example: a failure whose message is null becomes the exception class name,
					// then " -- ", then the advice. The SQL state, error code and cause are
					// carried over.
					final String message = cacheFailure.getMessage() == null
							? cacheFailure.getClass().getName() : cacheFailure.getMessage();
					throw new SQLException(message + " -- " + hint,
							cacheFailure.getSQLState(), cacheFailure.getErrorCode(), cacheFailure);
				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				// Problems loading or creating the driver class become SQLException before being
				// thrown on through rethrow.
				throw new SQLException(e);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Builds a tab-separated text report with one line per item. Sections that fail add a fallback
	 * line instead of aborting, but the object server info at the top must be readable.
	 */
	@Override
	public String getServerInfo() {
		logInfo("CacheMgr.getServerInfo");
		final Database db = getDefaultDatabase();
		final StringBuilder serverInfosStr = new StringBuilder();
		final ObjectServerInfo info = db.getServerInfo();

		// The first line is the system version on its own, without a label.
		serverInfosStr.append(info.cacheSystemVersion).append('\n');
		serverInfosStr.append("Object Version:\t").append(info.cacheObjectVersion).append('\n');
		serverInfosStr.append("Protocol Server Version:\t").append(info.protocolServerVersion).append('\n');
		serverInfosStr.append("Protocol Client Version:\t").append(info.protocolClientVersion).append('\n');
		serverInfosStr.append("Process Number:\t").append(info.processNumber).append('\n');
		serverInfosStr.append("is Unicode:\t\t").append(info.isUnicode).append('\n');
		serverInfosStr.append("Client Version supported:\t").append(info.clientVersionSupported).append('\n');

		// zusätzliche Infos
		String info_AS_String = "No driver version available";
		try {
			serverInfosStr.append("Driver Path:\t\t");
			String tmpStr;
			// All driver URLs go on one line, each followed by a semicolon. If driverUrls is null,
			// the catch adds the fallback line after the label that was already written.
			for (URL u : driverUrls) {
				tmpStr = u.toString();
				serverInfosStr.append(tmpStr).append(';');
			}
			serverInfosStr.append('\n');
		} catch (final Throwable e2) {
			serverInfosStr.append("\nNo driver path details available\n");
		}
		try {
			// Uses the detail that getDefaultDatabase above left in currentConnection.
			final DatabaseMetaData driverMetaData = currentConnection.getConnection().getMetaData();
			info_AS_String = driverMetaData.getDriverVersion();
			serverInfosStr.append("Driver Version:\t").append(info_AS_String).append('\n');

			info_AS_String = driverMetaData.getDatabaseProductVersion();
			serverInfosStr.append("Database Product Version:\t").append(info_AS_String).append('\n');

		} catch (final Throwable e) {
			// schlucken
			serverInfosStr.append("No driver version available\n");
		}
		serverInfosStr.append("Connection Info (URL):\t").append(info.connectionInfo).append('\n');

		/*
		 * fülle Eigenschaft Serverversion
		 */
		server.setServerversion(info.cacheObjectVersion);
		return serverInfosStr.toString();
	}

	@SneakyThrows
	@Override
	public ConnectionFacts getConnectionFacts() {
		final Database db = getDefaultDatabase();
		final DatabaseMetaData md = currentConnection.getConnection().getMetaData();
		final ObjectServerInfo info = db.getServerInfo();
		return new ConnectionFacts(server.getId(), server.getLogicalName(), ConnectionKind.CACHE, server.getIP(), server.getPort(),
				server.getDefaultNamespace(), server.getUser(), md.getDriverName(), md.getDriverVersion(), null,
				md.getDatabaseProductName(), info.cacheObjectVersion, Redact.jdbcUrl(md.getURL()),
				ConnectionSecurityInfo.of(md.getURL(), server, server.getProperties()), server.isReadOnly(), this.dbType,
				List.of("Process " + info.processNumber), Instant.now(), true);
	}

	/**
	 * Keeps only the first column of each row. The result set is closed even when reading fails.
	 */
	@Override
	public List<String> getNamespaceNames() throws SQLException {
		final List<String> namespaces = new ArrayList<String>();
		final ResultSet rs = queryNamespaces();

		try {
			while (rs.next()) {
				namespaces.add(rs.getString(1));
			}
		} finally {
			rs.close();
		}
		return namespaces;
	}

	/**
	 * Two sources. With cache.loadNamespacesFromCPF set to true, the server's CPF file is parsed;
	 * otherwise the namespace list query is used, where system-namespace and availability
	 * filtering happen.
	 */
	@Override
	public Namespace[] getNamespaces() throws Exception {
		logInfo("CacheMgr.getNamespaces");
		final List<Namespace> namespaces = new ArrayList<Namespace>();

		// A missing key, or any value other than "true" in any case, selects the query path.
		final boolean loadNamespacesFromCPF = configProperties
				.getProperty("cache.loadNamespacesFromCPF", "false").equalsIgnoreCase("true") ? true : false;
		if (loadNamespacesFromCPF) {

			InputStream inputStream = loadCpfFile();

			// The whole file is read into memory in chunks of 1024 characters, using the platform
			// default charset, before parsing starts.
			char[] charbuffer = new char[1024];

			StringBuilder cpfBuilder = new StringBuilder();

			int numchars = 0;
			try (Reader in = new InputStreamReader(inputStream);) {
				while ((numchars = in.read(charbuffer, 0, charbuffer.length)) >= 0) {
					cpfBuilder.append(charbuffer, 0, numchars);
				}
			}

			BufferedReader reader = new BufferedReader(new StringReader(cpfBuilder.toString()));

			String line = null;
			boolean startReading = false;

			// Skips lines until one contains "[Namespaces]". It then takes each following line up
			// to the first empty line; with no such header, the result is empty.
			while ((line = reader.readLine()) != null) {

				if (startReading == true) {

					if (!line.isEmpty()) {

						if (line.contains("=")) {

							// Only the text before the first "=" becomes the name; for example
							// "ABC=X" gives ABC. A non-empty line without "=" aborts the whole
							// load with an exception.
							String[] lineSplit = line.split("=");

							Namespace namespaceObj = new Namespace();
							namespaceObj.setNamespaceName(lineSplit[0]);
							// CPF entries are always marked available and local. The
							// system-namespace and availability settings affect only the query
							// path.
							namespaceObj.setAvailable(true);
							namespaceObj.setRemote(false);

							namespaces.add(namespaceObj);

						} else {
							throw new Exception("CPF File parser error in line " + line);
						}

					} else {
						// Stop reading - empty line found
						break;
					}

				} else {
					// The test uses contains, so the header matches even with other text on the
					// same line.
					if (line.contains("[Namespaces]")) {
						startReading = true;
					}
				}

			}

		} else {

			// Running the query in the default namespace moves the cached connection there first.
			ResultSet rs = queryNamespaces();

			while (rs.next()) {
				String namespace = rs.getString(1);

				/*
				 * System-Namespaces (Name beginnt mit "%") nur bei Bedarf
				 */
				if (!server.isShowSystemsNamespaces() && (namespace.startsWith("%"))) {
					continue;
				}

				// Columns 2 and 3 count as true only when they hold "1". Any other value is false.
				String isLocal = rs.getString(2);
				String isRemote = rs.getString(3);

				Namespace namespaceObj = new Namespace();
				namespaceObj.setNamespaceName(namespace);

				/*
				 * Nur wenn das Flag gesetzt ist, wird die Verfügbarkeit ausgewertet
				 */
				if (server.checkNamespacesAvailability()) {
					namespaceObj.setAvailable(isLocal.equals("1"));
				} else {

					namespaceObj.setAvailable(true);
				}

				namespaceObj.setRemote(isRemote.equals("1"));

				namespaces.add(namespaceObj);
			}

			rs.close();

		}

		return namespaces.toArray(new Namespace[namespaces.size()]);
	}

	/**
	 * Runs in %SYS, so the shared connection is moved there. A following call for another
	 * namespace reconnects.
	 */
	@Override
	public Map<String, DBDatabaseFile> getDatabaseList() throws SQLException {

		final Connection conn = getConnection("%SYS");
		assert conn != null;
		// First pass: free-space data for each database, keyed by name in a TreeMap, so the result
		// is sorted by database name.
		final ResultSet rs = SelfClosingQuery.executeQuery(conn, "{CALL SYS.Database_FreeSpace('*',1)}");

		final Map<String, DBDatabaseFile> dbFiles = new TreeMap<String, DBDatabaseFile>();
		while (rs.next()) {
			final DBDatabaseFile dbdf = new DBDatabaseFile();
			dbdf.DatabaseName = rs.getString("DatabaseName");
			dbdf.Directory = rs.getString("Directory");
			dbdf.MaxSize = rs.getString("MaxSize");
			dbdf.ExpansionSize = rs.getString("ExpansionSize");
			dbdf.Status = rs.getString("Status");

			dbdf.SizeInt = rs.getInt("SizeInt");
			dbdf.AvailableNum = rs.getInt("AvailableNum");
			dbdf.Free = rs.getDouble("Free");
			dbdf.DiskFreeSpaceNum = rs.getInt("DiskFreeSpaceNum");
			dbdf.ReadOnly = rs.getBoolean("ReadOnly");

			dbFiles.put(dbdf.DatabaseName, dbdf);
		}
		rs.close();

		final ResultSet rs_addInfos = SelfClosingQuery.executeQuery(conn, "{CALL Config.Databases_List('*',,0,0)}");

		/*
		 * Zusätzliche Infos per Config.Databases_List, auch für Datenbanken, die
		 * Database_FreeSpace nicht liefert.
		 */
		while (rs_addInfos.next()) {
			final DBDatabaseFile dbdf;
			final String name = rs_addInfos.getString("Name");
			// Second pass: configuration data is merged into existing entries. Databases missing
			// from the first pass are added with name, directory, the status "unmounted" and the
			// configuration fields only.
			if (dbFiles.containsKey(name)) {
				dbdf = dbFiles.get(name);
			} else {
				dbdf = new DBDatabaseFile();
				dbdf.DatabaseName = name;
				dbdf.Directory = rs_addInfos.getString("Directory");
				dbFiles.put(dbdf.DatabaseName, dbdf);

				// Nicht von Database_FreeSpace('*',1) geliefert - gilt als unmounted
				dbdf.Status = "unmounted";
			}

			dbdf.Server = rs_addInfos.getString("Server");
			dbdf.ClusterMountMode = rs_addInfos.getInt("ClusterMountMode");
			dbdf.MountRequired = rs_addInfos.getBoolean("MountRequired");
			dbdf.MountAtStartup = rs_addInfos.getBoolean("MountAtStartup");
			dbdf.StreamLocation = rs_addInfos.getString("StreamLocation");

		}
		rs_addInfos.close();

		return dbFiles;

	}

	/**
	 * Runs in %SYS and moves the shared connection there.
	 */
	@Override
	public List<DBUser> getUsers() throws SQLException {
		final Connection conn = getConnection("%SYS");
		assert conn != null;
		final String sql = "CALL Security.Users_Detail('*','*','*',0)";
		final CallableStatement cs = conn.prepareCall(sql);
		SelfClosingQuery.markSelfClosing(cs);
		final List<DBUser> users = new ArrayList<DBUser>();
		ResultSet rs = cs.executeQuery();

		while (rs.next()) {
			// Enabled is true only for "JA" or "YES" in any case. Every other value counts as
			// false.
			boolean enabled = rs.getString("Enabled").equalsIgnoreCase("JA")
					|| rs.getString("Enabled").equalsIgnoreCase("YES") ? true : false;
			users.add(new DBUser(rs.getString("Name"), rs.getString("FullName"), rs.getString("Comment"), enabled,
					rs.getString("ExpirationDate"), rs.getString("Roles"), rs.getString("GrantedRoles"),
					rs.getString("Namespace"), rs.getString("CreateUsername")));
		}
		rs.close();

		return users;
	}

	/**
	 * Runs in %SYS and keeps only the role name of each row.
	 */
	@Override
	public List<DBRole> getRoles() throws SQLException {
		final Connection conn = getConnection("%SYS");
		final String sql = "CALL Security.Roles_List('*','*',0)";
		final CallableStatement cs = conn.prepareCall(sql);
		SelfClosingQuery.markSelfClosing(cs);
		final List<DBRole> roles = new ArrayList<DBRole>();
		ResultSet rs = cs.executeQuery();
		while (rs.next()) {
			DBRole role = new DBRole(rs.getString("Name"));
			roles.add(role);
		}
		rs.close();
		return roles;
	}

	/**
	 * Führt %SYS.Namespace:List aus, um Object Cache Namespaces abzurufen.
	 *
	 * @return Result aus Query auf Namespaces
	 */
	private ResultSet queryNamespaces() {
		// Always runs in the default namespace. With remote namespaces enabled, it sends "1" plus
		// "0" when availability checking is on, or "1" plus "1" when it is off; with remote
		// namespaces disabled, it always sends "0" and "1".
		final CacheQuery query = new CacheQuery(getDatabase(server.getDefaultNamespace()), "%SYS.Namespace",
				"List");

		final ResultSet rs;
		// das Flag entscheidet über das Anzeigen von remote Namespaces
		if (server.useRemoteNamespaces()) {
			final String isLocalNamespace;
			if (server.checkNamespacesAvailability()) {
				isLocalNamespace = "0";
			} else {
				isLocalNamespace = "1";
			}
			rs = query.execute(new Object[] { "1", isLocalNamespace });
		} else {
			rs = query.execute(new Object[] { "0", "1" });
		}
		return rs;
	}

	/**
	 * Runs in %SYS and moves the shared connection there.
	 */
	@Override
	public ResultSet getSQLGatewayConnections() throws SQLException {
		final Connection conn = getConnection("%SYS");
		assert conn != null;
		return SelfClosingQuery.executeQuery(conn, "SELECT * FROM %Library.sys_SQLConnection");
	}

	/**
	 * Prepares the VIEWS catalog call and binds schema and then view name by position. The result
	 * set of the executed call is returned.
	 */
	@Override
	public ResultSet getSourceOfSQLView(final String namespace, final DBTable objCache) throws SQLException {
		final CallDefinition spd = queryCatalog.lookup("VIEWS");

		final Connection conn = getConnection(namespace);
		assert conn != null;

		final CallableStatement cs = conn.prepareCall(spd.describeCall());
		SelfClosingQuery.markSelfClosing(cs);
		cs.setString(1, objCache.getSchema());
		cs.setString(2, objCache.getName());
		cs.execute();
		return cs.getResultSet();
	}

	@Override
	public ResultSet getIntersystemsTableColumn(final String namespace, final String tableName,
			final String columnName) throws SQLException {

		final CallDefinition cd = queryCatalog.lookup("TABLEFIELDS");

		final Connection conn = getConnection(namespace);
		final CallableStatement cs = conn.prepareCall(cd.describeCall());
		SelfClosingQuery.markSelfClosing(cs);
		cs.setString(1, tableName);

		// A null column name is bound as a typed SQL NULL of type VARCHAR instead of a string.
		if (columnName == null) {
			cs.setNull(2, Types.VARCHAR);
		} else {
			cs.setString(2, columnName);
		}

		cs.execute();
		return cs.getResultSet();
	}

	/**
	 * Reuses one prepared call for every schema of the namespace, binding the schema name and two
	 * fixed values for each. The rows fill DBTable objects that the schema already holds.
	 */
	@Override
	public void doBulkLoadTableDetails(final Namespace namespace) throws SQLException {

		final CallDefinition cd = queryCatalog.lookup("TABLEDETAILS");

		final Connection conn = getConnection(namespace.getNamespaceName());
		assert conn != null;
		final CallableStatement cs = conn.prepareCall(cd.describeCall());

		// Save info whether this query has the extentSize column.
		// That way the column check runs only once.
		Boolean hasExtentSize = null;
		Boolean hasExternalType = null;

		final List<DBSchema> schemas = namespace.getSchemas();
		try {
			for (final DBSchema schema : schemas) {
				cs.setString(1, schema.getName());
				cs.setInt(2, 0);
				cs.setString(3, "");
				cs.execute();
				final ResultSet rs = cs.getResultSet();

				// The column probe runs only on the first schema's result set. Later schemas are
				// read assuming the same columns.
				if (hasExtentSize == null) {
					ResultSetMetaData metaData = rs.getMetaData();

					for (int i = 1; i <= metaData.getColumnCount(); i++) {
						if (metaData.getColumnName(i).equalsIgnoreCase("EXTENTSIZE")) {
							// Example: a result with NAME and EXTENTSIZE but no EXTERNAL_TYPE
							// gives hasExtentSize TRUE and hasExternalType FALSE.
							hasExtentSize = Boolean.TRUE;
						} else if (metaData.getColumnName(i).equalsIgnoreCase("EXTERNAL_TYPE")) {
							hasExternalType = Boolean.TRUE;
						}
					}
					if (hasExtentSize == null) {
						hasExtentSize = Boolean.FALSE;
					}
					if (hasExternalType == null) {
						hasExternalType = Boolean.FALSE;
					}
				}

				while (rs.next()) {
					// Get the table details
					final String tableName = rs.getString("NAME");
					// Flag columns count as true only for the value 1.
					final boolean isExternal = rs.getInt("EXTERNAL") == 1;
					final boolean isReadOnly = rs.getInt("READ_ONLY") == 1;
					final String classname = rs.getString("CLASSNAME");

					// If extentSize column exists, retrieve that information as well. If not, assign
					// -1 as value.
					long extentSize = -1;
					String externalType = "";

					// Both flags are non-null here, because the probe above sets each to TRUE or
					// FALSE.
					if (hasExtentSize) {
						extentSize = rs.getLong("EXTENTSIZE");
					}
					if (hasExternalType) {
						externalType = rs.getString("EXTERNAL_TYPE");
					}

					final Timestamp lastcompiled = rs.getTimestamp("LAST_COMPILED");
					final String owner = rs.getString("OWNER");
					final boolean allowDrop = rs.getInt("ALLOW_DROP") == 1;

					// Get the table object.
					final DBTable table = schema.getTable(tableName);

					// Rows for tables the schema does not already contain are skipped. For known
					// tables, JDBC details are filled through currentConnection, which
					// getConnection above switched to this namespace.
					if (table == null) {
						continue;
					}

					// Assign that object the retrieved attribute values from query executed.
					table.fillInterSystemsDetailData(isExternal, isReadOnly, classname, extentSize, lastcompiled, owner,
							allowDrop, externalType);

					// IntersystemsDatabase filling details done, so we continue with JDBC details.
					table.fillJDBCDetailData(this.currentConnection);
				}
				rs.close();
			}
		} finally {
			// The prepared call is closed even when a schema fails.
			cs.close();
		}
	}

	/**
	 * Prepares the INDEXES catalog call with schema and table bound by position.
	 */
	@Override
	public ResultSet getIntersystemsIndexes(final String namespace, final String schema, final String table)
			throws SQLException {
		final CallDefinition cd = queryCatalog.lookup("INDEXES");

		final Connection conn = getConnection(namespace);
		assert conn != null;
		final CallableStatement cs = conn.prepareCall(cd.describeCall());
		SelfClosingQuery.markSelfClosing(cs);
		cs.setString(1, schema);
		cs.setString(2, table);
		cs.execute();
		return cs.getResultSet();
	}

	/**
	 * Same pattern with the FIELDCURRENTSELECTIVITY catalog entry.
	 */
	@Override
	public ResultSet getFieldSelectivity_Saved(final String namespace, final String schema, final String tableName)
			throws SQLException {
		final CallDefinition cd = queryCatalog.lookup("FIELDCURRENTSELECTIVITY");

		final Connection conn = getConnection(namespace);
		assert conn != null;
		final CallableStatement cs = conn.prepareCall(cd.describeCall());
		SelfClosingQuery.markSelfClosing(cs);
		cs.setString(1, schema);
		cs.setString(2, tableName);
		cs.execute();
		return cs.getResultSet();
	}

	/**
	 * Same pattern with the FIELDCALCSELECTIVITY catalog entry.
	 */
	@Override
	public ResultSet getFieldSelectivity_Calculate(final String namespace, final String schema, final String tableName)
			throws SQLException {
		final CallDefinition cd = queryCatalog.lookup("FIELDCALCSELECTIVITY");

		final Connection conn = getConnection(namespace);
		assert conn != null;
		final CallableStatement cs = conn.prepareCall(cd.describeCall());
		SelfClosingQuery.markSelfClosing(cs);
		cs.setString(1, schema);
		cs.setString(2, tableName);
		cs.execute();
		return cs.getResultSet();
	}

	/**
	 * Chooses the listing API by server version. Above 2012.1 it uses the stored procedure and
	 * fills every detail field. Above 2011 it uses the StudioOpenDialog query and fills names
	 * only. Older versions use the RoutineList query and fill names only. Example: 2012.1 itself
	 * is not above 2012.1, so it takes the second branch.
	 */
	@Override
	public List<DBSourceItem> getRoutineList(String namespace, String pattern) {
		try {
			final List<DBSourceItem> routines = new ArrayList<DBSourceItem>();
			if (server.getServerversionAsDouble() > 2012.1) {
				final Connection conn = getConnection(namespace);
				final CallableStatement cs = conn
						.prepareCall("{ call %Library.RoutineMgr_StudioOpenDialog(?,?,?,?,?,?,?,?,?,?)}");
				SelfClosingQuery.markSelfClosing(cs);
				// A null or blank pattern becomes "*". The older branches always send "*" and
				// ignore the pattern.
				if (pattern == null || pattern.trim().length() == 0) {
					cs.setString(1, "*");
				} else {
					cs.setString(1, pattern);
				}
				cs.setInt(2, 1);
				cs.setInt(3, 5);

				cs.setBoolean(4, true);
				cs.setBoolean(5, false);
				cs.setBoolean(6, false);
				cs.setBoolean(7, true);
				cs.setNull(8, Types.VARCHAR);
				cs.setBoolean(9, false);
				cs.setBoolean(10, true);

				cs.execute();
				ResultSet rs = cs.getResultSet();
				while (rs.next()) {
					DBSourceItem dbSourceItem = new DBSourceItem(rs.getString("Name"));
					dbSourceItem.setIsDirectory(rs.getString("IsDirectory"));
					dbSourceItem.setType(rs.getInt("Type"));
					dbSourceItem.setSize(rs.getInt("Size"));
					dbSourceItem.setIconType(rs.getInt("IconType"));
					dbSourceItem.setLastModified(rs.getDate("Date"));
					dbSourceItem.setDescription(rs.getString("Description"));
					routines.add(dbSourceItem);
				}

				rs.close();
			} else if (server.getServerversionAsDouble() > 2011) {
				final CacheQuery query = new CacheQuery(getDatabase(namespace), "%RoutineMgr", "StudioOpenDialog");

				final ResultSet rs;
				rs = query.execute(new Object[] { "*", 1, 5, 0, 0, 0, 0 });

				while (rs.next()) {
					routines.add(new DBSourceItem(rs.getString("Name")));
				}
				rs.close();

			} else {
				final CacheQuery query = new CacheQuery(getDatabase(namespace), "%Library.Routine", "RoutineList");
				final ResultSet rs = query.execute("*");
				while (rs.next()) {
					routines.add(new DBSourceItem(rs.getString("Name")));
				}
				rs.close();
			}
			return routines;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Runs the cached-query catalog query with the fixed argument SQLUser, whatever namespace is
	 * given.
	 */
	@Override
	public ResultSet getCachedQueryInfo(final String namespace) {
		logInfo("CacheMgr.getCachedQueryInfo");
		final Database db = getDatabase(namespace);

		final CacheQuery cq = new CacheQuery(db, "%SQL.Manager.Catalog", "CachedQueryInfo");
		return cq.execute(new Object[] { "SQLUser" });
	}

	/**
	 * Two argument layouts by server version. Newer than 5.0 sends five holders and reads result
	 * holder 1; otherwise six holders are sent and holder 0 is read. Both send the current time as
	 * the second and third arguments.
	 */
	@Override
	public String getCachedQueryInfoDetail(final String namespace, final String name) {
		logInfo("CacheMgr.getCachedQueryInfoDetail");
		if (server.isServerVersionGreater50()) {
			final Database db = getDatabase(namespace);

			final Dataholder[] inputholders = new Dataholder[5];
			final int[] status = new int[5];

			inputholders[0] = new Dataholder(name);
			inputholders[1] = Dataholder.create(new Timestamp(System.currentTimeMillis()));
			status[0] = 2;
			inputholders[2] = Dataholder.create(new Timestamp(System.currentTimeMillis()));
			status[1] = 3;
			inputholders[3] = Dataholder.create(null);
			status[2] = 4;
			inputholders[4] = Dataholder.create(null);
			status[3] = 5;

			final String unSupportedClassName = "%SQL.Manager.Catalog";
			final String unSupportMethodName = "GetCachedQueryInfo";

			Dataholder[] methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, status,
					inputholders, 0);

			return methodInvResults[1].toString();
		} else {

			final Database db = getDatabase(namespace);

			final Dataholder[] inputholders = new Dataholder[6];
			final int[] status = new int[5];

			inputholders[0] = new Dataholder(name);
			inputholders[1] = Dataholder.create(new Timestamp(System.currentTimeMillis()));
			status[0] = 2;
			inputholders[2] = Dataholder.create(new Timestamp(System.currentTimeMillis()));
			status[1] = 3;
			inputholders[3] = Dataholder.create(null);
			status[2] = 4;
			inputholders[4] = Dataholder.create(null);
			status[3] = 5;
			inputholders[5] = Dataholder.create(null);
			status[4] = 6;

			final String unSupportedClassName = "%SQL.Manager.Catalog";
			final String unSupportMethodName = "GetCachedQueryInfo";

			Dataholder[] methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, status,
					inputholders, 0);

			return methodInvResults[0].toString();
		}

	}

	/**
	 * Reads schemas through JDBC metadata on the namespace connection.
	 */
	@Override
	public List<String> getSQLSchemas(final String namespace) throws SQLException {

		logInfo("CacheMgr.getSQLSchemas");
		final Connection conn = getConnection(namespace);
		final List<String> schemaList = new ArrayList<String>();
		final DatabaseMetaData metaData = conn.getMetaData();
		final ResultSet schemas = metaData.getSchemas();

		while (schemas.next()) {
			// Outside system namespaces, schemas starting with "%" are dropped unless system
			// objects are shown. Example: in USER with the flag off, %Library is dropped, while in
			// %SYS it is kept.
			final String schema = schemas.getString(1);
			// System-Schemas außerhalb von System-Namespaces nur mit gesetztem Flag

			if (namespace != null && !namespace.startsWith("%") && !server.isShowSystemsObjects()
					&& schema.startsWith("%")) {
				continue;
			}

			schemaList.add(schema);
		}
		schemas.close();
		return schemaList;
	}

	/**
	 * Runs the catalog Triggers query with schema and table in the given namespace.
	 */
	@Override
	public ResultSet getTriggers(final String namespace, final String schema, final String table) {
		logInfo("CacheMgr.getTriggers");
		final Database db = getDatabase(namespace);

		final CacheQuery cq = new CacheQuery(db, "%SQL.Manager.Catalog", "Triggers");

		return cq.execute(new Object[] { schema, table });
	}

	/**
	 * Chooses the source by server generation. Newer than 5.0 uses SQL on %SYS.ProcessQuery, 5.x
	 * uses the SYS.Process query, and anything older the %SYSTEM.Process query; both queries pass
	 * "*". The newer-than-5.0 check runs first.
	 */
	@Override
	public ResultSet getProcessList() {
		try {
			logInfo("CacheMgr.getProcessList");
			final Database db = getDefaultDatabase();

			if (server.isServerVersionGreater50()) {
				final Statement sqlStatement = db.createStatement();
				SelfClosingQuery.markSelfClosing(sqlStatement);

				return sqlStatement.executeQuery("SELECT * FROM %SYS.ProcessQuery");
			}
			if (server.isServerVersion5_X()) {
				final CacheQuery cq = new CacheQuery(db, "SYS.Process", "CONTROLPANEL");
				return cq.execute(new Object[] { "*" });
			}

			final CacheQuery cq = new CacheQuery(db, "%SYSTEM.Process", "CONTROLPANEL");
			return cq.execute(new Object[] { "*" });
		}  catch (Throwable t) {
			throw rethrow(t);
		}

	}

	/**
	 * Same version split as getProcessList. The newest branch passes the PID with an empty string
	 * and 0, the older ones the PID and null.
	 */
	@Override
	public ResultSet getProcessVariables(final String pid) {

		logInfo("CacheMgr.getProcessVariables");
		final Database db = getDefaultDatabase();

		if (server.isServerVersionGreater50()) {
			final CacheQuery cq = new CacheQuery(db, "%SYS.ProcessQuery", "VariableByPid");
			return cq.execute(new Object[] { pid, "", 0 });
		}

		if (server.isServerVersion5_X()) {
			final CacheQuery cq = new CacheQuery(db, "SYS.Process", "Variable");
			return cq.execute(pid, null);
		}

		final CacheQuery cq = new CacheQuery(db, "%SYSTEM.Process", "Variable");
		return cq.execute(pid, null);
	}

	/**
	 * Runs the catalog Constraints query with schema and table in the given namespace.
	 */
	@Override
	public Object getConstraints(final String namespace, final String schema, final String table) {
		logInfo("CacheMgr.getConstraints");

		final Database db = getDatabase(namespace);

		final CacheQuery cq = new CacheQuery(db, "%SQL.Manager.Catalog", "Constraints");

		return cq.execute(new Object[] { schema, table });
	}

	/**
	 * Sends the table name, three flags and the string Msg to the server class method in the
	 * default namespace, and returns result holder 0 as text.
	 */
	@Override
	public String tuneTable(final String namespace, final String table, final String option) {
		logInfo("CacheMgr.tuneTable");

		final Database db = getDefaultDatabase();

		final Dataholder[] inputholders = new Dataholder[5];

		final int[] status = new int[1];
		status[0] = 4;
		inputholders[0] = new Dataholder(table);
		inputholders[1] = new Dataholder(true);
		inputholders[2] = new Dataholder(false);
		inputholders[3] = new Dataholder("Msg");
		inputholders[4] = new Dataholder(true);

		final String unSupportedClassName = "%SYSTEM.SQL";
		final String unSupportMethodName = "TuneTable";

		final Dataholder[] methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, status,
				inputholders, 0);

		return methodInvResults[0].toString();

	}

	/**
	 * The FROM clause is sent as the first argument and the new table name as the second.
	 */
	@Override
	public String queryToTable(final String namespace, final String tableName, final String fromClause) {
		logInfo("CacheMgr.queryToTable");
		final Database db = getDatabase(namespace);

		final Dataholder[] inputholders = new Dataholder[4];

		final int[] status = new int[1];
		status[0] = 3;
		inputholders[0] = new Dataholder(fromClause);
		inputholders[1] = new Dataholder(tableName);
		inputholders[2] = new Dataholder(false);
		inputholders[3] = new Dataholder("");

		final String unSupportedClassName = "%SYSTEM.SQL";
		final String unSupportMethodName = "QueryToTable";

		final Dataholder[] methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, status,
				inputholders, 0);

		return methodInvResults[0].toString();
	}

	/**
	 * Uses the overload without a status array and returns result holder 0 as text.
	 */
	@Override
	public String delCachedQueries(final String namespace, final String table) {
		logInfo("CacheMgr.purgeForTable");
		final Database db = getDatabase(namespace);

		final Dataholder[] inputholders = new Dataholder[1];

		inputholders[0] = new Dataholder(table);

		final String unSupportedClassName = "%SYSTEM.SQL";
		final String unSupportMethodName = "PurgeForTable";

		final Dataholder[] methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, null,
				inputholders, 0);

		return methodInvResults[0].toString();
	}

	/**
	 * Uses the overload without a status array, which returns a single holder instead of an array.
	 */
	@Override
	public String delCachedQuery(final String namespace, final String query) {
		logInfo("CacheMgr.purgeForRoutine");
		final Database db = getDatabase(namespace);

		final Dataholder[] inputholders = new Dataholder[1];

		inputholders[0] = new Dataholder(query);

		final String unSupportedClassName = "%SYSTEM.SQL";
		final String unSupportMethodName = "PurgeForRoutine";

		final Dataholder methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, inputholders,
				0);

		return methodInvResults.toString();
	}

	/**
	 * Sends the table name, a flag and two -1 values, and returns result holder 0 as text.
	 */
	@Override
	public String dropTable(final String namespace, final String table) {
		logInfo("CacheMgr.dropTable");
		final Database db = getDatabase(namespace);

		final Dataholder[] inputholders = new Dataholder[4];

		final int status[] = new int[2];
		status[0] = 3;
		status[1] = 4;

		inputholders[0] = new Dataholder(table);
		inputholders[1] = new Dataholder(true);
		inputholders[2] = new Dataholder(-1);
		inputholders[3] = new Dataholder(-1);

		final String unSupportedClassName = "%SYSTEM.SQL";
		final String unSupportMethodName = "DropTable";

		final Dataholder[] methodInvResults = db.runClassMethod(unSupportedClassName, unSupportMethodName, status,
				inputholders, 0);

		return methodInvResults[0].toString();
	}

	/**
	 * Derives the class name from the table name by removing underscores and mapping the SQLUser
	 * schema to User. Example: SQLUser.My_Table becomes User.MyTable, while Sample.A_B becomes
	 * Sample.AB.
	 */
	@Override
	public Object rebuildIndices(final String namespace, final String classed) {
		logInfo("CacheMgr.rebuildIndices");
		final String clazz;
		clazz = classed.replaceAll("_", "");

		final String tclass;
		// substring keeps everything from the first dot, so only the schema part is replaced.
		if (clazz.startsWith("SQLUser")) {
			tclass = "User" + clazz.substring(clazz.indexOf('.'));
		} else {
			tclass = clazz;
		}

		final Database db = getDatabase(namespace);

		final Dataholder[] inputholders = new Dataholder[0];

		final String unSupportMethodName = "%PurgeIndices";

		// Indices are purged first and then built again. Only the build result is returned.
		db.runClassMethod(tclass, unSupportMethodName, inputholders, 0);

		final String unSupportMethodName1 = "%BuildIndices";

		final Dataholder methodInvResults1 = db.runClassMethod(tclass, unSupportMethodName1, inputholders, 0);

		return methodInvResults1.toString();
	}

	/**
	 * Opens the process object using the PID as object ID and invokes Terminate on it. The class
	 * is SYS.Process on servers newer than 5.0 and %SYSTEM.Process otherwise. The return value is
	 * always empty.
	 */
	@Override
	public String terminateProcess(final String pid) {
		logInfo("CacheMgr.terminateProcess");

		final Database db = getDefaultDatabase();

		final Id theId = new Id(pid);

		if (server.isServerVersionGreater50()) {
			CacheClass cacheProcess = db.getCacheClass("SYS.Process");

			Persistent _singleProcess = (Persistent) cacheProcess.openObject(theId);

			CacheMethod method = cacheProcess.getMethod("Terminate");

			method.invoke(_singleProcess, new Object[0]);

			return "";
		}
		CacheClass cacheSYSProcess = db.getCacheClass("%SYSTEM.Process");

		Persistent _singleProcess = (Persistent) cacheSYSProcess.openObject(theId);

		CacheMethod method = cacheSYSProcess.getMethod("Terminate");

		method.invoke(_singleProcess, new Object[0]);

		return "";

	}

	/**
	 * On servers newer than 5.0, %SYS lists every class definition, while other namespaces exclude
	 * IDs starting with "%" and hidden classes. Older servers run the ClassInfo query with "*" and
	 * no such filter.
	 */
	@Override
	public ResultSet getClassList(final String namespace) {
		try {
			logInfo("CacheMgr.getClassList");
			if (server.isServerVersionGreater50()) {
				final Database db = getDatabase(namespace);
				if (namespace.equalsIgnoreCase("%SYS")) {
					final Statement sqlStatement = db.createStatement();
					SelfClosingQuery.markSelfClosing(sqlStatement);

					return sqlStatement.executeQuery("SELECT * FROM %Dictionary.ClassDefinition");

				}

				final Statement sqlStatement = db.createStatement();
				SelfClosingQuery.markSelfClosing(sqlStatement);

				return sqlStatement.executeQuery(
						"SELECT * FROM %Dictionary.ClassDefinition WHERE NOT ID %STARTSWITH '%' AND Hidden=0");
			}
			final CacheQuery cq = new CacheQuery(getDatabase(namespace), "%Library.ClassDefinition", "ClassInfo");
			return cq.execute("*");
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Works on the given connection, not the cached one. The compiled-trigger ID is built from
	 * schema, table and trigger name with underscores removed, with a null or SQLUser schema
	 * mapped to User. Example: SQLUser, MY_TAB and TR_1 give User.MYTAB||TR1.
	 */
	@Override
	public DBTrigger getDBTrigger(final Connection connection, final String schemaname, final String tablename,
			final String triggername) {
		logInfo("CacheMgr.getDBTrigger");

		final Database jbDatabase = toJBindDatabase(connection);
		String tmpSchemaname;
		if (schemaname == null || schemaname.equalsIgnoreCase("SQLUser")) {
			tmpSchemaname = "User";
		} else {
			tmpSchemaname = schemaname;
		}

		tmpSchemaname = tmpSchemaname.replace("_", "");

		final String classname = tablename.replace("_", "");

		final String triggerNameTemp = triggername.replace("_", "");

		final CompiledTrigger ctrigger = (CompiledTrigger) CompiledTrigger._open(jbDatabase,
				new Id(tmpSchemaname + "." + classname + "||" + triggerNameTemp));

		final DBTrigger dbtrigger = new DBTrigger();
		dbtrigger.setTrigger_code(ctrigger.getCode());
		dbtrigger.setTriggerName(ctrigger.getSqlName());
		dbtrigger.setEvent(ctrigger.getEvent());
		dbtrigger.setEvent_type(ctrigger.getTime());
		dbtrigger.setOrder(ctrigger.getOrder());
		return dbtrigger;
	}

	/**
	 * Resolves the class through a light database on the namespace connection, deletes any
	 * existing target file, and exports through the binding's utilities. The absolute path of the
	 * written file is returned.
	 */
	@Override
	public String exportClass(final File directory, final String namespace, final String classname) {
		logInfo("CacheMgr.exportClass");

		final JBindDatabase database = (JBindDatabase) getDatabase(namespace);

		final LightDatabase odatabase = (LightDatabase) CacheDatabase.getLightDatabase(getConnection(namespace));

		final CacheClass c = odatabase.getCacheClass(classname);

		File file = directory;
		if (!file.exists()) {
			file.mkdirs();
		}

		// File.equals compares abstract paths, so the server-id and namespace subfolders are added
		// only when the directory is exactly tempDir.
		if (file.equals(tempDir)) {
			File serverFolder = new File(tempDir, server.getId());
			if (!serverFolder.exists()) {
				serverFolder.mkdir();
			}

			File namespaceFolder = new File(serverFolder, namespace);
			if (!namespaceFolder.exists()) {
				namespaceFolder.mkdir();
			}
			file = namespaceFolder;
		}

		String fileNameNaked = c.getName() + ".cls";

		final File f = new File(file, fileNameNaked);
		if (f.exists()) {
			f.delete();
		}
		String absolutePath = f.getAbsolutePath();

		// The export name carries the .CLS suffix, while the local file name uses .cls.
		database.utilities().exportClass(c.getName() + ".CLS", absolutePath, "/recursive=1", false);
		return absolutePath;
	}

	/**
	 * The writability check runs first, so nothing reaches the server when it fails.
	 */
	@Override
	public void importClass(final File source, final String namespace) {
		logInfo("CacheMgr.importClass");
		ServerOperations.requireWritable(server,
				"Import class");

		final JBindDatabase database = (JBindDatabase) getDatabase(namespace);
		database.utilities().importClass(source.getAbsolutePath(), "/recursive=1");
	}

	/**
	 * The writability check runs before the binding is fetched and the class list is compiled with
	 * the given flags.
	 */
	@Override
	public void compileClasses(final String classes, final String namespace) {
		logInfo("CacheMgr.importClass");
		ServerOperations.requireWritable(server,
				"Compile class");
		final JBindDatabase database = (JBindDatabase) getDatabase(namespace);

		database.utilities().compileCacheClass(classes, "cuk");
	}

	/**
	 * Copies a table's class from the connection's namespace into targetNsp. It exports the class
	 * to the temp folder, closes both source handles, imports into the target namespace, remaps
	 * each imported class's storage to the source namespace, and compiles them all in one call.
	 */
	@Override
	public void createMappedTable(final Connection targetCon, final String source, final String targetNsp) {
		logInfo("CacheMgr.createMappedTable");
		final JBindDatabase odb = (JBindDatabase) toJBindDatabase(targetCon);
		final LightDatabase ldatabase = (LightDatabase) CacheDatabase.getLightDatabase(targetCon);

		// The source namespace is read from the server info of the given connection, not from a
		// parameter.
		final String targetNsFrom = ldatabase.getServerInfo().namespace;

		final CacheClass c = ldatabase.getCacheClassByTableName(source);

		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		File serverFolder = new File(tempDir, server.getId());
		if (!serverFolder.exists()) {
			serverFolder.mkdir();
		}

		File namespaceFolder = new File(serverFolder, targetNsFrom);
		if (!namespaceFolder.exists()) {
			namespaceFolder.mkdir();
		}

		String fileNameNaked = c.getName() + ".cls";

		final File f = new File(namespaceFolder, fileNameNaked);
		if (f.exists()) {
			f.delete();
		}
		String absolutePath = f.getAbsolutePath();

		odb.utilities().exportClass(c.getName() + ".CLS", absolutePath, "/recursive=1", false);

		// The source bindings are closed once the file has been written, before the target
		// namespace is opened.
		odb.close();
		ldatabase.close();

		final Connection con = getConnection(targetNsp);
		final Database database = toJBindDatabase(con);

		final String clsList[] = database.utilities().importClass(absolutePath, "");

		final StringBuilder comaListOfClasses = new StringBuilder();

		// Storage jeder importierten Klasse umbiegen und alle gemeinsam kompilieren
		for (int i = 0; i < clsList.length; i++) {
			String string = clsList[i];
			StorageRemapper.remapStorage(targetNsFrom, string, database);

			// A comma goes before every name except the first. Example: imported classes A and B
			// give "A,B".
			if (i > 0) {
				comaListOfClasses.append(",");
			}

			comaListOfClasses.append(string);
		}
		database.utilities().compileCacheClass(comaListOfClasses.toString(), "");
		database.close();

	}

	/**
	 * Resolves the table's class through StorageRemapper on the given connection, sets its
	 * description and saves the class definition.
	 */
	@Override
	public void updateTableDesc(final Connection connection, final DBTable table, final String newDesc) {
		logInfo("CacheMgr.updateTableDesc");

		final Database database = toJBindDatabase(connection);

		String classname = StorageRemapper.resolveClassName(table, database);

		final ClassDefinition classdef = (ClassDefinition) ClassDefinition._open(database, new Id(classname));
		classdef.setDescription(newDesc);
		classdef._save();
	}

	@Override
	public void updateTableColumnDesc(final Connection connection, final DBTable table, final String name,
			final String newDesc) {
		logInfo("CacheMgr.updateTableColumnDesc");

		final Database database = toJBindDatabase(connection);
		String classname = StorageRemapper.resolveClassName(table, database);
		final ClassDefinition classdef = (ClassDefinition) ClassDefinition._open(database, new Id(classname));
		// Property items are counted from 1. Only the first matching property is changed; for
		// example, a property Amount with no SQL field name matches "amount".
		final RelationshipObject rsList = classdef.getProperties();
		// Property über SQL-Feldnamen oder, falls keiner gesetzt ist, über den Namen suchen
		for (int i = 1, max = rsList._count(); i <= max; i++) {
			final PropertyDefinition pdv = (PropertyDefinition) rsList.get(i);

			final String sn = pdv.getSqlFieldName();
			if ((sn == null && pdv.getName().equalsIgnoreCase(name))
					|| (sn != null && sn.equalsIgnoreCase(name))) {
				pdv.setDescription(newDesc);
				pdv._save();
				break;
			}
		}
	}

	/**
	 * The class name is resolved and stored only when the table has none yet. Storage details are
	 * then loaded for that class.
	 */
	@Override
	public void getStorageInfo(final String namespace, final DBTable table) {
		final Database database = getDatabase(namespace);
		if (table.getClassname() == null) {
			table.setClassname(StorageRemapper.resolveClassName(table, database));
		}
		StorageRemapper.loadStorageInfo(namespace, table, database);
	}

	@Override
	public ResultSet getGlobalInfo(final String namespace, String global, final String mask) throws SQLException {
		logInfo("CacheMgr.getGlobalInfo");
		final Connection conn = getConnection(namespace);
		// A missing caret is added, so "Foo" becomes "^Foo" while "^Foo" stays as it is.
		if (!global.startsWith("^")) {
			global = "^" + global;
		}
		assert conn != null;
		final CallableStatement cs = conn.prepareCall("{CALL %Studio.Global_GlobalList(?,?,1)}");
		SelfClosingQuery.markSelfClosing(cs);
		cs.setString(1, global);
		cs.setString(2, mask);
		return cs.executeQuery();
	}

	/**
	 * Accepts two forms: the text form "$lb(...)", which is handed to ListLiteralParser, or raw
	 * list bytes carried as characters. Null gives an immutable empty list.
	 */
	@Override
	public List<String> getPiecesFromListBuild(final String lbstr) {
		if (lbstr == null) {
			return Collections.emptyList();
		}
		if (lbstr.startsWith("$lb(")) {
			// Textform einer $lb-Liste direkt zerlegen
			return ListLiteralParser.parseLbList(lbstr);
		}
		// Die Zeichen tragen die Bytes der Liste - als Latin-1 zurückwandeln
		final List<String> listElems = new ArrayList<String>();

		// Latin-1 maps each character from 0 to 255 onto one byte, so the list bytes come back
		// exactly as they were.
		final byte[] binaryStream = lbstr.getBytes(StandardCharsets.ISO_8859_1);

		final SysList sysList = (SysList) SysListProxy.createSysList();
		SysListProxy.setRawBytes(sysList, binaryStream);

		final int count = SysListProxy.countItems(sysList);

		for (int i = 0; i < count; i++) {
			byte[] rbyte = SysListProxy.getByte(sysList, i);
			// A null item becomes an empty string, so the result keeps one entry per list
			// position.
			if (rbyte == null) {
				listElems.add("");
			} else {
				// Item bytes are decoded with the platform default charset.
				listElems.add(new String(rbyte));
			}
		}

		return listElems;
	}

	/**
	 * Runs the global name list query in the namespace, passing that namespace as its argument.
	 */
	@Override
	public ResultSet getGlobalList(final String namespace) {
		logInfo("CacheMgr.getGlobalList");
		final CacheQuery q = new CacheQuery(getDatabase(namespace), "%SYS.GlobalQuery", "NameSpaceList");
		return q.execute(new Object[] { namespace });
	}

	/**
	 * Servers newer than 5.0 use the WebList query; older ones use Detail. Both run in the default
	 * namespace.
	 */
	@Override
	public ResultSet getLocks() {

		logInfo("CacheMgr.getLocks");

		if (server.isServerVersionGreater50()) {
			final CacheQuery q = new CacheQuery(getDefaultDatabase(), "%SYS.LockQuery", "WebList");
			return q.execute();
		}
		final CacheQuery q = new CacheQuery(getDefaultDatabase(), "%SYS.LockQuery", "Detail");
		return q.execute();
	}

	@Override
	public ResultSet getLockDetail(final String refname) {
		logInfo("CacheMgr.getLockDetail");
		final CacheQuery q = new CacheQuery(getDefaultDatabase(), "%SYS.LockQuery", "Detail");
		return q.execute(refname);
	}

	/**
	 * Runs in %SYS and moves the shared connection there. It returns true whenever no exception is
	 * thrown.
	 */
	@Override
	public boolean deleteOneLock(final String lockName) {
		logInfo("CacheMgr.deleteOneLock");
		final Database db = getDatabase("%SYS");

		final Dataholder[] inputholders = new Dataholder[3];
		inputholders[0] = new Dataholder(lockName);
		inputholders[1] = new Dataholder("");
		inputholders[2] = new Dataholder("1");

		db.runClassMethod("SYS.Lock", "DeleteOneLock", inputholders, 1);

		final CacheConnection conn = (CacheConnection) getConnection("%SYS");
		conn.sendCustomMessage("LOCK".getBytes(), " LOCK +^SAN".getBytes());
		return true;
	}

	/**
	 * Returns only rows with no module name or with module MAIN.
	 */
	@Override
	public ResultSet getPStats(final String namespace) {
		try {
			logInfo("CacheMgr.getPStats");
			final Database db = getDatabase(namespace);
			final Statement stmt = db.createStatement();
			SelfClosingQuery.markSelfClosing(stmt);
			return stmt.executeQuery("SELECT * FROM %SYS_PTools.SQLStatsView WHERE ModuleName IS NULL OR ModuleName='MAIN'");
		}  catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void enablePTools() {
		logInfo("CacheMgr.enablePTools");
	}

	/**
	 * Deletes every row of the query statistics table in %SYS, moving the shared connection there.
	 * The statement is closed explicitly.
	 */
	@Override
	public void clearPStats() {
		try {
			logInfo("CacheMgr.clearPStats");
			final Database db = getDatabase("%SYS");
			final Statement sqlStat = db.createStatement();
			sqlStat.executeUpdate("delete from %SYS_PTools.SQLQuery");

			sqlStat.close();
		}  catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void disablePTools() {
		logInfo("CacheMgr.disablePTools");
	}

	/**
	 * Adds four category nodes below the class node: Methods, Fields, Queries and Storages. The
	 * class name is the text of the node's user object, and calling this again on the same node
	 * appends a second set of categories.
	 */
	@Override
	public void fillClassInformation(final String namespace, final DefaultMutableTreeNode node) {
		logInfo("CacheMgr.fillClassInformation");
		final Database db = getDatabase(namespace);
		final String classname = node.getUserObject().toString();
		final CacheClass c = db.getCacheClass(classname);

		final DefaultMutableTreeNode methodsCategory = new DefaultMutableTreeNode("Methods");
		node.add(methodsCategory);
		for (final CacheMethod cma : c.getMethods()) {
			methodsCategory.add(new DefaultMutableTreeNode(cma.getName()));
		}

		final DefaultMutableTreeNode fieldsCategory = new DefaultMutableTreeNode("Fields");
		node.add(fieldsCategory);
		for (final CacheField cfa : c.getFields()) {
			fieldsCategory.add(new DefaultMutableTreeNode(cfa.getName()));
		}

		final DefaultMutableTreeNode queriesCategory = new DefaultMutableTreeNode("Queries");
		node.add(queriesCategory);
		for (final CacheQueryDefinition cqa : c.getQueries()) {
			queriesCategory.add(new DefaultMutableTreeNode(cqa.getName()));
		}

		final DefaultMutableTreeNode storagesCategory = new DefaultMutableTreeNode("Storages");
		node.add(storagesCategory);
		final ClassDefinition classdef = (ClassDefinition) ClassDefinition._open(db, new Id(classname));
		// Storage items are counted from 1. Each storage node gets its data, index and stream
		// locations as children, in that order.
		for (int i = 1, max = classdef.getStorages()._count(); i <= max; i++) {
			final StorageDefinition sda = (StorageDefinition) classdef.getStorages().get(i);
			final DefaultMutableTreeNode storageNode = new DefaultMutableTreeNode(sda.getName());
			storageNode.add(new DefaultMutableTreeNode(sda.getDataLocation()));
			storageNode.add(new DefaultMutableTreeNode(sda.getIndexLocation()));
			storageNode.add(new DefaultMutableTreeNode(sda.getStreamLocation()));
			storagesCategory.add(storageNode);
		}

	}

	/**
	 * Opens or reuses the connection to the default namespace. The returned binding itself is not
	 * needed.
	 */
	@Override
	public void connectToServer() {
		logInfo("CacheMgr.connectToServer");
		getDefaultDatabase();
	}

	/**
	 * Keeps a single listener, replacing any earlier one, and builds a new StorageRemapper from
	 * it.
	 */
	@Override
	public void addListener(final IDbManagerMessageListener listener) {
		this.messageListener = listener;
		messageRelay = new StorageRemapper(listener);
	}

	/**
	 * Must run before the first connect, because openDriverConnection loads the driver through
	 * this loader.
	 */
	@Override
	public void setClassLoader(final ClassLoader classloader, List<URL> urls) {
		this.classLoader = classloader;
		this.driverUrls = urls;
	}

	/**
	 * The writability check runs before the class definition is deleted on the server.
	 */
	@Override
	public void deleteClass(final String namespace, final String classname) {

		ServerOperations.requireWritable(server,
				"Delete class");

		final JBindDatabase database = (JBindDatabase) getDatabase(namespace);

		database.utilities().deleteClassDefintion(classname);
	}

	/**
	 * Reads the file named by cfg.cache.cpf_filename from the install directory. Example: install
	 * directory /opt/x, separator "/" and name c.cpf give /opt/x/c.cpf.
	 */
	@Override
	public InputStream loadCpfFile() {

		final JBindDatabase database = (JBindDatabase) getDefaultDatabase();

		ensureInstallInfo();

		String cpfFilename = configProperties.getProperty("cfg.cache.cpf_filename");

		InputStream inputStream = database.utilities().readRemoteFile(
				installDirectory + remoteSeparator + cpfFilename);

		return inputStream;
	}

	/**
	 * The path is the install directory, then mgr, then the given name, joined with the server's
	 * separator.
	 */
	@Override
	public InputStream loadRemoteFileFromMgrDir(final String remoteFilename) {

		final JBindDatabase database = (JBindDatabase) getDefaultDatabase();

		ensureInstallInfo();

		InputStream inputStream = database.utilities().readRemoteFile(
				installDirectory + remoteSeparator + "mgr" + remoteSeparator + remoteFilename);

		return inputStream;

	}

	/**
	 * The first call fetches the directory from the server; later calls return the kept value.
	 */
	@Override
	public String getInstallDirectory() {

		ensureInstallInfo();

		return installDirectory;
	}

	@Override
	public boolean checkFileExits(final String file) {
		return false;
	}

	/**
	 * Keeps only URLs ending in "jar", such as file:/lib/x.jar, and drops directory entries.
	 */
	@Override
	public List<String> getDriverFiles() {
		final List<String> list = new ArrayList<String>();

		for (int i = 0; i < driverUrls.size(); i++) {
			String aUrl = driverUrls.get(i).toString();
			if (aUrl.endsWith("jar")) {
				list.add(aUrl);
			}
		}
		return list;
	}

	/**
	 * Returns null until one of the install-directory methods has triggered ensureInstallInfo.
	 */
	@Override
	public String getSeparator() {

		return remoteSeparator;
	}

	/**
	 * Switches to the namespace and returns the schema URL the binding's utilities give for the
	 * class.
	 */
	@Override
	public String getClassSchemaURL(final String namespace, final String cacheClass) {
		final JBindDatabase database = (JBindDatabase) getDatabase(namespace);
		return database.utilities().getClassSchemaURL(cacheClass);
	}

	@Override
	public void setConfigProperties(final Properties props) {
		configProperties = props;

	}

	/* === Login-Helfer === */

	/**
	 * true, wenn keine oder keine lesbare Anmeldung des Servereintrags
	 * vorliegt und deshalb das Prompten fällig ist.
	 */
	private boolean needsLoginPrompt() {
		// A user name made only of spaces counts as missing.
		if (server.getUser() == null || server.getUser().trim().isEmpty()) {
			return true;
		}
		if (!server.hasReadablePassword()) {
			// Unlesbares Passwort: Ausfüllen erzwingen
			return true;
		}
		return false;
	}

	/**
	 * Ensure installDirectory & remoteSeparator are initialized.
	 */
	private void ensureInstallInfo() {
		// installDirectory is the marker, so both values are fetched in the same step on first use
		// and then kept for the life of the manager.
		if (installDirectory == null) {
			final JBindDatabase database = (JBindDatabase) getDefaultDatabase();
			installDirectory = database.utilities().getInstallDirectory();
			remoteSeparator = new String(new char[] { database.utilities().remoteFileSeparatorChar() });
		}
	}

	/**
	 * Wirft eine geprüfte Ausnahme, ohne sie deklarieren zu müssen.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(final Throwable thrown) throws E {
		// The cast to E is removed at runtime, so the original throwable passes on unchanged and
		// undeclared. Callers write "throw rethrow(t)" so the compiler sees that control ends
		// there.
		throw (E) thrown;
	}

}
