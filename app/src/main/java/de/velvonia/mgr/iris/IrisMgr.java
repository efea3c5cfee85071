/*
 * Gives the application access to an InterSystems IRIS server: catalog queries, process and lock
 * views, SQL statistics, cached queries, class source and server files. Most methods go through
 * getConnectionForNamespace, which calls openConnectionDetail; that keeps one cached connection
 * detail and replaces it when another namespace is requested. The methods then return result sets
 * handed to SelfClosingQuery, or build schema objects from the rows. Native calls use the IRIS
 * handle of that detail, while class source reads, saves, compiles and deletes use a lazily
 * created AtelierClient. setServer, setClassLoader and setConfigProperties fill the fields that
 * connecting, driver loading and the CPF lookup read, so they come first.
 */
package de.velvonia.mgr.iris;

import com.intersystems.jdbc.ConnectionInformation;
import com.intersystems.jdbc.IRIS;
import com.intersystems.jdbc.IRISConnection;
import com.intersystems.jdbc.IRISObject;
import com.intersystems.jdbc.IRISReference;
import com.intersystems.jdbc.ListReader;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.metaengine.schema.DBDatabaseFile;
import de.velvonia.metaengine.schema.DBRole;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import de.velvonia.metaengine.schema2.TableStatistics;
import de.velvonia.metaengine.schema2.TableStatisticsBuilder;
import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.ClientNameInjector;
import de.velvonia.mgr.ConnectionFacts;
import de.velvonia.mgr.ConnectionKind;
import de.velvonia.mgr.ConnectionSecurityInfo;
import de.velvonia.mgr.IConnectionDetail;
import de.velvonia.mgr.IDbManager;
import de.velvonia.mgr.IDbManagerMessageListener;
import de.velvonia.mgr.ListLiteralParser;
import de.velvonia.mgr.ManagementOperationRefusedException;
import de.velvonia.mgr.PasswordVault;
import de.velvonia.mgr.SelfClosingQuery;
import de.velvonia.mgr.ServerOperations;
import de.velvonia.mgr.ServerQueryInspector;
import de.velvonia.mgr.SqlStatsSnapshot;
import de.velvonia.mgr.TlsConnectionOptions;
import de.velvonia.mgr.UnsupportedServerOperationException;
import de.melbedor.cachemonitor.config.Namespace;
import de.melbedor.cachemonitor.config.Server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

import lombok.SneakyThrows;

import org.jdesktop.swingx.JXLoginPane;

import workbench.db.DbMetadata;

/**
 * Database manager for InterSystems IRIS servers.
 */
public final class IrisMgr implements IDbManager {

	private static final Log log = Log.get(IrisMgr.class);

	/**
	 * The single shared connection detail. openConnectionDetail replaces it when the namespace
	 * differs or it is no longer reusable, and close and disconnect clear it. A switch to another
	 * namespace closes the previous detail, so statements and result sets taken from it before the
	 * switch depend on a detail that has since been closed.
	 */
	private volatile IrisConnectionDetail                 cachedConnection;

	/**
	 * Set by addListener. promptLogin takes the parent component from it for the login dialog, so
	 * it has to be set before any connect that needs to prompt for credentials.
	 */
	IDbManagerMessageListener messageListener;
	/**
	 * Loader for the driver class named by the server, used by connectWithDriver and by
	 * applyMachineInfoClientName. setClassLoader sets it together with driverUrls.
	 */
	private ClassLoader                 classLoader         ;
	/**
	 * Driver locations; getServerInfo prints all of them and getDriverFiles returns only those
	 * ending in jar.
	 */
	private List<URL>                   driverUrls          ;
	/**
	 * Target server settings: URL prefix, credentials, default namespace, display flags, driver
	 * class and read-only state.
	 */
	Server                      server   ;
	/**
	 * Application settings. getNamespaces reads cache.loadNamespacesFromCPF and loadCpfFile reads
	 * cfg.iris.cpf_filename from them.
	 */
	private Properties                  configProperties    ;
	/**
	 * Filled together with managerDirectory and separator by initDirectories; while it is null the
	 * directories count as not yet read.
	 */
	private String                      installDirectory    ;
	private String                      managerDirectory    ;
	private String                      separator           ;

	/** Edition source; defaults to the Free Edition until a source is set. */
	private volatile java.util.function.BooleanSupplier freeEditionSource = () -> true;

	/**
	 * Last database type reported by a connection detail. It is handed to every new detail and
	 * read back after each connect attempt, whether that attempt succeeds or fails.
	 */
	private volatile IConnectionDetail.DBType dbType = IConnectionDetail.DBType.UNKNOWN;

	/**
	 * Per-user class temp directory under the home directory. exportClass recognises it by
	 * equality and then adds server and namespace subdirectories below it.
	 */
	private static final File           clsTempDirectory    = new File(
			System.getProperty( "user.home" ) + File.separator + ".sqldl" + File.separator + "clstmp" );

	//********************************************************************************************************************
	// Common Methods
	//********************************************************************************************************************

	private void initDirectories () {
		// The two server calls run only while installDirectory is unset, so later calls reuse the
		// stored values. As a side effect the cached connection is opened or switched to the
		// default namespace.
		if ( installDirectory == null ) {
			IrisConnectionDetail con = openConnectionDetail( server.getDefaultNamespace() );
			installDirectory = con.getIris().classMethodString( "%SYSTEM.Util","InstallDirectory");
			managerDirectory = con.getIris().classMethodString( "%SYSTEM.Util","ManagerDirectory");

			// the install directory normally ends with the separator; otherwise take the character
			// that follows the install directory inside the manager directory
			char lastChar = installDirectory.charAt( installDirectory.length() - 1 );
			// A last character that can't be part of a Java identifier, such as '/' or '\', is
			// taken as the separator; for example an install directory ending in '/' gives '/'.
			if ( !Character.isJavaIdentifierPart( lastChar ) ) {
				separator = String.valueOf( lastChar );
			}
			else if ( installDirectory != null && managerDirectory != null && managerDirectory.startsWith( installDirectory ) ) {
				// Otherwise the character right after the install directory part of the manager
				// directory is used: install /opt/iris with manager /opt/iris/mgr/ gives '/'.
				separator = String.valueOf( managerDirectory.charAt( installDirectory.length() ) );
			}
			else {
				// Neither rule matched, so the NUL character is stored. The path joins in
				// loadCpfFile and loadRemoteFileFromMgrDir then use it as it stands.
				separator = String.valueOf( '\0' );
			}
		}
	}

	/**
	 * The directory separator of the remote server, determined from the
	 * installation directory.
	 *
	 * @return the separator string, null until the directories were read
	 */
	@Override
	public final String getSeparator() {
		return separator;
	}

	//********************************************************************************************************************
	// Connection Methods
	//********************************************************************************************************************

	@Override
	public final void setServer ( Server server , boolean freeEdition ) {
		// The edition answer is fixed here by a constant supplier, which replaces any source set
		// earlier. The cached connection and the source code service are not reset by this call.
		this.server = server;
		this.freeEditionSource = () -> freeEdition;
	}

	/** Replaces the edition source; null is ignored. */
	@Override
	public final void setFreeEditionSource(java.util.function.BooleanSupplier freeEditionSource) {
		if ( freeEditionSource != null ) {
			this.freeEditionSource = freeEditionSource;
		}
	}

	/**
	 * Asked each time a connection detail is built. A supplier that throws falls back to true, the
	 * same answer as the initial default.
	 */
	private boolean isFreeEdition() {
		try {
			return freeEditionSource.getAsBoolean();
		} catch (RuntimeException e) {
			log.warn("Die Editionsauskunft ist nicht zu bekommen - es gilt die Free Edition", e);
			return true;
		}
	}

	/** Closes the source code service and the cached connection. */
	@Override
	public final void close() {
		// The source code service is closed first, even when no connection is cached.
		logOperation("IrisMgr.close");
		closeSourceCodeService();
		if ( cachedConnection == null ) {
			return;
		}
		logOperation("IrisMgr.close");
		cachedConnection.close();
		cachedConnection = null;
	}

	@Override
	public final ResultSet executeQuery( String query ) throws SQLException {
		// Runs on the default namespace. Any exception, an SQLException included, is wrapped in a
		// new SQLException, so callers see only this type.
		logOperation("IrisMgr.executeQuery");
		try {
			return SelfClosingQuery.executeQuery( getConnectionForNamespace( server.getDefaultNamespace() ) , query );
		}
		catch ( Exception e ) {
			throw new SQLException(e);
		}
	}

	@Override
	public final DbMetadata getMetadata( String namespace ) {
		// Called for its side effect: it makes the cached detail the one for namespace, so the
		// metadata read next belongs to that namespace.
		getConnectionForNamespace( namespace );
		return this.cachedConnection.getMetadata();
	}

	/**
	 * Returns the cached connection for the server's configured default namespace.
	 */
	private IRISConnection getDefaultConnection () {
		return getConnectionForNamespace( this.server.getDefaultNamespace() );
	}

	/**
	 * Returns the cached connection for the requested namespace (opening/switching it if needed).
	 */
	private IRISConnection getConnectionForNamespace (String namespace) {
		// The cast relies on connectWithDriver and promptLogin, which both deliver an
		// IRISConnection.
		IrisConnectionDetail currentConnection = openConnectionDetail( namespace );
		return (IRISConnection) currentConnection.getConnection();
	}

	/**
	 * Returns the cached IConnectionDetail.
	 */
	@Override
	public final IConnectionDetail getConnectionDetail (String prefferedNamespace) {
		return openConnectionDetail( prefferedNamespace );
	}

	/** A new connection detail that is not connected yet. */
	@Override
	public final AbstractConnectionDetail createTemporaryDisconnectedConnectionDetail() {
		// The detail is built without a connection. Its type is read back so that dbType follows
		// whatever the constructor decided.
		IrisConnectionDetail temporaryConnection = new IrisConnectionDetail( this.server , isFreeEdition() , this.dbType );
		this.dbType = temporaryConnection.getDBType();
		return temporaryConnection;
	}

	/**
	 * Returns the cached IrisConnectionDetail for the namespace, opening a new one if needed.
	 */
	private IrisConnectionDetail openConnectionDetail(String namespace) {
		// Reuse needs three things: the detail holds a connection, its catalog equals the
		// requested namespace ignoring case, and it reports isReusable. For example, a reusable
		// detail on USER is returned for a request for 'user'.
		if ( cachedConnection != null ) {
			if ( cachedConnection.getConnection() != null && namespace.equalsIgnoreCase( cachedConnection.getCatalog() ) ) {
				if ( cachedConnection.isReusable() ) {
					logOperation("[CACHE HIT!] public IrisMgr.getConnection NS=" + namespace);
					return cachedConnection;
				}
				log.info("Cached connection to {} (namespace {}) is no longer usable - opening a new one", Redact.server(server), namespace);
			}
			// the cached connection belongs to another namespace or is no longer usable
			logOperation("change namespace needed [CLOSE OLD CON] [Current:" + cachedConnection.getCatalog() + "][Requested: " + namespace + "]");
			// Any cached detail not returned above is closed before a new one is made, so only one
			// cached detail exists at a time.
			cachedConnection.close();
			cachedConnection = null;
		}
		// Text after the first semicolon is cut off, so 'USER;x' becomes 'USER' for both the URL
		// and the catalog.
		if(namespace.contains(";")){
			String[] temp = namespace.split("\\;");
			namespace = temp[0];
		}
		String url = this.server.getUrl() + namespace;
		this.cachedConnection = new IrisConnectionDetail(this.server , isFreeEdition(), this.dbType);
		this.cachedConnection.setUrl( url );
		IRISConnection realCon;
		// A prompt is needed when the user name is missing or blank, or when the stored password
		// can't be read. Otherwise the driver is called directly with the stored values.
		if ( hasNoStoredCredentials() == true ) {
			// User must be asked for password
			realCon = promptLogin(url, this.server);
		}
		else{
			// user was prefilled, so reuse that.
			realCon = connectWithDriver(url);
		}
		// Set only after a successful connect; the reuse check at the top compares requested
		// namespaces with this value.
		this.cachedConnection.setCatalog( namespace);
		// if setConnection fails, the freshly opened connection is closed again
		try
		{
			// dbType is copied back on both paths, so a type found during setConnection is kept
			// even when setConnection fails.
			this.cachedConnection.setConnection( realCon );
			this.dbType = this.cachedConnection.getDBType();
		}
		catch ( Exception e )
		{
			this.dbType = this.cachedConnection.getDBType();
			log.warn("setConnection() nach erfolgreichem Connect fehlgeschlagen fuer {}, schliesse verwaiste Verbindung", Redact.server(server), e);
			this.cachedConnection.close();
			this.cachedConnection = null;
			// Rethrown unchanged after the cleanup, so callers see the setConnection failure and
			// the cached field is left empty.
			throw e;
		}
		return this.cachedConnection;
	}

	/**
	 * Opens a raw connection through a driver instance loaded from the manager's class loader
	 * instead of DriverManager. The driver jars given to setClassLoader therefore do not have to
	 * be visible to the application class loader. Every failure ends as an SQLException, which
	 * SneakyThrows lets out even though the method declares no checked exception.
	 */
	@SneakyThrows
	final IRISConnection connectWithDriver(String url) {
		IRISConnection realCon;
		try {
			// The server properties are copied first, so the user and password entries set next
			// override any keys of the same name. An unreadable password is sent as an empty
			// string.
			Properties loginProps = new Properties();
			loginProps.putAll(server.getProperties());
			loginProps.put("user", server.getUser());
			loginProps.put("password", server.hasReadablePassword() ? server.readPassword() : "");

			// A missing class or a failing constructor is caught by the outer catch and becomes an
			// SQLException.
			Class<?> drvClass = classLoader.loadClass(server.getDriverClassName());
			Driver drv = (Driver) drvClass.newInstance();
			// Checked up front because Driver.connect returns null rather than throwing for a URL
			// it doesn't accept; this gives a clear message instead.
			if (!drv.acceptsURL(url)) {
				throw new SQLException("url '" + url + "' is not accepted from driver");
			}

			// TLS settings go into the same property set after the credentials, so they travel
			// with the single connect call below.
			TlsConnectionOptions.applyInterSystems(server, loginProps);
			// Called on every connect but acts only the first time, since it sets a static flag.
			applyMachineInfoClientName();

			try {
				realCon = (IRISConnection)drv.connect( url, loginProps );
			}
			catch ( SQLException e ) {
				// the TLS options may add advice to a failed connect
				String advice = TlsConnectionOptions.failureAdvice(server, true, e);
				// Without advice the driver's exception is rethrown as it is. With advice the
				// message becomes 'original -- advice', and SQL state, vendor code and cause are
				// kept.
				if ( advice == null ) {
					throw e;
				}
				String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
				throw new SQLException(message + " -- " + advice, e.getSQLState(), e.getErrorCode(), e);
			}

			// JDBC allows a null connection from connect. Turning it into an exception means
			// callers get either a connection or an exception.
			if ( realCon == null ) {
				throw new SQLException("connect with url '" + url + "' throws no error, nevertheless the driver can't create a connection...");
			}
		}
		catch ( Exception e ) {
			// SQLExceptions pass unchanged and everything else is wrapped, so only one exception
			// type leaves the method.
			if ( e instanceof SQLException) {
				throw (SQLException)e;
			}
			throw new SQLException(e);
		}
		return realCon;
	}

	/**
	 * Writes operation traces at info level on this class's logger; other classes of the package
	 * can call it too.
	 */
	static void logOperation ( String operation ) {
		log.info( operation );
	}

	@Override
	public final void disconnect() {
		logOperation("IrisMgr.disconnect");
		// The field is cleared before closing, so a reader of the volatile field afterwards finds
		// null rather than a detail that is being closed. The source code service is closed even
		// when nothing is cached.
		AbstractConnectionDetail con = cachedConnection;
		cachedConnection = null;
		closeSourceCodeService();
		if ( con == null ) {
			return;
		}
		con.close();
	}

	//********************************************************************************************************************
	// load Code / source
	//********************************************************************************************************************

	private volatile AtelierClient sourceCodeService;

	/**
	 * Double-checked lazy creation. The volatile read skips the lock once a client exists, and the
	 * second read inside the lock stops two threads from each creating one. The client keeps the
	 * server it was created with; a later setServer takes effect only after close or disconnect
	 * has dropped it.
	 */
	private AtelierClient getSourceCodeService() {
		AtelierClient current = sourceCodeService;
		if (current == null) {
			synchronized (this) {
				current = sourceCodeService;
				if (current == null) {
					current = new AtelierClient(server);
					sourceCodeService = current;
				}
			}
		}
		return current;
	}

	private void closeSourceCodeService() {
		AtelierClient current;
		// The field is swapped to null under the same lock that creation uses. The old client is
		// closed outside the lock, so a slow close does not hold up creating a new client.
		synchronized (this) {
			current = sourceCodeService;
			sourceCodeService = null;
		}
		if (current != null) {
			current.close();
		}
	}

	/**
	 * Liest den Quelltext einer Routine.
	 */
	@Override
	public final String getSourceCode ( String namespace , String routineName ) throws IrisServerException {
		logOperation("IrisMgr.getSourceCode");
		// Reads through the source code service, not the JDBC connection, so the cached namespace
		// is not switched.
		return getSourceCodeService().getDocument(namespace, routineName);
	}

	/**
	 * Liest den Quelltext einer Klasse.
	 */
	@Override
	public final String getSourceCodeForClass ( String namespace , String classPath ) throws IrisServerException {
		logOperation("IrisMgr.getSourceCodeForClass");
		return getSourceCodeService().getClassSource(namespace, classPath);
	}

	@SneakyThrows
	@Override
	public final String getExecutionPlan ( Connection connection , String localNameSpace , String query ) {
		logOperation("IrisMgr.getExecutionPlan");
		String origAction = "";
		// The plan is read on the cached connection for localNameSpace, which is switched if it is
		// on another namespace.
		try ( Statement stmt = getConnectionForNamespace( localNameSpace ).createStatement(); ) {
			// EXPLAIN is put in front of the query text as given. Only the first column of the
			// first row is returned, and an empty string when there is no result set or no row.
			if ( stmt.execute( "EXPLAIN " + query ) ) {
				try ( ResultSet rs = stmt.getResultSet() ) {
					if ( rs.next() ) {
						origAction = rs.getString( 1 );
					}
				}
			}
		}
		return origAction;
	}

	/**
	 * Liefert eine eigene, nicht gecachte Verbindung.
	 */
	@Override
	public final IConnectionDetail getExclusivConnection ( String namespace ) {
		logOperation("IrisMgr.getExclusivConnection");
		return openExclusiveConnection(namespace);
	}

	/** Opens a new connection to the namespace that is not cached. */
	private IrisConnectionDetail openExclusiveConnection(String namespace) {
		// Built like openConnectionDetail, but never stored and without the semicolon cut. The
		// caller owns the detail and has to close it, as deleteOneLock does.
		String url = this.server.getUrl() + namespace;
		IrisConnectionDetail irisConnectionDetail = new IrisConnectionDetail(this.server, isFreeEdition(), this.dbType);
		irisConnectionDetail.setUrl(url);
		try {
			IRISConnection realCon;
			if ( hasNoStoredCredentials() == true ) {
				// User must be asked for password
				realCon = promptLogin(url, this.server);
			}
			else{
				// user was prefilled, so reuse that.
				realCon = connectWithDriver(url);
			}
			// If setConnection fails, the raw connection is closed here because no detail keeps
			// it. A failure to close is attached to the original error as suppressed.
			try {
				irisConnectionDetail.setConnection( realCon );
			}
			catch ( Exception e ) {
				// the freshly opened connection is closed again
				try {
					realCon.close();
				}
				catch ( Exception closeFailed ) {
					e.addSuppressed( closeFailed );
				}
				throw e;
			}
			// dbType is updated on success and on failure alike, as in openConnectionDetail.
			this.dbType = irisConnectionDetail.getDBType();
			return irisConnectionDetail;
		}
		catch ( Exception e ) {
			this.dbType = irisConnectionDetail.getDBType();
			throw e;
		}
	}

	@Override
	public final String getJobID ( IConnectionDetail iConnectionDetail ) {
		// Any connection that isn't an IRISConnection gives an empty string instead of an error.
		if ( iConnectionDetail.getConnection() instanceof IRISConnection) {
			return ((IRISConnection)iConnectionDetail.getConnection()).getIRISJobID();
		}
		return "";
	}

	/**
	 * Reads the server-side execution statistics of the monitored connection
	 * and adds the counters of the parallel worker processes and the disk
	 * read time.
	 */
	@Override
	public final SqlStatsSnapshot readSqlStatsSnapshot ( IConnectionDetail iConnectionDetail ) {
		// Returns null when there is no detail, the connection isn't an IRISConnection, or no base
		// statistics come back. Worker counters and disk time only add to an existing base.
		if (iConnectionDetail == null || !(iConnectionDetail.getConnection() instanceof IRISConnection)) {
			return null;
		}
		IRISConnection connection = (IRISConnection)iConnectionDetail.getConnection();
		// The base statistics are for the connection's own server process, identified by its job
		// ID.
		SqlStatsSnapshot base = sqlStatsReader.fetchProcessStats(connection, connection.getIRISJobID());
		if (base == null) {
			return null;
		}
		// worker counters first, disk timing second: reading the timing may switch it on for the process
		WorkerCounters counters = readWorkerCounters(iConnectionDetail);
		SqlStatsSnapshot merged = base.withWorkers(counters.globalReferences(), counters.commandsExecuted());
		Long diskMs = readDiskReadMilliseconds(iConnectionDetail);
		// Worker disk time is added only when both values exist, and negative worker time counts
		// as zero. Own 120 ms plus worker 35 ms gives 155 ms; a missing own value keeps the result
		// null even if the workers report time.
		if (diskMs != null && counters.diskReadMilliseconds() != null) {
			diskMs = Long.valueOf(diskMs.longValue() + Math.max(0L, counters.diskReadMilliseconds().longValue()));
		}
		return merged.withDiskReadMillis(diskMs);
	}

	/** The disk read time of the connection's process in ms
	 *  (%SYSTEM.Process.DiskReadMilliseconds) - null if the timing is switched
	 *  off on the instance or the call failed; the first read switches the
	 *  timing on for the process (EnableDiskReadTiming). */
	private Long readDiskReadMilliseconds(IConnectionDetail iConnectionDetail) {
		// Once diskTimingDisabled is set, because the switch was found off or a call failed, every
		// later snapshot of this manager skips the disk time without any server call.
		if (diskTimingDisabled
				|| !(iConnectionDetail instanceof IrisConnectionDetail)) {
			return null;
		}
		IrisConnectionDetail detail = (IrisConnectionDetail)iConnectionDetail;
		IRIS iris = detail.getIris();
		if (iris == null) {
			return null;
		}
		try {
			// isStale serves as the mark that timing is already on. The first read enables timing
			// and calls markStale(true), so later reads on the same detail go straight to
			// DiskReadMilliseconds.
			if (!detail.isStale()) {
				// switched on once per connection
				if (!isDiskReadTimingEnabled(iris)) {
					diskTimingDisabled = true;
					log.debug("^%SYS(\"Compiler\",\"EnableDiskReadTiming\") is switched off on this instance - IRIS SQL statistics continue with the physical read count only, exactly as the Management Portal does");
					return null;
				}
				iris.classMethodVoid("%SYSTEM.Process", "EnableDiskReadTiming");
				detail.markStale(true);
			}
			return iris.classMethodLong("%SYSTEM.Process", "DiskReadMilliseconds");
		} catch (Exception e) {
			// A failure anywhere, the enable call included, switches disk timing off for all later
			// snapshots of this manager.
			diskTimingDisabled = true;
			log.debug("Reading the disk read latency (%SYSTEM.Process.DiskReadMilliseconds) failed - IRIS SQL statistics continue with the physical read count only", e);
			return null;
		}
	}

	/**
	 * Reads the switch ^%SYS("Compiler","EnableDiskReadTiming"). A missing or
	 * unreadable switch counts as timing allowed; blank or 0 as switched off.
	 */
	private static boolean isDiskReadTimingEnabled(IRIS iris) {
		try {
			String raw = iris.getString("^%SYS", new Object[] { "Compiler", "EnableDiskReadTiming" });
			// Examples: null gives true, '1' gives true, ' 0 ' gives false, and an empty or
			// all-space value gives false.
			return raw == null || !(raw.isBlank() || "0".equals(raw.trim()));
		} catch (Exception e) {
			log.debug("Could not read ^%SYS(\"Compiler\",\"EnableDiskReadTiming\") - assuming the instance default (timing allowed), like the $get default of the portal", e);
			return true;
		}
	}

	/** Counters of the parallel worker processes ($system.Context.WorkMgr()). */
	private WorkerCounters readWorkerCounters(IConnectionDetail iConnectionDetail) {
		// Falls back to WorkerCounters.ZERO rather than null, so the caller can read the counters
		// without null checks.
		if (workerStatsDisabled
				|| !(iConnectionDetail instanceof IrisConnectionDetail)) {
			return WorkerCounters.ZERO;
		}
		IrisConnectionDetail detail = (IrisConnectionDetail)iConnectionDetail;
		IRIS iris = detail.getIris();
		if (iris == null) {
			return WorkerCounters.ZERO;
		}
		try {
			Object workMgr = iris.classMethodObject("%SYSTEM.Context", "WorkMgr");
			// An answer that isn't an object counts as final and switches worker reads off for
			// this manager.
			if (!(workMgr instanceof IRISObject)) {
				workerStatsDisabled = true;
				log.debug("$system.Context.WorkMgr() returned {} instead of an object - parallel worker counters stay out of the IRIS SQL statistics", workMgr == null ? "null" : workMgr.getClass().getName());
				return WorkerCounters.ZERO;
			}
			// Missing counters become 0, but a missing disk time stays null so the caller can tell
			// no value from zero. The double is rounded, so 12.6 ms becomes 13.
			try (IRISObject workerObject = (IRISObject)workMgr) { // release the native object handle immediately
				Long global = workerObject.getLong("GlobalReferences");
				Long commands = workerObject.getLong("CommandsExecuted");
				Double disk = workerObject.getDouble("DiskReadMilliseconds");
				return new WorkerCounters(
						global == null ? 0L : global.longValue(),
						commands == null ? 0L : commands.longValue(),
						disk == null ? null : Long.valueOf(Math.round(disk.doubleValue())));
			}
		} catch (Exception e) {
			workerStatsDisabled = true;
			log.debug("Reading the parallel query worker counters ($system.Context.WorkMgr()) failed - IRIS SQL statistics continue with the counters of the own process only", e);
			return WorkerCounters.ZERO;
		}
	}

	/** Set after one failed worker read; further reads are skipped. */
	private volatile boolean workerStatsDisabled;

	/**
	 * Set once disk timing is known to be off or has failed; readDiskReadMilliseconds then returns
	 * null without calling the server.
	 */
	private volatile boolean diskTimingDisabled;

	/**
	 * One helper for process statistics and the cached query lookup; it gets the connection on
	 * each call.
	 */
	private final ServerQueryInspector sqlStatsReader = new ServerQueryInspector();

	@Override
	public final String findCachedQueryClass ( IConnectionDetail iConnectionDetail , String sqlFragment ) throws SQLException {
		// A null detail gives null without contacting the server.
		if (iConnectionDetail == null) {
			return null;
		}
		return sqlStatsReader.findCachedQueryClass(iConnectionDetail.getConnection(), sqlFragment);
	}

	@SneakyThrows
	@Override
	public final String getServerInfo() {
		logOperation("IrisMgr.getServerInfo");
		// Uses the default namespace, opening or switching the cached connection there.
		IRISConnection con = this.getDefaultConnection();
		DatabaseMetaData dbMetaData = con.getMetaData();
		StringBuilder buf = new StringBuilder();
		ConnectionInformation serverinfo = con.getConnectionInfo();

		buf.append( dbMetaData.getDatabaseProductVersion() ).append( '\n' );
		buf.append( "Protocol Server Version:\t" ).append( serverinfo.protocolVersion ).append( '\n' );
		buf.append( "Process number:\t" ).append( con.getIRISJobID() ).append( '\n' );
		buf.append( "is Unicode:\t\t" ).append( serverinfo.isUnicodeServer ).append( '\n' );
		buf.append( "Server locale:\t" ).append( con.getServerLocale() ).append( '\n' );
		buf.append( "is using shared memory:\t" ).append( con.isUsingSharedMemory() ).append( '\n' );
		// The driver path block has its own guard. If driverUrls was never set, the failure is
		// caught and a placeholder line is written, and the rest of the report still follows.
		try {
			buf.append( "Driver Path:\t\t" );
			for ( URL url : this.driverUrls ) {
				buf.append( url ).append( ';' );
			}
			buf.append( '\n' );
		}
		catch ( Throwable ignore ) {
			buf.append( "\nNo driver path details available\n" );
		}
		try {
			buf.append( "Driver Version:\t" ).append( dbMetaData.getDriverVersion() ).append( '\n' );
			buf.append( "Database Product Version:\t" ).append( dbMetaData.getDatabaseProductVersion() ).append( '\n' );
		}
		catch ( Throwable ignore ) {
			buf.append( "No driver version available\n" );
		}
		buf.append( "Connection Info (URL):" ).append( dbMetaData.getURL() );
		// As a side effect the server record gets the database version as 'major.minor'; major 5
		// and minor 2 give '5.2'.
		server.setServerversion(dbMetaData.getDatabaseMajorVersion() + "." + dbMetaData.getDatabaseMinorVersion());

		return buf.toString();
	}

	@SneakyThrows
	@Override
	public final ConnectionFacts getConnectionFacts() {
		// Connects to the default namespace if needed. The URL is passed through Redact before it
		// goes into the facts, and the process entry carries the job ID of the cached connection.
		IRISConnection con = this.getDefaultConnection();
		DatabaseMetaData md = con.getMetaData();
		return new ConnectionFacts(server.getId(), server.getLogicalName(), ConnectionKind.IRIS, server.getIP(), server.getPort(),
				server.getDefaultNamespace(), server.getUser(), md.getDriverName(), md.getDriverVersion(), null,
				md.getDatabaseProductName(), md.getDatabaseProductVersion(), Redact.jdbcUrl(md.getURL()),
				ConnectionSecurityInfo.of(md.getURL(), server, server.getProperties()), server.isReadOnly(), this.dbType,
				List.of("Process " + con.getIRISJobID()), Instant.now(), true);
	}

	@Override
	public final List<String> getNamespaceNames() {
		List<String> ret = new ArrayList<>();
		Server serverInfo = this.server;

		String password = this.server.readPassword();

		// Lists namespaces through a static driver call that takes host, port, user and password
		// directly, bypassing the cached connection. The port text has to parse as an int,
		// otherwise NumberFormatException is thrown.
		ret.addAll( Arrays.asList( IRISConnection.getNamespaces( serverInfo.getIP() , Integer
				.parseInt( serverInfo.getPort() ) , serverInfo.getUser() , password , null ) ) );

		return ret;
	}

	@Override
	public final Namespace[] getNamespaces () throws Exception {
		logOperation("IrisMgr.getNamespaces");
		List<Namespace> dest = new ArrayList<>();
		boolean loadFromCPF;

		// Two sources: with cache.loadNamespacesFromCPF set to 'true' in any case, the server's
		// CPF text is parsed; otherwise the server's namespace list procedure is queried.
		if ( ( loadFromCPF = configProperties.getProperty( "cache.loadNamespacesFromCPF" , "false" )
				.equalsIgnoreCase( "true" ) ) == true ) {
			// loadCpfFile delivers the whole file from memory. It is read into one string with the
			// platform default charset before parsing.
			InputStream cpfFile = loadCpfFile();
			int count;
			char[] buf = new char[1024];
			StringBuilder sb = new StringBuilder();
			try ( Reader zeichenlesen = new InputStreamReader( cpfFile ); ) {
				while ( ( count = zeichenlesen.read( buf , 0 , buf.length ) ) >= 0 ) {
					sb.append( buf , 0 , count );
				}
			}

			// cpf parsen
			boolean namespacesBlock = false;
			String line;
			BufferedReader rd = new BufferedReader( new StringReader( sb.toString() ) );
			// Lines are skipped until one contains '[Namespaces]'. Each following line must hold
			// '=' and adds the text before the first '=' as a local, available namespace. For
			// example 'USER=USER' adds USER, while a line without '=' throws.
			while ( ( line = rd.readLine() ) != null ) {
				if ( namespacesBlock ) {
					if ( line.length() != 0 ) {
						if ( line.contains( "=" ) ) {
							String[] words = line.split( "=" );
							Namespace namespace = new Namespace();
							namespace.setNamespaceName( words[0] );
							namespace.setAvailable( true );
							namespace.setRemote( false );
							dest.add( namespace );
						}
						else {
							throw new Exception( "CPF File parser error in line " + line );
						}
					}
					else {
						// An empty line ends the section, so later sections of the file are not
						// read.
						break;
					}
				}
				else {
					if ( line.contains( "[Namespaces]" ) ) {
						namespacesBlock = true;
					}
				}
			}
		}
		else {
			IRISConnection con ;

			con = this.getDefaultConnection();

			ResultSet rsNamspaces;
			// The arguments of the list procedure are chosen from useRemoteNamespaces and
			// checkNamespacesAvailability; the rows are read the same way in every case.
			if ( this.server.useRemoteNamespaces()) {
				if (this.server.checkNamespacesAvailability()) {
					rsNamspaces = SelfClosingQuery.executeQuery( con , "{CALL %SYS.Namespace_List(1,0)}" );
				} else {
					rsNamspaces = SelfClosingQuery.executeQuery( con , "{CALL %SYS.Namespace_List(1,1)}" );
				}
			}
			else {
				rsNamspaces = SelfClosingQuery.executeQuery( con , "{CALL %SYS.Namespace_List(0,1)}" );
			}
			while ( rsNamspaces.next() ) {

				String namespaceName = rsNamspaces.getString( 1 );
				
				// Filter %namespaces
				if(this.server.isShowSystemsNamespaces() == false){
					if (namespaceName.startsWith("%"))	
						continue;
				}

				String namespaceAviable = rsNamspaces.getString( 2 );
				String namespaceRemote = rsNamspaces.getString( 3 );

				Namespace namespace = new Namespace();
				namespace.setNamespaceName( namespaceName );

				// Availability comes from column 2 only when checking is on; otherwise every
				// namespace counts as available. Remote is true only for the text '1'.
				if(this.server.checkNamespacesAvailability()){
					namespace.setAvailable(namespaceAviable.equals("1"));
				}else{
					namespace.setAvailable(true);
				}
				namespace.setRemote(namespaceRemote.equals("1"));

				dest.add( namespace );
			}
			rsNamspaces.close();
		}

		return dest.toArray( new Namespace[dest.size()] );
	}

	//********************************************************************************************************************
	// Storage Stats
	//********************************************************************************************************************

	/**
	 * Lists all known IRIS database files with Mountstatus
	 */
	@Override
	public final Map<String , DBDatabaseFile> getDatabaseList () throws SQLException {
		ResultSet rs;
		IRISConnection con;

		// Database queries run in %SYS, which switches the shared cached connection away from the
		// namespace it held before.
		con = getConnectionForNamespace("%SYS");
		rs = SelfClosingQuery.executeQuery( con , "{CALL SYS.Database_FreeSpace('*',1)}" );

		// Keyed by database name, so the result is sorted by name and the second query can find
		// the entries made by the first.
		Map<String, DBDatabaseFile> returnList = new TreeMap<String, DBDatabaseFile>();

		// The free-space pass fills sizes, free space, status and read-only state for each
		// database it reports.
		while (rs.next()){
			DBDatabaseFile dbDatabase = new DBDatabaseFile();
			dbDatabase.DatabaseName = rs.getString("DatabaseName");
			dbDatabase.Directory = rs.getString("Directory");
			dbDatabase.MaxSize = rs.getString("MaxSize");
			dbDatabase.ExpansionSize = rs.getString("ExpansionSize");
			dbDatabase.Status = rs.getString("Status");
			dbDatabase.SizeInt = rs.getInt("SizeInt");
			dbDatabase.AvailableNum = rs.getInt("AvailableNum");
			dbDatabase.Free = rs.getDouble("Free");
			dbDatabase.DiskFreeSpaceNum = rs.getInt("DiskFreeSpaceNum");
			dbDatabase.ReadOnly = rs.getBoolean("ReadOnly");
			returnList.put(dbDatabase.DatabaseName, dbDatabase);
		}

		rs.close();

		rs = SelfClosingQuery.executeQuery( con , "{CALL Config.Databases_List('*',,0,0)}" );

		// The configuration list adds the mount settings. A database missing from the free-space
		// pass gets a new entry that holds only name, directory, the status Unmounted and these
		// settings.
		while (rs.next()){
			DBDatabaseFile dbDatabase = null;
			String dbName = rs.getString("Name");
			if (returnList.containsKey(dbName)){
				dbDatabase = returnList.get(dbName);
			}else{
				// Databases without free space information are listed as unmounted
				dbDatabase = new DBDatabaseFile();
				dbDatabase.DatabaseName = dbName;
				dbDatabase.Directory = rs.getString("Directory");
				returnList.put(dbDatabase.DatabaseName, dbDatabase);
				dbDatabase.Status = "Unmounted";
			}

			dbDatabase.Server = rs.getString("Server");
			dbDatabase.ClusterMountMode = rs.getInt("ClusterMountMode");
			dbDatabase.MountRequired = rs.getBoolean("MountRequired");
			dbDatabase.MountAtStartup = rs.getBoolean("MountAtStartup");
			dbDatabase.StreamLocation = rs.getString("StreamLocation");
		}
		rs.close();

		return returnList;
	}

	//********************************************************************************************************************
	// Get SQL (System) View Definition
	//********************************************************************************************************************

	@Override
	public final ResultSet getSourceOfSQLView ( String localNamespace , DBTable sqlView ) throws SQLException {
		Connection con = getConnectionForNamespace( localNamespace );
		CallableStatement proc = con.prepareCall( "{call %SQL_MANAGER.ViewInfo (?,?)}" );
		// Marked with SelfClosingQuery and not closed here, because the returned result set
		// depends on the statement. The same pattern is used by the other procedure calls that
		// return a result set.
		SelfClosingQuery.markSelfClosing( proc );
		proc.setString( 1 , sqlView.getSchema() );
		proc.setString( 2 , sqlView.getName() );
		proc.execute();
		return proc.getResultSet();
	}

	@Override
	public final ResultSet getIntersystemsTableColumn ( String localNamesSpace , String schemaname , String tablename )
			throws SQLException {
		Connection con = getConnectionForNamespace( localNamesSpace );
		CallableStatement proc = con.prepareCall( "{call %SQL_Manager.Fields (?,?)}" );
		SelfClosingQuery.markSelfClosing( proc );
		proc.setString( 1 , schemaname );
		// A null table name is sent as SQL NULL rather than as a string.
		if ( tablename == null ) {
			proc.setNull( 2 , Types.VARCHAR );
		}
		else {
			proc.setString( 2 , tablename );
		}
		proc.execute();
		return proc.getResultSet();
	}

	/**
	 * Runs {@code %SQL_MANAGER.TablesOnly} per schema and mixes the gathered
	 * Extentsize statistics from {@code %ExtentMgr.TableStatsInfo} into the list.
	 */
	@Override
	public final void doBulkLoadTableDetails ( Namespace nspace ) throws SQLException {
		// One prepared call serves every schema: its parameters are set, it runs, and its result
		// is read completely before the next schema.
		IConnectionDetail currentDetailCache = getConnectionDetail(nspace.getNamespaceName());
		try ( CallableStatement getTableDetail = currentDetailCache.getConnection().prepareCall( "{call %SQL_MANAGER.TablesOnly (?,?,?)}" ) ) {

			// Extent statistics are read once for the whole namespace before the loop, so each
			// table needs only a map lookup.
			Map<String, TableStatistics> extentStats = readExtentStats( currentDetailCache.getConnection() );

			for ( DBSchema schema : nspace.getSchemas() ) {
				getTableDetail.setString( 1 , schema.getName() );
				getTableDetail.setInt( 2 , 0 );
				getTableDetail.setString( 3 , "" );
				getTableDetail.execute();

				// Get the Results
				try ( ResultSet rs = getTableDetail.getResultSet() ) {
					while ( rs.next() ) {
						String tblname 			= rs.getString( "NAME" );
						boolean tblisExternal 	= rs.getInt ( "EXTERNAL" ) == 1;
						boolean tblisViewOnly 	= rs.getInt ( "READ_ONLY" ) == 1;
						String tblClass 		= rs.getString( "CLASSNAME" );
						long tblExtentSize 		= rs.getLong( "EXTENTSIZE" );
						Timestamp tblLastcompiled = rs.getTimestamp( "LAST_COMPILED" );
						String tblOwner			= rs.getString( "OWNER" );
						boolean tblAllowDrop    = rs.getInt ( "ALLOW_DROP" ) == 1;
						String tblExtype 	    = rs.getString( "EXTERNAL_TYPE" );

						// Only tables already known in the schema are filled; rows for other names
						// are skipped.
						DBTable dbTable = schema.getTable( tblname );

						if ( dbTable == null )
							continue;

						dbTable.fillInterSystemsDetailData( tblisExternal , tblisViewOnly , tblClass, tblExtentSize ,
								tblLastcompiled, tblOwner,tblAllowDrop,tblExtype );

						dbTable.fillJDBCDetailData(currentDetailCache);
						// The key is the class name upper-cased with Locale.ROOT, as in
						// readExtentStats. Tables without a class name get no statistics, and an
						// entry is applied only when hasStatistics is true.
						TableStatistics stats = tblClass == null ? null : extentStats.get(tblClass.toUpperCase(Locale.ROOT));
						if (stats != null && stats.hasStatistics()) {
							dbTable.setGatheredExtentStats(stats.getRowCount(), stats.getAnalyzedAt());
						}
					}
				}

				// Views get only the JDBC details, not the server table data read above.
				if ( schema.getViews() != null ) {
					for ( DBTable dbView : schema.getViews() ) {
						dbView.fillJDBCDetailData(currentDetailCache);
					}
				}
			}
		}
	}

	/**
	 * Reads the gathered table statistics from %ExtentMgr.TableStatsInfo,
	 * keyed by the upper case class name. Entries without a readable
	 * gathering time are skipped; a failed query yields an empty map.
	 */
	private static Map<String, TableStatistics> readExtentStats ( Connection conn ) {
		Map<String, TableStatistics> stats = new HashMap<>();
		// ORDER BY EndTime: a class can have several entries, the last (newest)
		// one wins in the map
		String query = "SELECT TableStats AS ClassName, %External(EndTime) AS GatheredAt, ExtentSize FROM %ExtentMgr.TableStatsInfo ORDER BY EndTime";
		// Statement and result set close through try-with-resources. An SQLException at any point
		// is logged and the entries collected up to then are still returned.
		try ( Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query) ) {
			while ( rs.next() ) {
				String className = rs.getString("ClassName");
				if ( className == null || className.isEmpty() ) {
					continue;
				}
				Timestamp gatheredAt = readGatheredAt(rs);
				if ( gatheredAt == null ) {
					continue;
				}
				// Upper case with Locale.ROOT keeps the keys independent of the default locale;
				// the Turkish dotless i, for example, can't change them.
				stats.put(className.toUpperCase(Locale.ROOT), new TableStatisticsBuilder()
						.setRowCount(rs.getLong("ExtentSize"))
						.setAnalyzedAt(gatheredAt)
						.build());
			}
		} catch ( SQLException e ) {
			log.warn("Could not read %ExtentMgr.TableStatsInfo - Extentsize column stays empty for this scan", e);
		}
		return stats;
	}

	/** The gathering time as timestamp; if the driver cannot convert it,
	 *  the text value is parsed with Timestamp.valueOf, null if that fails
	 *  or the value is empty. */
	private static Timestamp readGatheredAt(ResultSet rs) {
		// Text of the form yyyy-mm-dd hh:mm:ss with optional fractions parses through
		// Timestamp.valueOf; any other form throws IllegalArgumentException and gives null.
		try {
			return rs.getTimestamp("GatheredAt");
		} catch ( SQLException dateEmpty ) {
			try {
				String raw = rs.getString("GatheredAt");
				if ( raw == null || raw.trim().isEmpty() ) {
					return null;
				}
				return Timestamp.valueOf(raw.trim());
			} catch ( SQLException | IllegalArgumentException ignored ) {
				return null;
			}
		}
	}

	//********************************************************************************************************************
	// Indexes stats
	//********************************************************************************************************************

	@Override
	public final ResultSet getIntersystemsIndexes ( String localNameSpace , String schemaname , String tableName )
			throws SQLException {
		Connection con = getConnectionForNamespace( localNameSpace );
		CallableStatement proc = con.prepareCall( "{call %SQL_Manager.Indices (?,?)}" );
		SelfClosingQuery.markSelfClosing( proc );
		proc.setString( 1 , schemaname );
		proc.setString( 2 , tableName );
		proc.execute();
		return proc.getResultSet();
	}

	/**
	 * Delivers the selectivities of the class definition, completed by the
	 * values of %SQL_Manager.CollectedFieldSelectivity; the NOTES column marks
	 * where the two differ. If that query fails, the class definition values
	 * of %SQL_Manager.FieldCurrentSelectivity are returned alone.
	 */
	@Override
	public final ResultSet getFieldSelectivity_Saved ( String localNamesSpace , String schemaName , String tableName )
			throws SQLException {
		Connection con = getConnectionForNamespace( localNamesSpace );
		PreparedStatement stmt = null;
		try {
			// The inner query left-joins the collected values to the class definition values per
			// field. An empty class value is filled from the collected one, and MARK records a
			// fill or a difference. The outer CASE joins NOTES and MARK with ', ' when both are
			// set. Example: an empty class value and a collected 10% give SELECTIVITY 10% with the
			// mark 'TUNE TABLE value, not in class definition'.
			stmt = con.prepareStatement(
					"SELECT FIELD_NAME, SELECTIVITY, CASE WHEN MARK = '' THEN NOTES WHEN NOTES = '' THEN MARK "
					+ "     ELSE NOTES || ', ' || MARK END AS NOTES, OUTLIER_SELECTIVITY, OUTLIER_VALUE, AVERAGE_FIELD_SIZE "
					+ "FROM ( "
					+ "  SELECT fx.FIELD_NAME AS FIELD_NAME, "
					+ "         COALESCE(NULLIF(fx.SELECTIVITY,''), co.SELECTIVITY) AS SELECTIVITY, "
					+ "         COALESCE(fx.NOTES,'') AS NOTES, "
					+ "         CASE "
					+ "           WHEN NULLIF(fx.SELECTIVITY,'') IS NULL AND NULLIF(co.SELECTIVITY,'') IS NOT NULL "
					+ "             THEN 'TUNE TABLE value, not in class definition' "
					+ "           WHEN NULLIF(fx.SELECTIVITY,'') IS NOT NULL AND NULLIF(co.SELECTIVITY,'') IS NOT NULL "
					+ "                AND fx.SELECTIVITY <> co.SELECTIVITY "
					+ "             THEN 'class definition value, TUNE TABLE measured ' || co.SELECTIVITY "
					+ "           ELSE '' END AS MARK, "
					+ "         COALESCE(NULLIF(fx.OUTLIER_SELECTIVITY,''), co.OUTLIER_SELECTIVITY) AS OUTLIER_SELECTIVITY, "
					+ "         COALESCE(NULLIF(fx.OUTLIER_VALUE,''), co.OUTLIER_VALUE) AS OUTLIER_VALUE, "
					+ "         COALESCE(NULLIF(fx.AVERAGE_FIELD_SIZE,''), co.AVERAGE_FIELD_SIZE) AS AVERAGE_FIELD_SIZE "
					+ "  FROM %SQL_Manager.FieldCurrentSelectivity(?,?) fx "
					+ "  LEFT JOIN %SQL_Manager.CollectedFieldSelectivity(?,?) co ON co.FIELD_NAME = fx.FIELD_NAME "
					+ ") m "
					+ "ORDER BY FIELD_NAME");
			// Schema and table are bound twice, once for each table-valued procedure in the FROM
			// clause.
			SelfClosingQuery.markSelfClosing(stmt);
			stmt.setString(1 , schemaName);
			stmt.setString(2 , tableName);
			stmt.setString(3 , schemaName);
			stmt.setString(4 , tableName);
			return stmt.executeQuery();
		} catch ( SQLException | RuntimeException withCollectedFailed ) {
			// close the statement of the failed query
			try {
				// The failed statement is closed here because it is not returned. A failure to
				// close is only logged, so the fallback still runs.
				if ( stmt != null ) {
					stmt.close();
				}
			} catch ( SQLException | RuntimeException clutch ) {
				log.debug("Could not close the statement of a failed query",clutch);
			}
			// without CollectedFieldSelectivity only the class definition values are left
			log.debug( "%SQL_Manager.CollectedFieldSelectivity not usable for {}.{} - falling back to the class definition alone"
					, schemaName, tableName, withCollectedFailed );
			// The fallback fetches the connection for the namespace again and calls the class
			// definition procedure alone; if that fails too, its exception reaches the caller.
			CallableStatement source = getConnectionForNamespace( localNamesSpace )
					.prepareCall("{call %SQL_Manager.FieldCurrentSelectivity (?,?)}");
			SelfClosingQuery.markSelfClosing(source);
			source.setString(1 , schemaName);
			source.setString(2 , tableName);
			source.execute();
			return source.getResultSet();
		}
	}

	/**
	 * Calls {@code %SQL_Manager.FieldCalcSelectivity(schemaname, tablename)}.
	 */
	@Override
	public final ResultSet getFieldSelectivity_Calculate ( String localNamesSpace , String schemaName , String tableName )
			throws SQLException {
		Connection con = getConnectionForNamespace( localNamesSpace );
		CallableStatement source = con.prepareCall("{call %SQL_Manager.FieldCalcSelectivity (?,?)}");
		SelfClosingQuery.markSelfClosing(source);
		source.setString(1 , schemaName);
		source.setString(2 , tableName);
		source.execute();
		return source.getResultSet();
	}

	/**
	 * Retrieves a list of Sources for the current (parent) Namespace.
	 */
	@Override
	public final List<DBSourceItem> getRoutineList ( String localNamespace , String WildCards ) throws SQLException {
		List<DBSourceItem> retObj = new ArrayList<>();
		Connection con = getConnectionForNamespace( localNamespace );
		CallableStatement proc = con.prepareCall( "{ call %Library.RoutineMgr_StudioOpenDialog(?,?,?,?,?,?,?,?,?,?)}" );
		SelfClosingQuery.markSelfClosing( proc );
		// The dialog query takes ten positional arguments. Only the first, the name pattern,
		// varies: null or blank wildcards become '*'.
		if ( WildCards == null || WildCards.trim().length() == 0 ) {
			proc.setString( 1 , "*" );
		}
		else {
			proc.setString( 1 , WildCards );
		}
		proc.setInt( 2 , 1 );
		proc.setInt( 3 , 5 );
		proc.setBoolean( 4 , true );
		proc.setBoolean( 5 , false );
		proc.setBoolean( 6 , false );
		proc.setBoolean( 7 , true );
		proc.setNull( 8 , Types.VARCHAR );
		proc.setBoolean( 9 , false );
		proc.setBoolean( 10 , true );
		proc.execute();
		ResultSet dtSources = proc.getResultSet();
		// Each row becomes a DBSourceItem. The result set is closed after reading, and the
		// statement is left to SelfClosingQuery.
		while ( dtSources.next() ) {
			DBSourceItem st = new DBSourceItem( dtSources.getString( "Name" ) );
			st.setIsDirectory( dtSources.getString( "IsDirectory" ) );
			st.setType( dtSources.getInt( "Type" ) );
			st.setSize( dtSources.getInt( "Size" ) );
			st.setIconType( dtSources.getInt( "IconType" ) );
			st.setLastModified( dtSources.getDate( "Date" ) );
			st.setDescription( dtSources.getString( "Description" ) );
			retObj.add( st );
		}
		dtSources.close();
		return retObj;
	}

	/**
	 * Loads the list of all cached queries of the namespace (the default
	 * namespace if none is given).
	 */
	@Override
	public final ResultSet getCachedQueryInfo( String namespace ) throws SQLException {
		logOperation("IrisMgr.getCachedQueryInfo");
		// A null or blank namespace falls back to the server's default namespace.
		String namespaceOrDefault = ( namespace != null && !namespace.isBlank() ) ? namespace : this.server.getDefaultNamespace();
		return SelfClosingQuery.executeQuery( getConnectionForNamespace( namespaceOrDefault ) , "{CALL %Library.SQLCatalog_SQLCachedQueryInfo()}" );
	}

	/**
	 * The query text of a cached query, read through the native API of the
	 * connection detail. A missing name, a failed call or an empty text end
	 * in an SQLException.
	 */
	@SneakyThrows
	@Override
	public final String getCachedQueryInfoDetail( String namespace , String cQueryRtnName ) {
		logOperation("IrisMgr.getCachedQueryInfoDetail");
		if ( cQueryRtnName == null || cQueryRtnName.trim().isEmpty() ) {
			throw new SQLException("No cached query selected - there is no routine name to look up.");
		}
		IrisConnectionDetail currentDetail = openConnectionDetail( namespace );
		// The five references receive the by-reference outputs of GetCachedQueryInfo; apart from
		// the query text, the call's results are used only in the debug log below.
		IRISReference refCreateTime = new IRISReference("");
		IRISReference refSource = new IRISReference(0);
		IRISReference refQueryType = new IRISReference(0);
		IRISReference refCost = new IRISReference("");
		IRISReference refAudit = new IRISReference("");
		String query;
		try {
			// The routine name is trimmed before the call, so ' name ' and 'name' look up the same
			// query.
			query = currentDetail.getIris().classMethodString( "%SQL.Manager.Catalog" ,
					"GetCachedQueryInfo" , cQueryRtnName.trim() , refCreateTime , refSource , refQueryType , refCost , refAudit );
		} catch ( Exception e ) {
			// the server's own message is kept as the cause
			throw new SQLException("Could not read the query text of cached query " + cQueryRtnName
					+ " - it has most likely been purged in the meantime; refresh the list. The server said: " + e.getMessage(), e);
		}
		log.debug("Cached query {}: createTime={}, source={}, queryType={}, cost={}",
				cQueryRtnName, refCreateTime.getValue(), refSource.getValue(), refQueryType.getValue(), refCost.getValue());
		// A null or blank text is reported as an error, so callers get either non-blank text or an
		// exception.
		if (query == null || query.isBlank()) {
			throw new SQLException("The server holds no query text for cached query " + cQueryRtnName
					+ " - it has most likely been purged in the meantime; refresh the list.");
		}
		return query;
	}

	@Override
	public final List<String> getSQLSchemas ( String namespace ) throws SQLException {
		logOperation("IrisMgr.getSQLSchemas");
		Connection conn = getConnectionForNamespace( namespace );
		List<String> schemas = new ArrayList<>();
		DatabaseMetaData dmd = conn.getMetaData();

		// Schemas come from the JDBC metadata of the namespace's connection.
		ResultSet rs = dmd.getSchemas();
		while ( rs.next() ) {
			String schemaName = rs.getString( 1 );

			// system schemas are hidden outside of system namespaces unless system objects are shown
			if ( namespace != null && !namespace.startsWith( "%" ) ) {
				// For namespace USER with system objects hidden, a schema such as '%Library' is
				// dropped; in a '%' namespace, or for a null namespace, all schemas are kept.
				if ( this.server.isShowSystemsObjects() == false ) {
					if ( schemaName.startsWith( "%" ) ) {
						continue;
					}
				}
			}

			schemas.add( schemaName );
		}
		rs.close();
		return schemas;
	}

	/**
	 * Delivers the Triggers of the current table as ResultSet.
	 */
	@Override
	public final ResultSet getTriggers( String namespace , String table , String owner ) throws SQLException {
		logOperation("IrisMgr.getTriggers");
		// Table and owner are placed into the call text after single quotes are doubled by
		// escapeLiteral.
		return SelfClosingQuery.executeQuery( getConnectionForNamespace( namespace ), "{CALL %SQL.Manager.Catalog_Triggers('" + escapeLiteral( table ) + "','" + escapeLiteral( owner ) + "')}");
	}

	@Override
	public final ResultSet getProcessList() throws SQLException {
		logOperation("IrisMgr.getProcessList");
		// Runs on the default namespace connection, switching the cached connection there.
		return SelfClosingQuery.executeQuery( getDefaultConnection() , "SELECT * FROM %SYS.ProcessQuery" );
	}

	@Override
	public final ResultSet getProcessVariables( String id ) throws SQLException {
		logOperation("IrisMgr.getProcessVariables for PID=" + id);
		// Only the PID varies; the other arguments of the procedure stay fixed.
		String command = "{CALL %SYS.ProcessQuery_VariableByPid('" + escapeLiteral( id ) + "','',0,2000,'')}";
		return SelfClosingQuery.executeQuery( getDefaultConnection() , command );
	}

	@Override
	public final Object getConstraints( String localNameSpace , String schemaname , String tableName )
			throws SQLException {
		logOperation("IrisMgr.getConstraints");
		return SelfClosingQuery.executeQuery( getConnectionForNamespace( localNameSpace ) , "{CALL %SQL.Manager.Catalog_Constraints('" + escapeLiteral( schemaname ) + "','" + escapeLiteral( tableName ) + "')}");
	}

	/** Doubles single quotes so the value stays inside its SQL string literal. */
	private static String escapeLiteral( String value ) {
		// For example, it's becomes it''s, and null stays null.
		return value == null ? null : value.replace( "'" , "''" );
	}

	@SneakyThrows
	@Override
	public final String tuneTable( String namespaceName , String SqlobjectName , String cacheSqlCompiled ) {
		logOperation("IrisMgr.tuneTable");
		// A named object is tuned by SQL. Null, empty or '*' instead gathers statistics for all
		// tables through the native API and returns that call's text, while the SQL path returns
		// null.
		if ( SqlobjectName != null && !SqlobjectName.isEmpty() && !"*".equalsIgnoreCase(SqlobjectName) ) {
			Connection conn = getConnectionForNamespace( namespaceName );
			String sql = "TUNE TABLE " + SqlobjectName;
			// Any non-null cacheSqlCompiled, even an empty one, adds the recompile option.
			if ( cacheSqlCompiled != null ) {
				// recompile the cached queries
				sql += " %RECOMPILE_CQ";
			}
			try ( Statement stmt = conn.createStatement(); ) {
				stmt.execute( sql );
			}
		} else {
			// gather the statistics of all tables
			IrisConnectionDetail con = openConnectionDetail(namespaceName);
			return con.getIris().classMethodString("%SYSTEM.SQL.Stats.Table", "GatherTableStats", "*", null);
		}
		return null;
	}

	@Override
	public final String queryToTable( String localNamespace , String toTableName , String queryToAddAndToReturnLastIns )
			throws SQLException {
		// Table name and query are joined as given into CREATE TABLE ... AS ..., and null is
		// returned once the statement has run.
		String sql = "CREATE TABLE " + toTableName + " AS " + queryToAddAndToReturnLastIns;
		logOperation("IrisMgr.queryToTable: " + sql);
		Connection conn = getConnectionForNamespace( localNamespace );
		try ( Statement stmt = conn.createStatement(); ) {
			stmt.execute( sql );
		}
		return null;
	}

	@Override
	public final String delCachedQueries( String NameSpace , String filterByTable ) {
		logOperation("IrisMgr.delCachedQuery PurgeForTable");
		IrisConnectionDetail worker = this.openConnectionDetail( NameSpace );
		// Purges by table through the native API of the namespace's cached detail and returns the
		// call's string unchanged; delCachedQuery below does the same for one class.
		return worker.getIris().classMethodString( "%SYSTEM.SQL" , "PurgeForTable" , filterByTable );
	}

	@Override
	public final String delCachedQuery( String NameSpace , String selectedCachedQuery ) {
		logOperation("IrisMgr.delCachedQuery PurgeCQClass");
		IrisConnectionDetail worker = this.openConnectionDetail( NameSpace );
		return worker.getIris().classMethodString( "%SYSTEM.SQL" , "PurgeCQClass" , selectedCachedQuery );
	}

	//********************************************************************************************************************
	// Table editing functions
	//********************************************************************************************************************

	@Override
	public final String dropTable( String NS , String tableName ) throws SQLException {
		logOperation("IrisMgr.dropTable");
		Connection conn = getConnectionForNamespace( NS );
		try ( Statement stmt = conn.createStatement(); ) {
			// The name goes into DROP TABLE as given, so a qualified name must already be in SQL
			// form, such as Schema.Table.
			stmt.executeUpdate( "DROP TABLE " + tableName );
		}
		return null;
	}

	@Override
	public final Object rebuildIndices( String localCurrNameSpace , String tblName ) throws SQLException {
		logOperation("IrisMgr.rebuildIndices");
		Connection conn = getConnectionForNamespace( localCurrNameSpace );
		try ( Statement stmt = conn.createStatement(); ) {
			stmt.executeUpdate( "BUILD INDEX %NOLOCK %NOJOURN FOR TABLE " + tblName );
		}
		return null;
	}

	@SneakyThrows
	@Override
	public final String terminateProcess ( String pid ) {
		logOperation("IrisMgr.terminateProcess");
		// The PID goes through IrisErrors.requireProcessId before any server call; the text it
		// returns is what gets compared and sent.
		String pidLit = IrisErrors.requireProcessId(pid);
		IrisConnectionDetail worker = this.openConnectionDetail(this.server.getDefaultNamespace());
		String ownJobId = null;
		// Reading the own job ID is best effort. If it fails, the check below is skipped and the
		// terminate call still goes out.
		try {
			Connection own = worker.getConnection();
			if (own instanceof IRISConnection) {
				ownJobId = ((IRISConnection) own).getIRISJobID();
			}
		} catch (Exception e) {
			log.warn("Own IRIS job id could not be read from the connection to {} - the guard against terminating our own session is inactive for this call", Redact.server(this.server), e);
		}
		// the connection of this manager must not be terminated
		if (ownJobId != null && ownJobId.trim().equals(pidLit)) {
			// The own job ID is trimmed before comparing, so an own ID ' 4711' still refuses PID
			// '4711'.
			throw new ManagementOperationRefusedException("Terminate Process", "Process " + pidLit + " is the connection SQL Data Lens is using for this server.\n\nTerminating it would cut the line in the middle of the call, so the result could not be reported back to you.\nUse Disconnect in the server navigator to close this connection instead.");
		}
		IRIS iris = requireNativeApi(worker, "Terminate Process");
		Long rc;
		try {
			rc = iris.classMethodLong("%SYSTEM.Process", "Terminate", pidLit, 1);
		} catch (Exception e) {
			// wrapRefusal turns a recognised server refusal into a
			// ManagementOperationRefusedException and returns any other exception unchanged;
			// SneakyThrows lets either out.
			throw wrapRefusal(e, "Terminate Process", "process " + pidLit);
		}
		// A null answer becomes Long.MIN_VALUE, so checkTerminateResult gets a number in every
		// case. The method returns an empty string once that check passes.
		long operationStatus = (rc == null) ? Long.MIN_VALUE : rc.longValue();
		log.info("%SYSTEM.Process.Terminate({}) on {} answered {}", pidLit, Redact.server(this.server), operationStatus);
		IrisErrors.checkTerminateResult(operationStatus, pidLit);
		return "";
	}

	/** The native API handle of the connection; without one the operation is refused. */
	private static IRIS requireNativeApi( IrisConnectionDetail detail , String operation ) throws ManagementOperationRefusedException {
		IRIS iris = detail.getIris();
		if ( iris == null ) {
			throw new ManagementOperationRefusedException(operation, operation
					+ " was not sent to the server.\n\nThis connection has no native API handle, so the required server call cannot be made. Reconnect to the server and try again.");
		}
		return iris;
	}

	/** Turns a server refusal into a ManagementOperationRefusedException; other failures are returned unchanged. */
	private Exception wrapRefusal( Exception e , String operation , String target ) {
		ManagementOperationRefusedException refused = IrisErrors.toRefusalException(operation, target, e);
		if ( refused == null ) {
			return e;
		}
		log.info("{} on {} was refused by the server for {}", operation, Redact.server(this.server), target, e);
		return refused;
	}

	@Override
	public final ResultSet getClassList( String currNameSpace ) throws SQLException {
		logOperation("IrisMgr.getClassList");
		ResultSet rs = null;
		Connection con = getConnectionForNamespace( currNameSpace );
		String query;

		// In %SYS, in any case, every class definition is listed; elsewhere the query leaves out
		// classes whose ID starts with '%' and hidden classes.
		if ( currNameSpace.equalsIgnoreCase( "%SYS" ) ) {
			query = "SELECT * FROM %Dictionary.ClassDefinition";
		}
		else {
			query = "SELECT * FROM %Dictionary.ClassDefinition WHERE NOT ID %STARTSWITH '%' AND Hidden=0";
		}
		rs = SelfClosingQuery.executeQuery( con , query );

		return rs;
	}

	@Override
	public final DBTrigger getDBTrigger( Connection dbconn , String namespaceName , String schemaName , String triggerName ) throws UnsupportedServerOperationException {
		// Refuses on every call without contacting the server, and the message points the user to
		// other tools.
		logOperation("IrisMgr.getDBTrigger: not supported on IRIS - no server call is made");
		throw new UnsupportedServerOperationException("View trigger", "Viewing a trigger's details is not available for IRIS servers.\n\nSQL Data Lens reads the full trigger source through the Cache object binding, which IRIS does not offer here; on IRIS the operation deliberately does nothing instead of showing wrong or incomplete code.\nUse VS Code with the InterSystems ObjectScript extension, or the IRIS Management Portal (System Explorer > Classes), to view trigger source.\n\nThe trigger list itself works on IRIS - only viewing one trigger's details is affected.");
	}

	@Override
	public final String exportClass ( File export_dir , String namespace , String class_Name ) throws IrisServerException , IOException {
		logOperation("IrisMgr.exportClass");
		// The source is fetched before any directory work, so a server error leaves the file
		// system untouched.
		String allLines = getSourceCodeService().getClassSource(namespace, class_Name);
		if ( !export_dir.exists() ) {
			export_dir.mkdirs();
		}
		// Add Logical Server Name as SubDirectory to the temporary Directpry
		if ( export_dir.equals( clsTempDirectory ) ) {
			// Only for the shared temp directory is the path extended to temp/logical server
			// name/namespace, which keeps exports of different servers and namespaces apart. mkdir
			// creates one level at a time, which works because each parent is made just before.
			export_dir = new File( clsTempDirectory , server.getLogicalName() );
			if ( !export_dir.exists() ) {
				export_dir.mkdir();
			}

			// Add NS As SubDirectory to global and Server Folder
			export_dir = new File( export_dir , namespace );
			if ( !export_dir.exists() ) {
				export_dir.mkdir();
			}
		}

		String namePart = class_Name;
		// '.cls' is added unless already present: 'Demo.Person' becomes 'Demo.Person.cls'. The
		// content is then written as UTF-8.
		if(!namePart.endsWith(".cls"))	namePart += ".cls";
		File clsFile = new File(export_dir, namePart);
		// Delete file if exists
		if ( clsFile.exists() )
			clsFile.delete();

		Files.write( clsFile.toPath() , allLines.getBytes(StandardCharsets.UTF_8));
		return clsFile.getAbsolutePath();
	}

	@Override
	public final void importClass ( File exportFile , String namespace ) throws IrisServerException , IOException {
		logOperation("IrisMgr.importClass");
		// requireWritable runs first, so a read-only server refuses before the file is read.
		ServerOperations.requireWritable(server, "Import class");
		List<String> allLines = Files.readAllLines(exportFile.toPath(), StandardCharsets.UTF_8);
		String name = exportFile.getName();
		// The file name becomes the document name; the '.cls' suffix check here ignores case.
		if (!name.toLowerCase(Locale.ROOT).endsWith(".cls")) {
			name += ".cls";
		}
		getSourceCodeService().saveDocument(namespace, name, allLines);
	}

	@Override
	public final void compileClasses( String class_Name , String namespace ) throws IrisServerException , IrisCompileException {
		logOperation("IrisMgr.compileClasses");
		ServerOperations.requireWritable(server, "Compile class");
		List<String> classes = new ArrayList<>();
		// Several classes may be given separated by commas. Each entry is trimmed, empty ones are
		// dropped and '.cls' is added, so 'A, B.cls,,' becomes A.cls and B.cls.
		for ( String cl : class_Name.split( "," ) ) {
			String docName = cl.trim();
			if (!docName.isEmpty()) {
				if (!docName.endsWith(".cls")) {
					docName += ".cls";
				}
				classes.add(docName);
			}
		}
		// An empty list returns without contacting the server.
		if (classes.isEmpty()) {
			return;
		}
		// A failed compile is turned into a IrisCompileException holding the namespace, the document
		// list and the full result.
		CompileResult result = getSourceCodeService().compile(namespace, classes, "cuk");
		if (!result.getSuccess()) {
			throw new IrisCompileException(namespace, classes, result);
		}
	}

	@Override
	public final void createMappedTable ( Connection connection , String className , String mapToNamespace ) throws UnsupportedServerOperationException {
		// Refuses unconditionally before any server access; the same holds for the two description
		// editors below and for getClassSchemaURL.
		logOperation("IrisMgr.createMappedTable: not supported on IRIS - no server call is made");
		throw new UnsupportedServerOperationException("Create mapped table", "Creating a mapped table is not available for IRIS servers.\n\nSQL Data Lens builds this from class export, import and compile through the Cache object binding; on IRIS the operation deliberately does nothing instead of pretending success.\nUse VS Code with the InterSystems ObjectScript extension, or the IRIS Management Portal, to map a class into another namespace.");
	}

	@Override
	public final void updateTableDesc( Connection conn , DBTable table , String newDescriptionText ) throws UnsupportedServerOperationException {
		logOperation("IrisMgr.updateTableDesc: not supported on IRIS - no server call is made");
		throw new UnsupportedServerOperationException("Edit table description", "Editing a table's description is not available for IRIS servers.\n\nSQL Data Lens saves this by opening and recompiling the underlying class definition through the Cache object binding, which IRIS does not offer here; on IRIS the operation deliberately does nothing instead of pretending success.\nUse VS Code with the InterSystems ObjectScript extension, or the IRIS Management Portal (System Explorer > Classes), to edit the class description.");
	}

	@Override
	public final void updateTableColumnDesc( Connection conn , DBTable tbl , String columnName , String columnDesc ) throws UnsupportedServerOperationException {
		logOperation("IrisMgr.updateTableColumnDesc: not supported on IRIS - no server call is made");
		throw new UnsupportedServerOperationException("Edit column description", "Editing a column's description is not available for IRIS servers.\n\nSQL Data Lens saves this by opening and recompiling the underlying class definition through the Cache object binding, which IRIS does not offer here; on IRIS the operation deliberately does nothing instead of pretending success.\nUse VS Code with the InterSystems ObjectScript extension, or the IRIS Management Portal (System Explorer > Classes), to edit the property description.");
	}

	@Override
	public final void getStorageInfo( String namespace , DBTable currTab ) {
		// Opens or switches the cached connection to namespace. When the table has no class name,
		// it is looked up by qualified name through FindClassName and stored on the table, so
		// later calls skip the lookup.
		IrisConnectionDetail irisConnection = this.openConnectionDetail( namespace );
		// without a class name, look it up from the qualified table name
		if(currTab.getClassname() == null){
			if(currTab.getClassname() != null){
				// classname is set
				currTab.getClassname();
			}else{
				// use table name and cache a retrieved classname
				currTab.setClassname( irisConnection.getIris().classMethodString( "%SQL.Manager.API" , "FindClassName" ,currTab.getQualifiedName() ) );
				currTab.getClassname();
			}
		}
		// Storage sizes are then loaded by IrisStorageLoader through the same connection detail.
		IrisStorageLoader.loadStorageSizes(currTab , irisConnection);
	}

	@Override
	public final ResultSet getGlobalInfo( String localNameSpace , String filter , String exactFilter ) throws SQLException {
		logOperation("IrisMgr.getGlobalInfo");
		Connection con = getConnectionForNamespace( localNameSpace );
		// A missing caret is added, so 'Data' and '^Data' give the same filter.
		if ( !filter.startsWith( "^" ) ) {
			filter = "^" + filter;
		}
		return SelfClosingQuery.executeQuery( con , "{CALL %Studio.Global_GlobalList('" + escapeLiteral( filter ) + "','" + escapeLiteral( exactFilter ) + "',1)}" );
	}

	@Override
	public final List<String> getPiecesFromListBuild( String stringToBeConvertedInPieces ) {
		// null gives an empty list, text starting with '$lb(' is parsed as a literal, and anything
		// else is decoded as list bytes.
		if ( stringToBeConvertedInPieces == null ) {
			return java.util.Collections.EMPTY_LIST;
		}

		// a list written in its literal $lb(...) form is parsed as text
		if ( stringToBeConvertedInPieces.startsWith( "$lb(" ) ) {
			return ListLiteralParser.parseLbList( stringToBeConvertedInPieces );
		}

		ListReader lirs;
		lirs = ListReader.createListReader();
		// ISO-8859-1 maps each char from 0 to 255 to the byte of the same value, so the list bytes
		// carried in the string come back unchanged.
		lirs.setList( stringToBeConvertedInPieces.getBytes( StandardCharsets.ISO_8859_1 ) );
		String[] list = lirs.getStringArray();

		// Copied into an ArrayList so the caller gets a modifiable list.
		List<String> dest = new ArrayList<>( Arrays.asList( list ) );
		return dest;
	}
	//********************************************************************************************************************
	// globals scanner and editor
	//********************************************************************************************************************

	@Override
	public final ResultSet getGlobalList( String localNameSpace ) throws SQLException {
		logOperation("IrisMgr.getGlobalList");
		// The namespace is both the connection target and the first argument of the list query.
		return SelfClosingQuery.executeQuery( getConnectionForNamespace( localNameSpace ) , "{CALL %SYS.GlobalQuery_NameSpaceList('" + escapeLiteral( localNameSpace ) + "',,0,,,,)}" );
	}

	//********************************************************************************************************************
	// locks >-------
	//********************************************************************************************************************

	@Override
	public final ResultSet getLocks() throws SQLException {
		logOperation("IrisMgr.getLocks");
		return SelfClosingQuery.executeQuery( getDefaultConnection() , "{CALL %SYS.LockQuery_WebList()}" );
	}

	@Override
	public final ResultSet getLockDetail( String LockKey ) throws SQLException {
		logOperation("IrisMgr.getLockDetail");
		// The lock key is bound as a parameter rather than placed into the call text.
		CallableStatement proc = getDefaultConnection().prepareCall( "{CALL %SYS.LockQuery_Detail(?)}" );
		SelfClosingQuery.markSelfClosing( proc );
		proc.setString( 1 , LockKey );
		proc.execute();
		return proc.getResultSet();
	}

	/**
	 * Deletes one lock through SYS.Lock.DeleteOneLock on its own %SYS connection.
	 *
	 * @param rsNodeId the id of the lock row
	 * @return whether the server deleted the lock
	 */
	@SneakyThrows
	@Override
	public final boolean deleteOneLock( String rsNodeId ) {
		logOperation("IrisMgr.deleteOneLock");
		// The key goes through IrisErrors.requireLockKey before any connection opens.
		String deleteKey = IrisErrors.requireLockKey(rsNodeId);
		AbstractConnectionDetail locksConn = null;
		boolean deleted;
		try {
			// A separate %SYS connection keeps the shared cached connection on its namespace. The
			// finally block closes it whatever happens.
			IrisConnectionDetail detail = openExclusiveConnection("%SYS");
			locksConn = detail;
			IRIS iris = requireNativeApi(detail, "Terminate Lock");
			Long rc = iris.classMethodLong("SYS.Lock", "DeleteOneLock", deleteKey, "", 1);
			long operationStatus = (rc == null) ? Long.MIN_VALUE : rc.longValue();
			log.info("SYS.Lock.DeleteOneLock on {} answered {} for delete key '{}'", Redact.server(this.server), operationStatus, deleteKey);
			// Only an answer of exactly 1 counts as deleted; any other value, or a null answer
			// mapped to Long.MIN_VALUE, gives false.
			deleted = (1L == operationStatus);
		} catch (ManagementOperationRefusedException e) {
			// Refusals, such as a missing native API handle, pass unchanged; other failures go
			// through wrapRefusal.
			throw e;
		} catch (Exception e) {
			throw wrapRefusal(e, "Terminate Lock", "lock " + deleteKey);
		} finally {
			// the %SYS connection is only used for this call
			if (locksConn != null) {
				locksConn.close();
			}
		}
		return deleted;
	}

	//********************************************************************************************************************
	// SQL Performance-Statistics
	//********************************************************************************************************************

	@Override
	public final ResultSet getPStats( String namespace ) throws SQLException {
		logOperation("IrisMgr.getPStats");
		// The statistics table is read on the default namespace connection.
		return SelfClosingQuery.executeQuery( getDefaultConnection() , "SELECT * FROM %SYS_PTools.UtilSQLAnalysisDB" );
	}

	@Override
	public final void enablePTools() throws SQLException {
		logOperation("IrisMgr.enablePTools");
		try (Statement stmt = getDefaultConnection().createStatement()) {
			// The flag function runs as a SELECT; its result set is not read and closes with the
			// statement.
			stmt.executeQuery( "SELECT %SYSTEM_SQL.PTools_setSQLStatsFlag(3,,15)" );
		}
	}

	@Override
	public final void clearPStats() throws SQLException {
		logOperation("IrisMgr.clearPStats");
		Connection con = getDefaultConnection();
		try {
			// The return value is registered as VARCHAR at position 1 and is not read afterwards.
			try (CallableStatement call = con.prepareCall("{?= call %SYSTEM_SQL.PTools_clearSQLStatsALL()}")) {
				call.registerOutParameter(1 , Types.VARCHAR);
				call.execute();
			}
		} catch (SQLException e) {
			// The failure is logged with the server redacted and rethrown with a hint about the
			// driver, keeping SQL state, vendor code and cause.
			log.error("clearPStats: Aufruf von %SYSTEM_SQL.PTools_clearSQLStatsALL fehlgeschlagen (Server " + Redact.server(this.server) + ")", e);
			throw new SQLException("The SQL statistics could not be cleared: " + e.getMessage()
					+ " - clearing requires an InterSystems JDBC driver of version 3.7.1 or newer; older drivers cannot call this procedure.", e.getSQLState(), e.getErrorCode(), e);
		}
	}

	@Override
	public final void disablePTools() throws SQLException {
		logOperation("IrisMgr.disablePTools");
		try (Statement stmt = getDefaultConnection().createStatement()) {
			stmt.executeQuery( "SELECT %SYSTEM_SQL.PTools_setSQLStatsFlag(0,,15)" );
		}
	}

	@Override
	public final void fillClassInformation( String namesSpace , DefaultMutableTreeNode root ) throws SQLException {
		logOperation("IrisMgr.fillClassInformation");
		// The text of the root's user object is taken as the class name. Three group nodes come
		// from the compiled dictionary, and a fourth, Storages, gets one node per storage with its
		// non-blank locations below it.
		String className = root.getUserObject().toString();
		Connection con = getConnectionForNamespace( namesSpace );
		addChildList(con, root, "Methods", "SELECT Name FROM %Dictionary.CompiledMethod WHERE parent = ? ORDER BY Name", className);
		addChildList(con, root, "Fields", "SELECT Name FROM %Dictionary.CompiledProperty WHERE parent = ? ORDER BY Name", className);
		addChildList(con, root, "Queries", "SELECT Name FROM %Dictionary.CompiledQuery WHERE parent = ? ORDER BY Name", className);

		DefaultMutableTreeNode storages = new DefaultMutableTreeNode("Storages");
		root.add(storages);
		try ( PreparedStatement stmt = con.prepareStatement(
				"SELECT Name, DataLocation, IndexLocation, StreamLocation FROM %Dictionary.CompiledStorage WHERE parent = ? ORDER BY Name") ) {
			stmt.setString(1 , className);
			try ( ResultSet rs = stmt.executeQuery() ) {
				while ( rs.next() ) {
					// Location nodes appear in the order data, index, stream.
					DefaultMutableTreeNode storage = new DefaultMutableTreeNode(rs.getString(1));
					addDetailNode(storage, rs.getString(2));
					addDetailNode(storage, rs.getString(3));
					addDetailNode(storage, rs.getString(4));
					storages.add(storage);
				}
			}
		}
	}

	/**
	 * Adds a group node with one child per row of the query; the class name
	 * is the query's only parameter.
	 */
	private static void addChildList(Connection con, DefaultMutableTreeNode root, String title, String sql, String className) throws SQLException {
		DefaultMutableTreeNode group = new DefaultMutableTreeNode(title);
		// The group is added before querying, so a failing query leaves an empty group in the
		// tree.
		root.add(group);
		try ( PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1 , className);
			try ( ResultSet rs = stmt.executeQuery() ) {
				while ( rs.next() ) {
					group.add(new DefaultMutableTreeNode(rs.getString(1)));
				}
			}
		}
	}

	/** Empty or missing storage locations stay out of the tree. */
	private static void addDetailNode(DefaultMutableTreeNode storage, String location) {
		if ( location != null && !location.isBlank() ) {
			storage.add(new DefaultMutableTreeNode(location));
		}
	}

	@Override
	public final void connectToServer () {
		logOperation("IrisMgr.connectToServer");
		// Connecting means opening the cached detail for the default namespace, prompting for
		// credentials if needed.
		this.getConnectionForNamespace( this.server.getDefaultNamespace() );
	}

	@Override
	public final void addListener ( IDbManagerMessageListener messageListeners ) {
		// Only one listener is kept; a later call replaces it.
		this.messageListener = messageListeners;
	}

	@Override
	public final void setClassLoader( ClassLoader clsLddr , List<URL> urls ) {
		this.classLoader = clsLddr;
		this.driverUrls = urls;
	}

	@Override
	public final void deleteClass( String namespace , String classname ) throws IrisServerException {
		logOperation("IrisMgr.deleteClass");
		ServerOperations.requireWritable(this.server, "Delete class");
		String docName = classname;
		if (!docName.endsWith(".cls")) {
			docName += ".cls";
		}
		getSourceCodeService().deleteDocument(namespace, docName);
	}

	@SneakyThrows
	@Override
	public final InputStream loadCpfFile() {
		// The cached connection is opened before initDirectories, which reads through it. The path
		// is built from installDirectory, separator and the cfg.iris.cpf_filename property.
		IrisConnectionDetail worker = this.openConnectionDetail( this.server.getDefaultNamespace() );
		this.initDirectories();
		try ( IRISObject stream = (IRISObject)worker.getIris().classMethodObject("%Stream.FileBinary",
				"%New") ) {
			// try to read the correct cpf file
			String cfile = this.configProperties.getProperty( "cfg.iris.cpf_filename" );

			stream.invoke("LinkToFile", this.installDirectory + this.separator + cfile);
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The server stream is read in chunks until AtEnd reports 1. The first Read comes
			// before AtEnd is checked, and all chunks are collected in memory.
			byte[] mybyte = stream.invokeBytes("Read");
			baos.write( mybyte );
			Object atEnd = stream.get("AtEnd");
			// AtEnd comes back as an object whose text is parsed as an int.
			int ae = Integer.valueOf( atEnd.toString() ).intValue();
			while ( ae != 1 ) {
				mybyte = stream.invokeBytes("Read");
				baos.write( mybyte );
				atEnd =  stream.get("AtEnd");
				ae = Integer.valueOf( atEnd.toString() ).intValue();
			}

			// The whole content is handed back as an in-memory stream, so the server stream can
			// close when the try block ends.
			return new ByteArrayInputStream(baos.toByteArray());
		}
	}

	@SneakyThrows
	@Override
	public final InputStream loadRemoteFileFromMgrDir( String filename ) {
		IrisConnectionDetail worker = this.openConnectionDetail( this.server.getDefaultNamespace() );
		this.initDirectories();
		try ( IRISObject stream = (IRISObject)worker.getIris().classMethodObject("%Stream.FileBinary",
				"%New") ) {

			// Same chunked read as loadCpfFile, but for a file in the mgr subdirectory of the
			// install directory.
			stream.invoke("LinkToFile", this.installDirectory + this.separator + "mgr" + this.separator +  filename);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] mybyte = stream.invokeBytes("Read");
			baos.write( mybyte );
			Object atEnd = stream.get("AtEnd");
			int ae = Integer.valueOf( atEnd.toString() ).intValue();
			while ( ae != 1 ) {
				mybyte = stream.invokeBytes("Read");
				baos.write( mybyte );
				atEnd =  stream.get("AtEnd");
				ae = Integer.valueOf( atEnd.toString() ).intValue();
			}

			return new ByteArrayInputStream(baos.toByteArray());
		}
	}


	@Override
	public final boolean checkFileExits(String filename) {
		IrisConnectionDetail worker = this.openConnectionDetail( this.server.getDefaultNamespace() );
		IRISReference dirValue = new IRISReference("");
		IRISObject retVal = (IRISObject)worker.getIris().classMethodObject("%Library.File", "Exists", filename, dirValue);
		return false;
	}

	@Override
	public final String getInstallDirectory() {
		// Triggers the one-time directory read, which opens a connection to the default namespace
		// if needed.
		this.initDirectories();
		return this.installDirectory;
	}

	@Override
	public final String getClassSchemaURL ( String namespace , String tablename ) throws UnsupportedServerOperationException {
		logOperation("IrisMgr.getClassSchemaURL: not supported on IRIS - no server call is made");
		throw new UnsupportedServerOperationException("View SQL table fields", "Opening the SQL table fields page is not available for IRIS servers.\n\nSQL Data Lens builds this URL through the Cache object binding, which IRIS does not offer here, and the target page is a Cache Studio-era page that recent IRIS installations no longer serve; on IRIS the operation deliberately does nothing instead of failing with an unexplained error.\nUse the IRIS Management Portal (System Explorer > SQL) to inspect a table's fields.");
	}

	@Override
	public final void setConfigProperties ( Properties configProperties ) {
		this.configProperties = configProperties;
	}

	@Override
	public final List<DBUser> getUsers () throws SQLException {
		Connection con = getConnectionForNamespace( "%SYS" );
		CallableStatement proc = con.prepareCall( "CALL Security.Users_Detail('*','*','*',0)" );
		SelfClosingQuery.markSelfClosing( proc );
		List<DBUser> ret = new ArrayList<>();
		// Get the Results
		ResultSet rs = proc.executeQuery();
		while ( rs.next() ) {
			// A user counts as enabled when the column reads 'JA' or 'YES' in any case, so 'yes'
			// and 'Ja' are true and '1' is false.
			boolean enabled = rs.getString( "Enabled" ).equalsIgnoreCase( "JA" ) || rs.getString( "Enabled" ).equalsIgnoreCase( "YES" );
			ret.add( new DBUser( rs.getString( "Name" ) , rs.getString( "FullName" ) , rs.getString( "Comment" ) ,
					enabled , rs.getString( "ExpirationDate" ) , rs.getString( "Roles" ) , rs.getString( "GrantedRoles" ) ,
					rs.getString( "Namespace" ) , rs.getString( "CreateUsername" ) ) );
		}
		rs.close();
		return ret;
	}

	@Override
	public final List<DBRole> getRoles () throws SQLException {
		Connection con = getConnectionForNamespace( "%SYS" );
		CallableStatement proc = con.prepareCall( "CALL Security.Roles_List('*','*',0)" );
		SelfClosingQuery.markSelfClosing( proc );
		List<DBRole> ret = new ArrayList<>();
		// Get the Results
		ResultSet rs = proc.executeQuery();
		while ( rs.next() ) {

			ret.add( new DBRole( rs.getString( "Name" ) ) );

		}
		rs.close();
		return ret;
	}

	@Override
	public final ResultSet getSQLGatewayConnections () throws SQLException {
		// Runs in %SYS, switching the cached connection there.
		return SelfClosingQuery.executeQuery( getConnectionForNamespace( "%SYS" ) , "SELECT * FROM %Library.sys_SQLConnection" );
	}

	@Override
	public final List<String> getDriverFiles () {
		List<String> respond = new ArrayList<>();
		// Keeps URLs whose text ends in 'jar', so file:/lib/x.jar stays and a directory URL ending
		// in '/' is dropped.
		for (int loop = 0; loop < this.driverUrls.size(); loop++) {
			String currentUrl = this.driverUrls.get(loop).toString();
			if ( currentUrl.endsWith("jar") ) {
				respond.add(currentUrl);
			}
		}
		return respond;
	}

	//********************************************************************************************************************
	// UI "dialogs" for Common Settings
	//********************************************************************************************************************

	private boolean hasNoStoredCredentials() {
		// True when the user name is null or blank; otherwise true exactly when the password can't
		// be read. Example: user 'admin' with an unreadable password gives true, so a prompt
		// follows.
		return !(this.server.getUser() != null && !this.server.getUser().trim().isEmpty()) ? true : this.server.hasReadablePassword() ? false : true;
	}

	/**
	 * Asks the user for the missing user name or password and connects with
	 * them. Throws an InterruptedException if the dialog is cancelled.
	 */
	@SneakyThrows
	private IRISConnection promptLogin( String url , Server server ) {
		// If the server record was clean before the dialog, it is reset afterwards, so changes
		// made during the login don't leave it marked dirty.
		boolean lastDirty = server.isDirty();
		IrisLoginService loginService = new IrisLoginService( this , url , server );
		JXLoginPane dialog = new JXLoginPane( loginService, new IrisPasswordStore(this) , new IrisUserNameStore(this) );
		dialog.setMessage( PasswordVault.promptExplanation(server.getLogicalName(), server.isPasswordUnreadable(), server.isNeverSavePassword()));
		// keine Zugangsdaten abspeichern, wenn der Server das so vorgibt
		if (server.isNeverSavePassword()) {
			dialog.setSaveMode(JXLoginPane.SaveMode.NONE);
		}
		// The dialog blocks until it is closed; the login service keeps the connection it opened.
		JXLoginPane.showLoginDialog( this.messageListener.getParentComp() , dialog );
		if ( !lastDirty ) {
			server.resetDirty();
		}
		// No connection on the service means no login succeeded. This is reported as an
		// InterruptedException, which SneakyThrows lets out.
		if ( loginService.connection == null ) {
			throw new InterruptedException( "user canceled" );
		}
		return loginService.connection;
	}

	/** Whether the client name was already applied to the driver, once per JVM. */
	private static volatile boolean machineInfoChecked;

	/**
	 * Applies the client name through com.intersystems.util.MachineInfo of
	 * the driver, once per JVM; if that is not possible, connections show the
	 * driver default in the IRIS process list.
	 */
	private void applyMachineInfoClientName() {
		IrisMgr self = this;
		if ( machineInfoChecked ) {
			return;
		}
		// The flag is set before the attempt, so a failed attempt is not retried for the rest of
		// the JVM's life.
		machineInfoChecked = true;
		if ( !ClientNameInjector.applyClientName(self.classLoader, "com.intersystems.util.MachineInfo") ) {
			log.debug("Connections to {} will show the driver default in the IRIS process list", Redact.server(self.server));
		}
	}

	@Override
	public final Connection getConnection( String namespace ) {
		// Returns the shared cached connection; a later call for another namespace closes the
		// detail it came from.
		return this.getConnectionForNamespace( namespace );
	}
}
