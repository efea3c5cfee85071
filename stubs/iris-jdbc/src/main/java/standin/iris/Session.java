/*
 * Stand-in for one server process of an InterSystems IRIS instance (one connection of the stand-in IRIS JDBC
 * driver / native API). Not IRIS.
 */
package standin.iris;

import com.intersystems.util.MachineInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The server side of one connection: the H2 database of its namespace ({@link #ns}, user tables), the instance
 * state ({@link #state}) and its process, registered in PROCESSES for the life of the connection.
 */
public final class Session {

	public final Instance instance;
	/** Namespace name as stored in NAMESPACES. */
	public final String namespace;
	public final String user;
	public final String url;
	public final long pid;
	public final Connection ns;
	public final Connection state;
	private volatile boolean closed;

	private Session(Instance instance, String namespace, String user, String url, long pid, Connection ns, Connection state) {
		this.instance = instance;
		this.namespace = namespace;
		this.user = user;
		this.url = url;
		this.pid = pid;
		this.ns = ns;
		this.state = state;
	}

	/** Logs in (USERS), checks the namespace (NAMESPACES) and registers the process. */
	public static Session open(String host, int port, String namespace, String user, String password, String url) throws SQLException {
		Instance inst = Instance.of(host, port);
		Connection state = inst.openState();
		Connection ns = null;
		try {
			Instance.authenticate(state, user, password);
			Rows r = Rows.query(state, "SELECT Name FROM NAMESPACES WHERE Name = ?", namespace);
			if (r.data.isEmpty()) {
				throw new SQLException("[SQLCODE: <-400>:<Fatal error occurred>] [%msg: <Namespace " + namespace
						+ " does not exist>]", "08004", 400);
			}
			String nsName = (String) r.data.get(0)[0];
			ns = inst.openNamespace(nsName);
			long pid;
			synchronized (inst) {
				// above every pid in use and every pid handed out before in this JVM, so a pid is not reused
				pid = Math.max(inst.lastPid, ((Number) Rows.query(state, "SELECT COALESCE(MAX(Pid), 1000) FROM PROCESSES").scalar()).longValue()) + 1;
				inst.lastPid = pid;
				Rows.update(state, "INSERT INTO PROCESSES (Pid, NameSpace, UserName, JobType, State, Routine, ClientNodeName,"
						+ " ClientExecutableName, ClientIPAddress, StandinSession) VALUES (?, ?, ?, 'JDBC', 'RUN', '%SYS.DBSRV',"
						+ " 'localhost', ?, '127.0.0.1', 1)", pid, nsName, user, MachineInfo.exeName);
			}
			Session s = new Session(inst, nsName, user, url, pid, ns, state);
			inst.live.put(pid, s);
			return s;
		} catch (SQLException | RuntimeException e) {
			closeQuietly(ns);
			closeQuietly(state);
			throw e;
		}
	}

	/** Ends the connection and removes its process (with its variables and locks). */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		instance.live.remove(pid);
		try {
			removeProcess(state, pid);
		} catch (SQLException ignored) {
			// the state database went away first
		}
		closeQuietly(ns);
		closeQuietly(state);
	}

	/** The process was terminated from elsewhere: the connection dies. */
	void kill() {
		closed = true;
		instance.live.remove(pid);
		closeQuietly(ns);
		closeQuietly(state);
	}

	public boolean isClosed() {
		return closed;
	}

	static void removeProcess(Connection state, long pid) throws SQLException {
		Rows.update(state, "DELETE FROM PROCESS_VARIABLES WHERE Pid = ?", pid);
		Rows.update(state, "DELETE FROM LOCKS WHERE Owner = ?", pid);
		Rows.update(state, "DELETE FROM PROCESSES WHERE Pid = ?", pid);
	}

	private static void closeQuietly(Connection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (SQLException ignored) {
			// nothing left to do
		}
	}

	/** A SETTINGS value, null if not set. */
	public String setting(String name) throws SQLException {
		Rows r = Rows.query(state, "SELECT Content FROM SETTINGS WHERE Name = ?", name);
		return r.data.isEmpty() ? null : (String) r.data.get(0)[0];
	}

	/** The user's roles with all roles they grant (ROLES.GrantedRoles), upper case. */
	Set<String> effectiveRoles() throws SQLException {
		Set<String> roles = new LinkedHashSet<>();
		Deque<String> todo = new ArrayDeque<>();
		Rows u = Rows.query(state, "SELECT Roles FROM USERS WHERE Name = ?", user);
		if (!u.data.isEmpty()) {
			todo.addAll(Rows.list((String) u.data.get(0)[0]));
		}
		while (!todo.isEmpty()) {
			String role = todo.pop().toUpperCase(Locale.ROOT);
			if (roles.add(role)) {
				Rows g = Rows.query(state, "SELECT GrantedRoles FROM ROLES WHERE Name = ?", role);
				if (!g.data.isEmpty()) {
					todo.addAll(Rows.list((String) g.data.get(0)[0]));
				}
			}
		}
		return roles;
	}

	/** Whether the user holds %All or a role whose Resources name the resource (e.g. "%Admin_Manage"). */
	boolean holdsResource(String resource) throws SQLException {
		Set<String> roles = effectiveRoles();
		if (roles.contains("%ALL")) {
			return true;
		}
		for (String role : roles) {
			Rows r = Rows.query(state, "SELECT Resources FROM ROLES WHERE Name = ?", role);
			if (!r.data.isEmpty()) {
				for (String res : Rows.list((String) r.data.get(0)[0])) {
					if (res.toUpperCase(Locale.ROOT).startsWith(resource.toUpperCase(Locale.ROOT) + ":")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Whether the user (or one of its roles) holds the SQL privilege on the object, or %All. */
	boolean holdsSqlPrivilege(String privilege, String object) throws SQLException {
		Set<String> grantees = effectiveRoles();
		if (grantees.contains("%ALL")) {
			return true;
		}
		grantees.add(user.toUpperCase(Locale.ROOT));
		try (PreparedStatement ps = state.prepareStatement("SELECT Grantee FROM SQL_GRANTS WHERE Privilege = ? AND ObjectName = ?")) {
			ps.setString(1, privilege);
			ps.setString(2, object);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (grantees.contains(rs.getString(1).toUpperCase(Locale.ROOT))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The native API refuses like IRIS when the user lacks the resource. */
	void requireResource(String resource) throws SQLException {
		if (!holdsResource(resource)) {
			throw new SQLException("<PROTECT> *Resource " + resource + ":USE required (user " + user + ")");
		}
	}

	boolean inSys() {
		return "%SYS".equalsIgnoreCase(namespace);
	}
}
