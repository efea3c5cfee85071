/*
 * Stand-in for an InterSystems IRIS instance, serving the stand-in IRIS JDBC driver / native API
 * (com.intersystems.jdbc). Not IRIS: plain H2 databases in a folder.
 */
package standin.iris;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One IRIS instance, named by host and port.
 *
 * <p>Layout: {@code <dir>/<host>_<port>/instance.mv.db} holds the instance state (tables of
 * {@code standin/iris/schema.sql}); {@code <dir>/<host>_<port>/ns/<NAMESPACE>.mv.db} holds the user tables of one
 * namespace (a leading {@code %} of the namespace name becomes {@code _}, e.g. {@code ns/_SYS}). {@code <dir>} is
 * the system property {@code iris.standin.dir}, default {@code ${java.io.tmpdir}/iris-standin}; the host is taken in
 * lower case with characters other than letters, digits, '.' and '-' replaced by '_'. All databases are opened with
 * {@link #H2_SETTINGS}.</p>
 */
public final class Instance {

	/** Settings every database of an instance is opened with (also for seeding). */
	public static final String H2_SETTINGS = ";CASE_INSENSITIVE_IDENTIFIERS=TRUE";

	private static final Map<Path, Instance> OPEN = new HashMap<>();

	final Path dir;
	final String host;
	final int port;
	/** Live stand-in sessions of this JVM by pid, so that %SYSTEM.Process.Terminate can end them. */
	final Map<Long, Session> live = new ConcurrentHashMap<>();
	/** The last pid given to a connection of this JVM (guarded by this instance). */
	long lastPid;

	private Instance(Path dir, String host, int port) {
		this.dir = dir;
		this.host = host;
		this.port = port;
	}

	/** The folder that holds the instances. */
	public static Path baseDir() {
		String d = System.getProperty("iris.standin.dir");
		return (d == null || d.isBlank() ? Paths.get(System.getProperty("java.io.tmpdir"), "iris-standin") : Paths.get(d))
				.toAbsolutePath();
	}

	/** The instance for host and port; created (schema) on first use in this JVM. */
	public static synchronized Instance of(String host, int port) throws SQLException {
		String h = host.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.-]", "_");
		Path dir = baseDir().resolve(h + "_" + port);
		Instance inst = OPEN.get(dir);
		if (inst == null) {
			inst = new Instance(dir, host, port);
			inst.init();
			OPEN.put(dir, inst);
		}
		return inst;
	}

	private void init() throws SQLException {
		try {
			Files.createDirectories(dir.resolve("ns"));
		} catch (java.io.IOException e) {
			throw new SQLException("IRIS stand-in: cannot create the instance folder " + dir, e);
		}
		try (Connection c = openState();
				Reader schema = new InputStreamReader(Instance.class.getResourceAsStream("schema.sql"), StandardCharsets.UTF_8)) {
			org.h2.tools.RunScript.execute(c, schema);
			// rows of driver connections of an earlier JVM are stale
			try (Statement st = c.createStatement()) {
				st.executeUpdate("DELETE FROM PROCESS_VARIABLES WHERE Pid IN (SELECT Pid FROM PROCESSES WHERE StandinSession = 1)");
				st.executeUpdate("DELETE FROM LOCKS WHERE Owner IN (SELECT Pid FROM PROCESSES WHERE StandinSession = 1)");
				st.executeUpdate("DELETE FROM PROCESSES WHERE StandinSession = 1");
			}
		} catch (java.io.IOException e) {
			throw new SQLException("IRIS stand-in: cannot read standin/iris/schema.sql", e);
		}
	}

	static Connection h2(String url) throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", "sa");
		p.setProperty("password", "");
		// not through DriverManager: the driver jar may sit in a class loader DriverManager does not trust
		return org.h2.Driver.load().connect(url, p);
	}

	Connection openState() throws SQLException {
		return h2("jdbc:h2:file:" + dir.resolve("instance") + H2_SETTINGS);
	}

	Connection openNamespace(String namespace) throws SQLException {
		String file = namespace.toUpperCase(Locale.ROOT).replace('%', '_');
		Connection c = h2("jdbc:h2:file:" + dir.resolve("ns").resolve(file) + H2_SETTINGS);
		try (Statement st = c.createStatement()) {
			// IRIS puts unqualified tables into SQLUser
			st.execute("CREATE SCHEMA IF NOT EXISTS SQLUSER");
			st.execute("SET SCHEMA SQLUSER");
		}
		return c;
	}

	/** Checks user and password against USERS; refuses with the IRIS login error. */
	static void authenticate(Connection state, String user, String password) throws SQLException {
		try (PreparedStatement ps = state.prepareStatement("SELECT Password, Enabled FROM USERS WHERE Name = ?")) {
			ps.setString(1, user == null ? "" : user);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || !rs.getString(1).equals(password == null ? "" : password) || rs.getInt(2) != 1) {
					throw new SQLException("[SQLCODE: <-417>:<Security error>] [%msg: <Access Denied>]", "28000", 417);
				}
			}
		}
	}

	/** Namespace names of the instance (IRISConnection.getNamespaces). */
	public static String[] namespaces(String host, int port, String user, String password) throws SQLException {
		Instance inst = of(host, port);
		try (Connection c = inst.openState()) {
			authenticate(c, user, password);
			List<String> names = new ArrayList<>();
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT Name FROM NAMESPACES ORDER BY Name")) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
			return names.toArray(new String[0]);
		}
	}
}
