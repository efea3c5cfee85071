/*
 * Runs one back-end job from the command line. run strips an optional leading --config folder,
 * looks the command up in a static registry, then loads the user preferences and
 * config.properties, hands them to ManagerFactory, the Query Cloud connection provider and the
 * log, and calls the command with the remaining arguments. Commands sit in two insertion-ordered
 * maps, one holding the call and one the usage text; server jobs are wrapped so the server is
 * found by name and its manager is created, configured and closed around the job. A missing
 * argument ends in usage and exit code 2, any other failure in handle and exit code 1. The class
 * also acts as the managers' UiCallback, printing status messages and offering no parent
 * component.
 */
package de.velvonia.gui;

import de.melbedor.cachemonitor.config.AiProvider;
import de.melbedor.cachemonitor.config.Group;
import de.melbedor.cachemonitor.config.Namespace;
import de.melbedor.cachemonitor.config.Server;
import de.melbedor.cachemonitor.config.ServerTransfer;
import de.melbedor.cachemonitor.config.UserPreferences;
import de.velvonia.ai.AiClient;
import de.velvonia.ai.AiEndpoint;
import de.velvonia.ai.AiRequest;
import de.velvonia.ai.AiResponse;
import de.velvonia.gof.GlobalBrowserGate;
import de.velvonia.gof.GlobalIndex;
import de.velvonia.gof.GofReader;
import de.velvonia.gof.IndexMatch;
import de.velvonia.gof.IndexReader;
import de.velvonia.gof.RangeStats;
import de.velvonia.gof.SubscriptEncoder;
import de.velvonia.gof.ValueInfo;
import de.velvonia.log.Log;
import de.velvonia.metaengine.schema.DBConstraint;
import de.velvonia.metaengine.schema.DBIndex;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTableColumn;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import de.velvonia.metaengine.schema2.CatalogMetaReader;
import de.velvonia.metaengine.schema2.IndexEntry;
import de.velvonia.metaengine.schema2.LicenseGate;
import de.velvonia.metaengine.schema2.ScanProfile;
import de.velvonia.metaengine.schema2.SchemaScanner;
import de.velvonia.metaengine.schema2.SchemaSnapshotLoader;
import de.velvonia.gui.dialogs.ProxyCredentialDialog;
import de.velvonia.mgr.Artifact;
import de.velvonia.mgr.BundleReader;
import de.velvonia.mgr.BundleWriter;
import de.velvonia.mgr.ConnectionStringParser;
import de.velvonia.mgr.DriverDownloader;
import de.velvonia.mgr.DriverDownloader2;
import de.velvonia.mgr.DriverRegistry;
import de.velvonia.mgr.DriverResolution;
import de.velvonia.mgr.DriverScanResult;
import de.velvonia.mgr.DriverScanner;
import de.velvonia.mgr.DriverSource;
import de.velvonia.mgr.DriverSource2;
import de.velvonia.mgr.ImportedFile;
import de.velvonia.mgr.MavenCoordinateResolver;
import de.velvonia.mgr.MavenRepository;
import de.velvonia.mgr.ProgressListener;
import de.velvonia.mgr.ProxyAuthenticator;
import de.velvonia.mgr.IConnectionDetail;
import de.velvonia.mgr.IDbManager;
import de.velvonia.mgr.ManagerFactory;
import de.velvonia.mgr.ParsedConnection;
import de.velvonia.mgr.ServerOperations;
import de.velvonia.mgr.querycloud.Edition;
import de.velvonia.mgr.tls.CertificateFingerprints;
import de.velvonia.mgr.tls.HostCheckResult;
import de.velvonia.mgr.tls.HostNameVerifier;
import de.velvonia.mgr.tls.TlsCertificateFetcher;
import de.velvonia.mgr.tls.TlsProbeResult;
import de.velvonia.mgr.tls.TrustStore;
import de.velvonia.mgr.tls.TrustStoreLoader;
import de.velvonia.mgr.querycloud.QueryCloudMgr;
import de.velvonia.mgr.querycloud.model.QcSource;
import de.velvonia.mgr.querycloud.model.QueryCloudModel;
import de.velvonia.mgr.readonly.WriteStatementDetector;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Start of the back end on the console: sets up logging, the preferences backend and the configuration as the
 * program's start does, then runs one command per job.
 */
public final class BackendConsole implements UiCallback {

	private static final Log LOG = Log.get(BackendConsole.class);

	/** No licence can be activated in this back end: every gate is asked for the free edition. */
	private static final Edition EDITION = Edition.FREE;

	/** Downloads and bundles report no progress on the console. */
	private static final ProgressListener NO_PROGRESS = (done, total) -> {
	};

	/** One job of the back end, called with the arguments after the command name. */
	private interface Command {
		/**
		 * args start after the command name; an IndexOutOfBoundsException from a.get(...) on a
		 * short list is how a missing argument reaches run.
		 */
		void run(BackendConsole console, List<String> args) throws Exception;
	}

	/** A job on one server's manager: the first argument names the server, the others follow. */
	private interface ManagerCommand {
		/**
		 * args here also lack the server name, which onManager has already consumed.
		 */
		void run(BackendConsole console, IDbManager manager, Server server, List<String> args) throws Exception;
	}

	/** Command name -> call; the usage text lists them in this order. */
	private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
	/**
	 * Filled only through command, so both maps hold the same names in the same order.
	 */
	private static final Map<String, String> USAGE = new LinkedHashMap<>();

	static {
		// Starts the recursive group print at the top level with no indent.
		command("servers", "", (c, a) -> c.printGroups(c.prefs.getGroups(), ""));
		command("describe", "<server>", (c, a) -> c.out.print(ServerTransfer.describe(c.server(a.get(0)))));
		command("export-servers", "<file> [--mail] <server>...", BackendConsole::exportServers);
		command("import-servers", "<file>", BackendConsole::importServers);
		// In every onServer lambda a.get(0) is the first argument after the server: for "sql prod
		// SELECT 1" with the statement quoted as one argument, a is [SELECT 1].
		onServer("sql", "<server> <statement>", (c, m, s, a) -> c.sql(m, s, a.get(0)));
		onServer("info", "<server>", (c, m, s, a) -> c.info(m));
		onServer("namespaces", "<server>", (c, m, s, a) -> {
			for (Namespace namespace : m.getNamespaces()) {
				c.out.println(namespace.getNamespaceName());
			}
		});
		onServer("schemas", "<server> <namespace>", (c, m, s, a) -> m.getSQLSchemas(a.get(0)).forEach(c.out::println));
		onServer("tables", "<server> <namespace>", (c, m, s, a) -> c.tables(m, s, a.get(0)));
		// The third argument is split at its last dot by table into schema and view name.
		onServer("view", "<server> <namespace> <schema.view>", (c, m, s, a) -> c.print(m.getSourceOfSQLView(a.get(0), table(a.get(0), a.get(1)))));
		onServer("plan", "<server> <namespace> <statement>",
				(c, m, s, a) -> c.out.println(m.getExecutionPlan(m.getConnection(a.get(0)), a.get(0), a.get(1))));
		// The profile is read from the third argument, or null when only server and namespace are
		// given, and the licence check runs before any connection is opened.
		command("scan", "<server> <namespace> [quick|standard|deep]", (c, a) -> {
			ScanProfile profile = ScanProfile.parse(a.size() > 2 ? a.get(2) : null);
			String refusal = LicenseGate.licenseProblem(EDITION, profile);
			if (refusal != null) {
				throw new IllegalStateException(refusal);
			}
			// The wrapped job gets the full argument list, so onManager resolves the server from
			// a.get(0) and aa.get(0) is the namespace.
			onManager((cc, m, s, aa) -> cc.scan(m, s, aa.get(0), profile)).run(c, a);
		});
		// The edition gate is checked before the file is opened; arguments after the file are the
		// global and its subscripts.
		command("gof", "<file> [<global> [<subscript>...]]", (c, a) -> {
			String refusal = GlobalBrowserGate.getRestrictionMessage(EDITION);
			if (refusal != null) {
				throw new IllegalStateException(refusal);
			}
			c.gof(Path.of(a.get(0)), a.subList(1, a.size()));
		});
		command("parse-connection-string", "<text>", (c, a) -> {
			ParsedConnection parsed = ConnectionStringParser.parse(a.get(0));
			c.out.println("JDBC URL:     " + parsed.jdbcUrl());
			c.out.println("Host:Port:    " + parsed.host() + ":" + parsed.port());
			c.out.println("Database:     " + parsed.database());
			c.out.println("User:         " + parsed.userName());
			// The password is only reported as present or absent, never printed.
			c.out.println("Password:     " + (parsed.password() == null ? "not given" : "given (not shown)"));
			c.out.println("Cloud target: " + parsed.cloudTarget().label());
			parsed.notes().forEach(note -> c.out.println("Note: " + note));
		});
		onServer("processes", "<server>", (c, m, s, a) -> c.print(m.getProcessList()));
		onServer("process-vars", "<server> <pid>", (c, m, s, a) -> c.print(m.getProcessVariables(a.get(0))));
		onServer("terminate", "<server> <pid>", (c, m, s, a) -> c.out.println("terminated: " + m.terminateProcess(a.get(0))));
		onServer("locks", "<server>", (c, m, s, a) -> c.print(m.getLocks()));
		onServer("lock", "<server> <key>", (c, m, s, a) -> c.print(m.getLockDetail(a.get(0))));
		onServer("delete-lock", "<server> <key>", (c, m, s, a) -> c.out.println("deleted: " + m.deleteOneLock(a.get(0))));
		onServer("globals", "<server> <namespace>", (c, m, s, a) -> c.print(m.getGlobalList(a.get(0))));
		onServer("global", "<server> <namespace> <name> [mask]",
				(c, m, s, a) -> c.print(m.getGlobalInfo(a.get(0), a.get(1), a.size() > 2 ? a.get(2) : "")));
		onServer("classes", "<server> <namespace>", (c, m, s, a) -> c.print(m.getClassList(a.get(0))));
		onServer("routines", "<server> <namespace> <pattern>", (c, m, s, a) -> {
			for (DBSourceItem item : m.getRoutineList(a.get(0), a.get(1))) {
				c.out.println(item.getName() + " | " + item.getType() + " | " + item.getSize() + " | " + item.getLastModified()
						+ " | " + item.getDescription());
			}
		});
		// A name ending in .mac, .int or .inc in any case, such as Foo.MAC, is read as a routine;
		// any other name, such as My.Class, as a class.
		onServer("source", "<server> <namespace> <name>", (c, m, s, a) -> c.out.println(
				a.get(1).matches("(?i).*\\.(mac|int|inc)") ? m.getSourceCode(a.get(0), a.get(1)) : m.getSourceCodeForClass(a.get(0), a.get(1))));
		// The folder argument becomes the File, followed by namespace and class.
		onServer("export-class", "<server> <namespace> <class> <folder>",
				(c, m, s, a) -> c.out.println("exported: " + m.exportClass(new File(a.get(2)), a.get(0), a.get(1))));
		onServer("import-class", "<server> <namespace> <file>", (c, m, s, a) -> {
			m.importClass(new File(a.get(1)), a.get(0));
			c.out.println("imported: " + a.get(1));
		});
		// The managers take the class list first, the namespace second.
		onServer("compile", "<server> <namespace> <classes>", (c, m, s, a) -> {
			m.compileClasses(a.get(1), a.get(0));
			c.out.println("compiled: " + a.get(1));
		});
		onServer("delete-class", "<server> <namespace> <class>", (c, m, s, a) -> {
			m.deleteClass(a.get(0), a.get(1));
			c.out.println("deleted: " + a.get(1));
		});
		onServer("users", "<server>", (c, m, s, a) -> {
			for (DBUser user : m.getUsers()) {
				c.out.println(user.getName() + " | " + user.getFullName() + " | " + (user.isEnabled() ? "enabled" : "disabled") + " | "
						+ user.getRoles() + " | " + user.getNamespace());
			}
		});
		onServer("roles", "<server>", (c, m, s, a) -> m.getRoles().forEach(role -> c.out.println(role.getName())));
		// Only the map's values are printed, read straight from the database entry's public
		// fields.
		onServer("databases", "<server>", (c, m, s, a) -> m.getDatabaseList().values().forEach(db -> c.out.println(db.DatabaseName
				+ " | " + db.Directory + " | " + db.Status + " | " + db.MaxSize + " | " + db.Free + " | " + db.Server)));
		onServer("gateways", "<server>", (c, m, s, a) -> c.print(m.getSQLGatewayConnections()));
		onServer("cpf", "<server>", (c, m, s, a) -> {
			// A null stream gets the placeholder text; try-with-resources skips close for a null
			// resource.
			try (InputStream cpf = m.loadCpfFile()) {
				c.out.println(cpf == null ? "(no CPF file)" : new String(cpf.readAllBytes(), StandardCharsets.UTF_8));
			}
		});
		onServer("pstats", "<server> <namespace>", (c, m, s, a) -> c.print(m.getPStats(a.get(0))));
		onServer("cached-queries", "<server> <namespace>", (c, m, s, a) -> c.print(m.getCachedQueryInfo(a.get(0))));
		onServer("tune-table", "<server> <namespace> <table>", (c, m, s, a) -> c.out.println("tuned: " + m.tuneTable(a.get(0), a.get(1), null)));
		onServer("query-to-table", "<server> <namespace> <table> <query>", (c, m, s, a) -> {
			// The write check runs before queryToTable, so a refusal leaves the server untouched.
			ServerOperations.requireWritable(s, "CREATE TABLE " + a.get(1));
			m.queryToTable(a.get(0), a.get(1), a.get(2));
			c.out.println("created: " + a.get(1));
		});
		onServer("rebuild-indices", "<server> <namespace> <table>",
				(c, m, s, a) -> c.out.println("rebuilt: " + m.rebuildIndices(a.get(0), a.get(1))));
		onServer("storage", "<server> <namespace> <schema.table>", (c, m, s, a) -> {
			DBTable table = table(a.get(0), a.get(1));
			// The call's return value is unused; the printed class, storage and locations are read
			// from the table object afterwards.
			m.getStorageInfo(a.get(0), table);
			c.out.println("class " + table.getClassname() + ", storage " + table.getStorageType());
			c.out.println("data " + table.getDataLocationAsString() + "; index " + table.getIndexLocationAsString());
		});
		onServer("stats", "<server>", (c, m, s, a) -> {
			// Uses the server's default namespace, not an argument.
			IConnectionDetail detail = m.getConnectionDetail(s.getDefaultNamespace());
			c.out.println("process " + m.getJobID(detail) + ": " + m.readSqlStatsSnapshot(detail));
		});
		onServer("trigger", "<server> <namespace> <schema> <table> <trigger>", (c, m, s, a) -> {
			// Arguments after the server: namespace for the connection, then schema, table and
			// trigger name.
			DBTrigger trigger = m.getDBTrigger(m.getConnection(a.get(0)), a.get(1), a.get(2), a.get(3));
			c.out.println(trigger.getTriggerName() + " | " + trigger.getEvent() + " | " + trigger.getEvent_type() + " | "
					+ trigger.getOrder());
			c.out.println(trigger.getTrigger_code());
		});
		onServer("table-description", "<server> <namespace> <schema.table> <text>", (c, m, s, a) -> {
			m.updateTableDesc(m.getConnection(a.get(0)), table(a.get(0), a.get(1)), a.get(2));
			c.out.println("described: " + a.get(1));
		});
		onServer("column-description", "<server> <namespace> <schema.table> <column> <text>", (c, m, s, a) -> {
			m.updateTableColumnDesc(m.getConnection(a.get(0)), table(a.get(0), a.get(1)), a.get(2), a.get(3));
			c.out.println("described: " + a.get(1) + "." + a.get(2));
		});
		// The table of the server's default namespace is mapped into the given namespace.
		onServer("mapped-table", "<server> <namespace> <table>", (c, m, s, a) -> {
			m.createMappedTable(m.getConnection(s.getDefaultNamespace()), a.get(1), a.get(0));
			c.out.println("mapped: " + a.get(1) + " -> " + a.get(0));
		});
		onServer("class-schema-url", "<server> <namespace> <class>", (c, m, s, a) -> c.out.println(m.getClassSchemaURL(a.get(0), a.get(1))));
		// An unknown driver id fails with IllegalArgumentException before any download; the cancel
		// check never cancels.
		command("download-driver", "<id> <folder>", (c, a) -> c.out.println("verified: " + DriverDownloader.download(
				DriverRegistry.findDriver(a.get(0)).orElseThrow(() -> new IllegalArgumentException("No catalogued driver '" + a.get(0) + "'")),
				Path.of(a.get(1)), NO_PROGRESS, () -> false, c.proxySignIn())));
		// The third argument, the expected SHA-256, is optional and passed as null when missing.
		command("fetch-driver", "<group:artifact:version> <folder> [sha256]", (c, a) -> c.fetchDriver(a.get(0), Path.of(a.get(1)),
				a.size() > 2 ? a.get(2) : null));
		command("scan-drivers", "[--prefix <driver prefix>] <jar>...", (c, a) -> {
			// An empty argument list throws IndexOutOfBoundsException here and prints usage;
			// "--prefix p a.jar" gives prefix p and jars [a.jar].
			String prefix = a.get(0).equals("--prefix") ? a.get(1) : null;
			List<String> jars = prefix == null ? a : a.subList(2, a.size());
			DriverScanResult result = DriverScanner.scan(jars.stream().map(File::new).toList());
			result.getDrivers().forEach(driver -> c.out.println(driver.getClassName()));
			c.out.println(result.isFromServiceFile() ? "(from META-INF/services/java.sql.Driver)" : "(from the class files)");
			MavenCoordinateResolver.findCoordinate(prefix, jars).ifPresent(coordinate -> c.out.println("coordinate: " + coordinate));
		});
		command("export-drivers", "<zip> <driver prefix>...", (c, a) -> c.exportDrivers(Path.of(a.get(0)), a.subList(1, a.size())));
		command("import-drivers", "<zip> <folder>", (c, a) -> {
			Path zip = Path.of(a.get(0));
			// The manifest is read from the zip first and drives which files are extracted into
			// the folder.
			for (ImportedFile file : BundleReader.extractBundle(zip, BundleReader.readManifest(zip), Path.of(a.get(1)), NO_PROGRESS,
					() -> false)) {
				c.out.println(file.driver().schemeModifier() + " " + file.driver().driverClass() + ": " + file.target()
						+ (file.reused() ? " (already there)" : ""));
			}
		});
		// A non-numeric port throws NumberFormatException, which counts as a failure (exit 1), not
		// as a missing argument.
		command("tls-probe", "<host> <port>", (c, a) -> c.tlsProbe(a.get(0), Integer.parseInt(a.get(1))));
		command("trust-store", "<file> [password]", (c, a) -> {
			Path file = Path.of(a.get(0));
			// With a password the file is opened as a key store and its type is shown; without one
			// only its certificates are read.
			if (a.size() > 1) {
				TrustStore store = TrustStoreLoader.loadTrustStore(file, a.get(1).toCharArray());
				c.out.println(store.type() + " " + store.file());
				c.printCertificates(store.certificates());
			} else {
				c.printCertificates(TrustStoreLoader.loadCertificates(file));
			}
		});
		command("ai", "<provider> <prompt>", (c, a) -> c.ai(a.get(0), a.get(1)));
		// The manager is cast, so the named server must yield a QueryCloudMgr; any other manager
		// ends in ClassCastException and exit code 1.
		onServer("qc-sources", "<server>", (c, m, s, a) -> c.qcSources((QueryCloudMgr) m));
		onServer("drop-table", "<server> <namespace> <table>", (c, m, s, a) -> {
			// The write check precedes the drop, so a refused entry never reaches dropTable.
			ServerOperations.requireWritable(s, "DROP TABLE " + a.get(1));
			m.dropTable(a.get(0), a.get(1));
			c.out.println("dropped: " + a.get(1));
		});
	}

	/** A table of a namespace named as {@code schema.table}. */
	private static DBTable table(String namespace, String qualifiedName) {
		// Split at the last dot: Sales.Orders gives schema Sales and table Orders, A.B.C gives A.B
		// and C; without a dot substring throws StringIndexOutOfBoundsException, an
		// IndexOutOfBoundsException, so run prints usage.
		int dot = qualifiedName.lastIndexOf('.');
		return new DBTable(namespace, qualifiedName.substring(0, dot), qualifiedName.substring(dot + 1), null);
	}

	private static void onServer(String name, String usage, ManagerCommand call) {
		command(name, usage, onManager(call));
	}

	/** Creates the server's manager as the program does, runs the job and closes the manager. */
	private static Command onManager(ManagerCommand call) {
		return (c, a) -> {
			Server server = c.server(a.get(0));
			// Created per job with this console as its callback; no manager outlives a command.
			IDbManager manager = ManagerFactory.getInstance().createManager(c, server, true);
			try {
				// Config properties are set before the job so the manager sees config.properties
				// on its first call.
				manager.setConfigProperties(c.configProperties);
				call.run(c, manager, server, a.subList(1, a.size()));
			} finally {
				// Closing in finally releases the manager even when the job throws.
				manager.close();
			}
		};
	}

	private static void command(String name, String usage, Command call) {
		// A repeated name would replace the call but keep the first position in both maps.
		COMMANDS.put(name, call);
		USAGE.put(name, usage);
	}

	private final PrintStream out;
	/**
	 * Null until run loads them; commands only run after that, so they may use prefs and
	 * configProperties freely.
	 */
	private UserPreferences prefs;
	private Properties configProperties;

	public BackendConsole(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) {
		// Exit codes from run: 0 success, 1 failure, 2 usage.
		int rc = new BackendConsole(System.out).run(args);
		// The log is shut down before System.exit, which ends the JVM at once.
		Log.shutdown();
		System.exit(rc);
	}

	/**
	 * {@code [--config <folder>] <command> <args...>}; returns the exit code.
	 */
	public int run(String[] args) {
		// Logging is set up first so that everything after it, including the preference backend,
		// can log.
		Log.bootstrap(args, version());
		// Must precede UserPreferences.load and any other Preferences use, since java.util.prefs
		// picks its factory once, on first use.
		System.setProperty("java.util.prefs.PreferencesFactory", "de.velvonia.CachePreferencesFactory");
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		String configFolder = null;
		// --config is recognised only as the first argument with a value after it; "--config"
		// alone is looked up as a command and prints usage.
		if (rest.size() > 1 && "--config".equals(rest.get(0))) {
			configFolder = rest.get(1);
			rest = rest.subList(2, rest.size());
		}
		// An unknown or missing command ends here with exit code 2, before any configuration is
		// read.
		Command command = rest.isEmpty() ? null : COMMANDS.get(rest.get(0));
		if (command == null) {
			usage();
			return 2;
		}
		try {
			prefs = UserPreferences.load(configFolder);
			configProperties = readConfigProperties();
			// The factory gets the properties before any command creates a manager.
			ManagerFactory.getInstance().setProperties(configProperties);
			// Query Cloud sources are the configured servers, opened through their own managers.
			QueryCloudMgr.setDefaultConnectionProvider(new ServerConnectionBridge(prefs, this));
			// Logging is reconfigured only after config.properties has been read, since it takes
			// those properties.
			Log.reconfigure(configProperties, false);
			command.run(this, rest.subList(1, rest.size()));
			return 0;
		} catch (IndexOutOfBoundsException missingArgument) {
			usage();
			return 2;
		} catch (Exception e) {
			// handle logs the exception and prints only its message.
			handle(e);
			return 1;
		}
	}

	private void usage() {
		out.println("usage: BackendConsole [--config <folder>] <command> <args...>");
		USAGE.forEach((name, args) -> out.println("  " + name + " " + args));
	}

	// ---- commands ----

	private void printGroups(Group[] groups, String indent) {
		// Each level indents two more spaces: group Prod with subgroup EU prints "Prod/", its
		// servers at two spaces, "  EU/", and EU's servers at four.
		for (Group group : groups) {
			out.println(indent + group.getGroupName() + "/");
			for (Server server : group.getServers()) {
				out.println(indent + "  " + server.getLogicalName() + "  [" + kind(server) + "]");
			}
			printGroups(group.getGroups(), indent + "  ");
		}
	}

	private static String kind(Server server) {
		// Checked in this order: a Query Cloud entry is labelled so even when it is a JDBC entry
		// too; only non-JDBC entries reach the IRIS test.
		if (server.isQueryCloudV2()) {
			return "Query Cloud";
		}
		if (server.isJDBCConnection()) {
			return "JDBC";
		}
		return server.isIRIS() ? "IRIS" : "Caché";
	}

	private Server server(String name) {
		Server server = prefs.getServer(name);
		// An unknown name is a failure (exit 1), not a usage error.
		if (server == null) {
			throw new IllegalArgumentException("No connection named '" + name + "'");
		}
		return server;
	}

	private void exportServers(List<String> args) throws IOException {
		// --mail may appear anywhere after the file; the file name itself is always args.get(0).
		boolean mail = args.contains("--mail");
		List<Server> servers = new ArrayList<>();
		// "out.txt --mail a b" writes servers a and b in the mail encoding; the flag is skipped as
		// a name.
		for (String name : args.subList(1, args.size())) {
			if (!"--mail".equals(name)) {
				servers.add(server(name));
			}
		}
		if (servers.isEmpty()) {
			// Thrown on purpose so that naming no server prints usage with exit code 2.
			throw new IndexOutOfBoundsException();
		}
		String text = mail ? ServerTransfer.encodeForMail(servers) : ServerTransfer.encodeForProfileFile(servers);
		Files.writeString(new File(args.get(0)).toPath(), text, StandardCharsets.UTF_8);
		out.println(servers.size() + " server(s) written to " + args.get(0));
	}

	private void importServers(List<String> args) throws Exception {
		ServerTransfer.Result result = ServerTransfer.decodeProfileFile(
				Files.readString(new File(args.get(0)).toPath(), StandardCharsets.UTF_8));
		// With no groups at all the default groups are installed, so a first group exists to
		// receive the imports.
		if (prefs.getGroups().length == 0) {
			prefs.setGroups(UserPreferences.createDefault().getGroups());
		}
		// Imported servers are appended to the first top-level group, after its existing servers.
		Group target = prefs.getGroups()[0];
		List<Server> servers = new ArrayList<>(Arrays.asList(target.getServers()));
		for (ServerTransfer.Imported imported : result.imported()) {
			servers.add(imported.server());
			out.println("imported: " + imported.server().getLogicalName() + " -> " + target.getGroupName());
		}
		target.setServers(servers.toArray(new Server[0]));
		// Saved once after all servers are added; warnings are printed after the save.
		prefs.save();
		for (String warning : result.warnings()) {
			out.println("warning: " + warning);
		}
	}

	/** A write statement on a read-only or production entry is refused before it reaches the server. */
	private void sql(IDbManager manager, Server server, String statement) throws SQLException {
		// Only statements detected as writes are checked, so reads run on read-only entries too.
		if (WriteStatementDetector.isWriteStatement(statement)) {
			ServerOperations.requireWritable(server, statement);
		}
		print(manager.executeQuery(statement));
	}

	private void info(IDbManager manager) throws Exception {
		String serverInfo = manager.getServerInfo();
		out.println(serverInfo);
		String facts = manager.getConnectionFacts().summary();
		// The connection facts are printed only when they differ from the server info, so
		// identical text shows once.
		if (!facts.equals(serverInfo)) {
			out.println(facts);
		}
	}

	/** Bulk table details as the navigator loads them: schemas, tables and views, then their details. */
	private void tables(IDbManager manager, Server server, String namespaceName) throws Exception {
		IConnectionDetail detail = manager.getConnectionDetail(namespaceName);
		// The namespace is assembled here with schemas and tables before the manager's bulk load
		// fills in details.
		Namespace namespace = new Namespace();
		namespace.setNamespaceName(namespaceName);
		namespace.setSchemas(DBSchema.getSchemaList(server, detail.getConnection(), namespaceName));
		namespace.initTableList(DBTable.getTablesAndViews(server, detail, namespaceName));
		manager.doBulkLoadTableDetails(namespace);
		for (DBTable table : namespace.getTablesAndViews()) {
			// Tables the bulk load left without JDBC details get them one by one.
			if (table.isJDBCDetailDataNotLoaded()) {
				table.fillJDBCDetailData(detail);
			}
			out.println(table.getQualifiedName() + "  [" + (table.isView() ? "VIEW" : "TABLE") + "]");
			for (DBTableColumn column : table.getColumns()) {
				out.println("  column " + column.getName() + " " + column.getTypeName() + (column.isPrimaryKeyColumn() ? " PK" : "")
						+ (column.isForeignKeyColumn() ? " FK -> " + String.join(", ", column.getFkTables()) : ""));
			}
			for (DBIndex index : table.getIndexes()) {
				out.println("  index " + index.getIndexNameWithColumns());
			}
			// Constraints are listed primary key first, then unique, foreign key and check.
			List<DBConstraint> constraints = new ArrayList<>();
			if (table.getPrimaryKeyConstraint() != null) {
				constraints.add(table.getPrimaryKeyConstraint());
			}
			constraints.addAll(table.getUniqueConstraints());
			constraints.addAll(table.getForeignKeyConstraints());
			constraints.addAll(table.getCheckConstraints());
			for (DBConstraint constraint : constraints) {
				// getType() indexes CONSTRAINT_TYPES: 0 primary key, 1 foreign key, 2 unique, 3
				// check.
				out.println("  constraint " + constraint.getConstraintName() + " " + CONSTRAINT_TYPES[constraint.getType()]
						+ (constraint.getFkTableQualifiedName() == null ? "" : " -> " + constraint.getFkTableQualifiedName()));
			}
		}
	}

	/** A .gof export: its header, description and globals; or for a node its value, subtree statistics and children. */
	private void gof(Path file, List<String> node) throws Exception {
		// Without a global only the file's header, description and global names are printed.
		if (node.isEmpty()) {
			try (GofReader reader = GofReader.open(file)) {
				out.println("version " + reader.getHeader().getVersion() + ": " + reader.getDescription());
				reader.getGlobalNames().forEach(name -> out.println("^" + name));
			}
			return;
		}
		List<byte[]> path = new ArrayList<>();
		for (String subscript : node.subList(1, node.size())) {
			// Each subscript argument is encoded separately into the path below the global.
			path.add(SubscriptEncoder.encode(subscript));
		}
		String global = node.get(0);
		HexFormat hex = HexFormat.of();
		// The index is opened with a never-cancelling check; the reader is closed by
		// try-with-resources.
		try (IndexReader reader = new IndexReader(file, GlobalIndex.open(file, () -> false))) {
			IndexMatch match = reader.findEntry(global, path);
			// When no entry matches, the node has no value and none is read.
			ValueInfo value = match == null ? null : reader.readValue(match);
			out.println("value: " + (value == null ? "(none)" : hex.formatHex(value.getData())));
			RangeStats stats = reader.rangeStats(global, path);
			out.println("subtree: " + stats.getKeyCount() + " keys, " + stats.getValueCount() + " values, "
					+ stats.getF2KeyCount() + " long strings, " + stats.getByteCount() + " bytes");
			// Starts before the first child (after is null) and lists at most GOF_PAGE children.
			for (IndexMatch child : reader.scanEntries(global, path, null, GOF_PAGE)) {
				// Only children that exist with a value of their own have one read.
				ValueInfo childValue = child.isExact() ? reader.readValue(child) : null;
				out.println("  (" + hex.formatHex(child.getSubscript()) + ")" + (child.hasChildren() ? " +" : "")
						+ (childValue == null ? "" : " = " + hex.formatHex(childValue.getData())));
			}
		}
	}

	/** Children shown for one node: the first page. */
	private static final int GOF_PAGE = 100;

	/** The proxy sign-in of downloads: the program's prompt (it asks nobody when there is no screen). */
	private ProxyAuthenticator proxySignIn() {
		// getParentComp returns null, so the dialog gets no parent component.
		return ProxyAuthenticator.create(new ProxyCredentialDialog(getParentComp()));
	}

	/** A driver by Maven coordinate from the repository that {@code drivers.repository} names (default Maven Central). */
	private void fetchDriver(String coordinate, Path folder, String sha256) throws IOException {
		String[] parts = coordinate.split(":");
		// "g:a:v" gives no classifier, "g:a:v:c" classifier c; fewer than three parts fail with
		// exit code 1.
		if (parts.length < 3) {
			throw new IllegalArgumentException("Expected group:artifact:version[:classifier], got '" + coordinate + "'");
		}
		String base = configProperties.getProperty("drivers.repository");
		// A missing or blank property falls back to Maven Central.
		MavenRepository repository = base == null || base.isBlank() ? MavenRepository.mavenCentral()
				: new MavenRepository("drivers.repository", java.net.URI.create(base.trim()));
		// The resolution found first drives the download and supplies the checksum and source
		// printed afterwards.
		DriverResolution resolution = DriverDownloader2.resolveChecksum(repository,
				new Artifact(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : null), sha256, () -> false, proxySignIn());
		Path file = DriverDownloader2.fetchDriver(resolution, folder, NO_PROGRESS, () -> false, proxySignIn());
		out.println("verified: " + file + " (" + resolution.checksum() + ", " + resolution.source() + ")");
	}

	/** A bundle of configured drivers: {@code <prefix>.driverclass/.driverlib/.drivername/.source} of config.properties. */
	private void exportDrivers(Path zip, List<String> prefixes) throws Exception {
		List<DriverSource2> drivers = new ArrayList<>();
		for (String prefix : prefixes) {
			String driverClass = configProperties.getProperty(prefix + ".driverclass");
			String lib = configProperties.getProperty(prefix + ".driverlib");
			// Both the class and the library property must be set for each prefix.
			if (driverClass == null || lib == null) {
				throw new IllegalArgumentException("No driver '" + prefix + "' in config.properties");
			}
			List<File> files = new ArrayList<>();
			// Libraries are separated by ';'; a path not found as given is taken relative to the
			// install root.
			for (String path : lib.split(";")) {
				File file = new File(path);
				files.add(file.exists() ? file : new File(installRoot(), path));
			}
			String name = configProperties.getProperty(prefix + ".drivername", prefix);
			// The version is read from a Maven coordinate found in the file names, or null when
			// none is found.
			String version = MavenCoordinateResolver.findCoordinate(prefix, files.stream().map(File::getName).toList())
					.map(Artifact::version).orElse(null);
			// A source property of "user" in any case marks the driver as CUSTOM; anything else,
			// or no property, as BUILTIN_OVERRIDE.
			drivers.add(new DriverSource2(prefix, name, prefix, name, version, driverClass,
					"user".equalsIgnoreCase(configProperties.getProperty(prefix + ".source")) ? DriverSource.CUSTOM
							: DriverSource.BUILTIN_OVERRIDE, null, files));
		}
		// The bundle is stamped with the current time.
		out.println("exported: " + BundleWriter.exportBundle(zip, drivers, java.time.Instant.now(), NO_PROGRESS, () -> false));
	}

	/** The certificate chain a TLS endpoint presents, the protocol and cipher, and whether it names the host. */
	private void tlsProbe(String host, int port) throws Exception {
		TlsProbeResult probe = TlsCertificateFetcher.fetchServerCertificates(host, port, 0);
		printCertificates(probe.chain());
		out.println("protocol: " + probe.protocol() + ", cipher: " + probe.cipherSuite());
		// The host name is checked against the first certificate of the chain.
		HostCheckResult check = HostNameVerifier.matchHostName(CertificateFingerprints.of(probe.chain().get(0)), host);
		out.println("host name: " + check.result() + " - " + check.message());
	}

	private void printCertificates(List<X509Certificate> certificates) {
		for (X509Certificate certificate : certificates) {
			out.println(certificate.getSubjectX500Principal() + " (issuer " + certificate.getIssuerX500Principal() + ", valid "
					+ certificate.getNotBefore().toInstant() + " - " + certificate.getNotAfter().toInstant() + ")");
			out.println("  SHA-256 " + CertificateFingerprints.fingerprintOf(certificate));
		}
	}

	/** One completion from the configured AI provider (by label or id); the licence check runs inside the client. */
	private void ai(String providerName, String prompt) throws Exception {
		for (AiProvider provider : prefs.getAiProviders()) {
			// The first provider whose label or id equals the name exactly, case included, is
			// used.
			if (providerName.equals(provider.getLabel()) || providerName.equals(provider.getId())) {
				// The request has no system prompt and a limit of AI_MAX_TOKENS answer tokens.
				AiResponse response = new AiClient().complete(AiEndpoint.of(provider), new AiRequest(null, prompt, AI_MAX_TOKENS),
						() -> EDITION);
				out.println(response.text());
				out.println("(" + response.model() + ", " + response.inputTokens() + " in / " + response.outputTokens()
						+ " out tokens, " + response.stopReason() + ")");
				return;
			}
		}
		throw new IllegalArgumentException("No AI provider named '" + providerName + "'");
	}

	/** Token limit of an answer of the {@code ai} command. */
	private static final int AI_MAX_TOKENS = 1024;

	/** The Query Cloud's sources and views as its model holds them, then the ones found offline. */
	private void qcSources(QueryCloudMgr manager) {
		try {
			manager.connectToServer();
		} catch (RuntimeException refused) {
			// A failed connect is printed and the listing goes on with the model and the offline
			// data.
			out.println("connect: " + refused.getMessage());
		}
		QueryCloudModel model = manager.getModel();
		// Without a model only the offline sources and views are printed.
		if (model != null) {
			for (QcSource source : model.getSources()) {
				out.println("source " + source.getAlias() + " [" + source.getKind() + "] "
						+ (source.isCsvSource() ? source.getCsvFolder() : source.serverReference().describe())
						+ (source.isEnabled() ? "" : " disabled") + (source.isUnresolved() ? " unresolved" : ""));
			}
			model.getViews().forEach(view -> out.println("view " + view.getName()));
		}
		out.println("offline sources: " + manager.checkSourceConnectivity());
		out.println("offline views: " + manager.getOfflineViews());
	}

	/** The schema advisor: loads the catalog (InterSystems catalogues or JDBC metadata) and prints each finding. */
	private void scan(IDbManager manager, Server server, String namespace, ScanProfile profile) throws Exception {
		// Entries that are neither JDBC nor Query Cloud are read from the InterSystems catalogues.
		boolean interSystems = !server.isJDBCConnection() && !server.isQueryCloudV2();
		SchemaSnapshotLoader loader = interSystems ? new CatalogMetaReader(false) : new SchemaSnapshotLoader(false);
		// The snapshot is loaded and scanned with cancel checks that never cancel.
		for (IndexEntry finding : SchemaScanner.defaultScanner().scan(loader.load(manager.getConnection(namespace), namespace,
				interSystems, () -> false, profile, null), () -> false, null, null).getFindings()) {
			// The prefix is empty without a table, "schema.table: " with one and
			// "schema.table.column: " when a column is named too.
			String object = finding.qualifiedTable() == null ? "" : finding.qualifiedTable()
					+ (finding.getColumn() == null ? "" : "." + finding.getColumn()) + ": ";
			out.println(finding.getName() + " " + finding.getType() + " " + object + finding.getDescription()
					+ (finding.getDetail() == null ? "" : System.lineSeparator() + "  " + finding.getDetail()));
		}
	}

	private static final String[] CONSTRAINT_TYPES = {"PRIMARY KEY", "FOREIGN KEY", "UNIQUE", "CHECK"};

	/** A result set as rows: the column labels, then one line a row, values separated by " | ". */
	private void print(ResultSet rs) throws SQLException {
		// The result set is closed on every path, including a failure while reading rows.
		try (rs) {
			ResultSetMetaData md = rs.getMetaData();
			List<String> values = new ArrayList<>();
			// JDBC column indexes start at 1.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				values.add(md.getColumnLabel(i));
			}
			out.println(String.join(" | ", values));
			while (rs.next()) {
				values.clear();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// String.valueOf turns an SQL NULL into the text "null".
					values.add(String.valueOf(rs.getObject(i)));
				}
				out.println(String.join(" | ", values));
			}
		}
	}

	// ---- start ----

	/** The install root: the folder above the one holding the back end's jar. */
	private static File installRoot() throws Exception {
		// Code source is the jar, its parent the folder holding it, and that folder's parent the
		// root: a jar at root/lib/x.jar gives root.
		return new File(BackendConsole.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile()
				.getParentFile();
	}

	/** {@code config.properties} of the install root. */
	private static Properties readConfigProperties() throws Exception {
		File file = new File(installRoot(), "config.properties");
		Properties properties = new Properties();
		// Without the file the back end runs on empty properties after a warning.
		if (!file.isFile()) {
			LOG.warn("{} not found - running without it.", file.getAbsolutePath());
			return properties;
		}
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	private static String version() {
		String version = BackendConsole.class.getPackage().getImplementationVersion();
		// The implementation version comes from the jar manifest; without one, as when running
		// from classes, "dev" is used.
		return version == null ? "dev" : version;
	}

	// ---- UiCallback ----

	@Override
	public void handle(Exception e) {
		// The stack trace goes only to the log; the console shows the message alone.
		LOG.error("{}", e.getMessage(), e);
		out.println("error: " + e.getMessage());
	}

	@Override
	public void setStatusMsg(String message) {
		// Status messages from the managers go straight to the console output.
		out.println(message);
	}

	@Override
	public Component getParentComp() {
		// There is no window, so dialogs given this parent have none.
		return null;
	}
}
