/*
 * Part of the stand-in for a Caché instance, serving the stand-in Caché object binding: the class methods
 * (runClassMethod), class queries (CacheQuery), system classes (getCacheClass), server facts (ObjectServerInfo),
 * routine sources (proxy.CatalogQuery) and custom messages of a connection, answered from the instance state that
 * the IRIS stand-in keeps (standin.iris). Not Caché.
 */
package standin.cache;

import com.intersys.cache.Dataholder;
import com.intersys.classes.Persistent;
import com.intersys.objects.Id;
import com.intersys.objects.ObjectServerInfo;
import com.intersys.objects.reflect.CacheClass;
import com.intersys.objects.reflect.CacheField;
import com.intersys.objects.reflect.CacheMethod;
import com.intersys.objects.reflect.CacheQueryDefinition;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

import standin.iris.Native;
import standin.iris.Session;

/**
 * Dispatch tables, keyed by class (the {@code %X} shorthand read as {@code %Library.X}) and method or query, both in
 * upper case.
 * <ul>
 * <li>Class methods: the Caché-specific ones below; {@code <class>.%PurgeIndices} / {@code %BuildIndices} of any
 * persistent class of the namespace; every other one goes to the IRIS stand-in's native class methods
 * ({@link Native}: PurgeForTable, FindClassName, SYS.Lock.DeleteOneLock, ...). Arguments passed by reference arrive
 * there as {@link AtomicReference}s. A method that answers a %Status answers "1" for success and
 * {@code "0 ERROR #<n>: <text>"} for an error; other server errors are thrown unchecked.</li>
 * <li>Class queries: the Caché-specific ones below, mostly SQL over the IRIS stand-in's system procedures; every
 * other one runs as the procedure Caché projects it to, {@code SELECT * FROM <Class>_<Query>(?,..)}, through the
 * connection (so the IRIS stand-in's procedure table answers it).</li>
 * </ul>
 */
public final class CacheServer {

	static final String OK = "1";

	interface Method {
		Object call(ObjectDatabase db, Object[] a) throws SQLException;
	}

	interface Query {
		ResultSet run(ObjectDatabase db, Object[] a) throws SQLException;
	}

	private static final Map<String, Method> METHODS = new HashMap<>();
	private static final Map<String, Query> QUERIES = new HashMap<>();

	private static String key(String cls, String member) {
		return (fullName(cls) + ":" + member).toUpperCase(Locale.ROOT);
	}

	private static void method(String cls, String name, Method m) {
		METHODS.put(key(cls, name), m);
	}

	private static void query(String cls, String name, Query q) {
		QUERIES.put(key(cls, name), q);
	}

	static {
		// ---- class methods ----
		method("%Compiler.UDL.TextServices", "GetTextAsString", (db, a) -> {
			// (Namespace, Class, .Text): the class definition as UDL text
			String src = ClassStore.load(db.session(), str(a, 0) == null ? db.namespace() : str(a, 0), str(a, 1));
			out(a, 2, src == null ? "" : src);
			return src == null ? error("Class '" + str(a, 1) + "' does not exist") : OK;
		});
		method("%SQL.Manager.Catalog", "GetCachedQueryInfo", (db, a) -> {
			// up to 5.0: (Routine, .CreateTime, .Source, .QueryType, .Cost, .Audit), answers the query text (the
			// IRIS form); from 5.1: (Routine, .SQL, .CreateTime, .Source, .QueryType[, .Cost]), answers a %Status
			if (versionNumber(db.session()) <= 5.0) {
				return Native.call(db.session(), "%SQL.Manager.Catalog", "GetCachedQueryInfo", a);
			}
			Object[] iris = { in(a, 0), new AtomicReference<>(), new AtomicReference<>(), new AtomicReference<>(),
					new AtomicReference<>(), new AtomicReference<>() };
			Object text = Native.call(db.session(), "%SQL.Manager.Catalog", "GetCachedQueryInfo", iris);
			out(a, 1, text);
			for (int i = 2; i < 6; i++) {
				out(a, i, ((AtomicReference<?>) iris[i - 1]).get());
			}
			return text == null || text.toString().isEmpty() ? error("Cached query " + str(a, 0) + " does not exist") : OK;
		});
		method("%SYSTEM.SQL", "TuneTable", (db, a) -> {
			// (Table, Display, KeepClassUpToDate, .Message, KeepCurrentSelectivity): TUNE TABLE
			String failed = exec(db, "TUNE TABLE " + str(a, 0));
			out(a, 3, failed == null ? "Table " + str(a, 0) + " tuned" : failed);
			return failed == null ? OK : error(failed);
		});
		method("%SYSTEM.SQL", "QueryToTable", (db, a) -> {
			// (Query, NewTable, Display, .Errors): CREATE TABLE NewTable AS Query
			String failed = exec(db, "CREATE TABLE " + str(a, 1) + " AS " + str(a, 0));
			out(a, 3, failed == null ? "" : failed);
			return failed == null ? OK : error(failed);
		});
		method("%SYSTEM.SQL", "DropTable", (db, a) -> {
			// (Table, Display, .SQLCODE, .Message)
			String failed = exec(db, "DROP TABLE " + str(a, 0));
			out(a, 2, failed == null ? 0 : -30);
			out(a, 3, failed == null ? "" : failed);
			return failed == null ? OK : error(failed);
		});
		method("%SYSTEM.SQL", "PurgeForRoutine", (db, a) -> Native.call(db.session(), "%SYSTEM.SQL", "PurgeCQClass", a));
		method("%Library.GlobalEdit", "GetGlobalSize", (db, a) -> {
			// (Directory or database, Global, .Allocated, .Used, Fast): MB
			Session s = db.session();
			Object dir = scalar(s.state, "SELECT Directory FROM DATABASES WHERE Name = ? OR Directory = ?", str(a, 0), str(a, 0));
			String global = str(a, 1) == null ? "" : str(a, 1).replaceFirst("^\\^", "");
			if (dir != null) {
				try (ResultSet rs = sql(db, "SELECT * FROM %SYS.GlobalQuery_Size(?, '', ?, 1)", dir, global)) {
					if (rs.next()) {
						out(a, 2, plain(rs.getBigDecimal(2)));
						out(a, 3, plain(rs.getBigDecimal(3)));
						return OK;
					}
				}
			}
			out(a, 2, "0");
			out(a, 3, "0");
			return error(dir == null ? "Directory '" + str(a, 0) + "' does not exist" : "Global ^" + global + " does not exist");
		});

		// ---- class queries ----
		query("%Library.Routine", "RoutineList", (db, a) -> sql(db, "SELECT * FROM %Library.RoutineMgr_StudioOpenDialog(?,1,1,1,1)"
				+ " WHERE IsDirectory = 0 AND Type IN (0, 1, 2, 3)", a.length > 0 && a[0] != null ? a[0] : "*"));
		query("%Library.ClassDefinition", "ClassInfo", (db, a) -> sql(db, "SELECT * FROM %Dictionary.ClassDefinition"
				+ " WHERE Name LIKE ? ESCAPE '\\'", like(str(a, 0))));
		query("%SQL.Manager.Catalog", "CachedQueryInfo", (db, a) -> sql(db, "SELECT * FROM %Library.SQLCatalog_SQLCachedQueryInfo()"));
		query("%SQL.Manager.Catalog", "Triggers", CacheServer::triggerRows);
		for (String cls : List.of("SYS.Process", "%SYSTEM.Process")) {
			query(cls, "CONTROLPANEL", (db, a) -> sql(db, "SELECT * FROM %SYS.ProcessQuery WHERE CAST(Pid AS VARCHAR) LIKE ? ESCAPE '\\'",
					like(str(a, 0))));
			query(cls, "Variable", (db, a) -> sql(db, "SELECT * FROM %SYS.ProcessQuery_VariableByPid(?, ?)", str(a, 0), str(a, 1)));
		}
		query("%SYS.LockQuery", "Detail", (db, a) -> str(a, 0) == null || str(a, 0).isEmpty()
				? sql(db, "SELECT * FROM %SYS.LockQuery_WebList()") : sql(db, "SELECT * FROM %SYS.LockQuery_Detail(?)", str(a, 0)));
	}

	private CacheServer() {
	}

	// ---- helpers ----

	/** "%X" without a package is "%Library.X", as Caché reads it. */
	public static String fullName(String cls) {
		return cls != null && cls.startsWith("%") && cls.indexOf('.') < 0 ? "%Library." + cls.substring(1) : cls;
	}

	static String error(String text) {
		return "0 ERROR #5001: " + text;
	}

	static String str(Object[] a, int i) {
		Object v = in(a, i);
		return v == null ? null : v.toString();
	}

	static Object in(Object[] a, int i) {
		Object v = i < a.length ? a[i] : null;
		return v instanceof AtomicReference<?> r ? r.get() : v;
	}

	@SuppressWarnings("unchecked")
	static void out(Object[] a, int i, Object value) {
		if (i < a.length && a[i] instanceof AtomicReference<?> r) {
			((AtomicReference<Object>) r).set(value);
		}
	}

	private static String plain(BigDecimal d) {
		return d == null ? "0" : d.stripTrailingZeros().toPlainString();
	}

	/** A LIKE pattern for a Caché name pattern (* and ?); null, "" and "*" match everything. */
	static String like(String pattern) {
		if (pattern == null || pattern.isEmpty()) {
			return "%";
		}
		return pattern.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_');
	}

	static Object scalar(Connection c, String sql, Object... args) {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) instanceof java.sql.Clob ? rs.getString(1) : rs.getObject(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	static int update(Connection c, String sql, Object... args) {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** A SETTINGS value of the instance, null if not set. */
	public static String setting(Session s, String name) {
		try {
			return s.setting(name);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Runs SQL through the connection (Caché forms, then the IRIS stand-in's rewriting); closes with its result. */
	private static ResultSet sql(ObjectDatabase db, String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.connection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	/** Runs a command through the connection; null when it worked, else the server's message. */
	private static String exec(ObjectDatabase db, String sql) {
		try (Statement st = db.connection().createStatement()) {
			st.execute(sql);
			return null;
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	// ---- class methods ----

	/**
	 * Runs Class.Method with the arguments (booleans as 1/0).
	 *
	 * @return element 0 the method's value, element k the value of argument byRefArgs[k-1] afterwards
	 */
	public static Dataholder[] runClassMethod(ObjectDatabase db, String cls, String method, int[] byRefArgs, Dataholder[] args) {
		Dataholder[] given = args == null ? new Dataholder[0] : args;
		Object[] a = new Object[given.length];
		for (int i = 0; i < a.length; i++) {
			Object v = given[i] == null ? null : given[i].getObject();
			a[i] = v instanceof Boolean b ? (b ? 1 : 0) : v;
		}
		int[] refs = byRefArgs == null ? new int[0] : byRefArgs;
		for (int r : refs) {
			if (r >= 1 && r <= a.length && !(a[r - 1] instanceof AtomicReference)) {
				a[r - 1] = new AtomicReference<>(a[r - 1]);
			}
		}
		String full = fullName(cls);
		Method m = METHODS.get(key(full, method));
		Object value;
		try {
			if (m != null) {
				value = m.call(db, a);
			} else if (method.equalsIgnoreCase("%PurgeIndices") || method.equalsIgnoreCase("%BuildIndices")) {
				// the namespace's H2 database keeps its indexes itself: the class has to be persistent
				value = ClassStore.persistent(db, full) ? OK : error("Class '" + full + "' is not persistent");
			} else {
				value = Native.call(db.session(), full, method, a);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		Dataholder[] res = new Dataholder[1 + refs.length];
		res[0] = Dataholder.create(value);
		for (int k = 0; k < refs.length; k++) {
			res[k + 1] = Dataholder.create(refs[k] >= 1 && refs[k] <= a.length ? in(a, refs[k] - 1) : null);
		}
		return res;
	}

	// ---- class queries ----

	/** Runs Class:Query; fails unchecked with the server's message. */
	public static ResultSet query(ObjectDatabase db, String cls, String name, Object[] args) {
		Query q = QUERIES.get(key(cls, name));
		try {
			if (q != null) {
				return q.run(db, args);
			}
			return sql(db, "SELECT * FROM " + fullName(cls) + "_" + name + "(" + "?,".repeat(args.length).replaceAll(",$", "") + ")", args);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " (class query " + fullName(cls) + ":" + name + ")", e);
		}
	}

	/** %SQL.Manager.Catalog:Triggers(Schema, Table): the triggers of the class that projects the table. */
	private static ResultSet triggerRows(ObjectDatabase db, Object[] a) throws SQLException {
		String schema = str(a, 0);
		String table = str(a, 1);
		String qualified = table == null ? schema : table.contains(".") || schema == null || schema.isEmpty() ? table : schema + "." + table;
		Object cls = Native.call(db.session(), "%SQL.Manager.API", "FindClassName", new Object[] { qualified });
		if (cls == null || cls.toString().isEmpty()) {
			throw new SQLException("[SQLCODE: <-30>:<Table or view not found>] [%msg: <Table '" + qualified + "' not found>]", "42S02", -30);
		}
		SimpleResultSet r = new SimpleResultSet();
		for (String c : List.of("NAME", "EVENT", "TIME")) {
			r.addColumn(c, Types.VARCHAR, 0, 0);
		}
		r.addColumn("ORDER", Types.INTEGER, 10, 0);
		r.addColumn("CODE", Types.VARCHAR, 0, 0);
		r.addColumn("CLASSNAME", Types.VARCHAR, 0, 0);
		if (ClassStore.load(db.session(), db.namespace(), cls.toString()) != null) {
			for (Map.Entry<String, ClassSource.Member> t : triggers(db, cls.toString()).entrySet()) {
				ClassSource.Member m = t.getValue();
				r.addRow(triggerSqlName(m), m.keyword("Event"), triggerTime(m), triggerOrder(m), m.body(), t.getKey());
			}
		}
		return r;
	}

	/** The triggers of a class, inherited ones included: defining class to member, by trigger name. */
	static Map<String, ClassSource.Member> triggers(ObjectDatabase db, String cls) {
		Map<String, ClassSource.Member> byName = new LinkedHashMap<>();
		Map<String, String> owner = new HashMap<>();
		for (Map.Entry<String, String> c : ClassStore.lineage(db, cls).entrySet()) {
			for (ClassSource.Member m : ClassSource.members(c.getValue())) {
				if (m.kind().equals("Trigger") && !byName.containsKey(m.name().toUpperCase(Locale.ROOT))) {
					byName.put(m.name().toUpperCase(Locale.ROOT), m);
					owner.put(m.name().toUpperCase(Locale.ROOT), c.getKey());
				}
			}
		}
		Map<String, ClassSource.Member> out = new LinkedHashMap<>();
		byName.forEach((n, m) -> out.put(owner.get(n) + "||" + m.name(), m));
		return out;
	}

	/** The trigger member of a class or its super classes (by member name), null if none. */
	public static ClassSource.Member trigger(ObjectDatabase db, String cls, String name) {
		for (ClassSource.Member m : triggers(db, cls).values()) {
			if (m.name().equalsIgnoreCase(name)) {
				return m;
			}
		}
		return null;
	}

	public static String triggerSqlName(ClassSource.Member t) {
		return t.keyword("SqlName") != null ? t.keyword("SqlName") : t.name();
	}

	public static String triggerTime(ClassSource.Member t) {
		return t.keyword("Time") != null ? t.keyword("Time").toUpperCase(Locale.ROOT) : "BEFORE";
	}

	public static int triggerOrder(ClassSource.Member t) {
		return t.keyword("Order") != null ? Integer.parseInt(t.keyword("Order").strip()) : 0;
	}

	// ---- classes ----

	/** A process object of SYS.Process / %SYSTEM.Process, opened by pid. */
	private static final class ProcessObject extends Persistent {
		final String pid;

		ProcessObject(String pid) {
			this.pid = pid;
		}

		@Override
		public void save() {
			// a process has nothing to save
		}
	}

	/** The class: a system class of the stand-in, or a class of the namespace with its inherited members. */
	public static CacheClass cacheClass(ObjectDatabase db, String className) {
		String full = fullName(className);
		if (full.equalsIgnoreCase("SYS.Process") || full.equalsIgnoreCase("%SYSTEM.Process")) {
			return processClass(db, full.equalsIgnoreCase("SYS.Process") ? "SYS.Process" : "%SYSTEM.Process");
		}
		Map<String, String> lineage = ClassStore.lineage(db, full);
		String name = lineage.keySet().iterator().next();
		Map<String, Object> methods = new LinkedHashMap<>();
		Map<String, Object> fields = new LinkedHashMap<>();
		Map<String, Object> queries = new LinkedHashMap<>();
		for (String src : lineage.values()) {
			for (ClassSource.Member m : ClassSource.members(src)) {
				String n = m.name();
				switch (m.kind()) {
					case "ClassMethod", "Method" -> methods.putIfAbsent(n.toUpperCase(Locale.ROOT), new CacheMethod(n, (target, args) -> {
						throw new IllegalStateException("Caché stand-in: runs no ObjectScript (" + name + "." + n + ")");
					}));
					case "Property", "Relationship" -> fields.putIfAbsent(n.toUpperCase(Locale.ROOT), new CacheField(n));
					case "Query" -> queries.putIfAbsent(n.toUpperCase(Locale.ROOT), new CacheQueryDefinition(n));
					default -> {
						// indexes, parameters, storage, ... are no reflection members
					}
				}
			}
		}
		return new CacheClass(name, cast(methods), cast(fields), cast(queries), id -> {
			throw new IllegalStateException("Caché stand-in: opens no objects of class " + name);
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> cast(Map<String, Object> members) {
		return new ArrayList<>((java.util.Collection<T>) members.values());
	}

	private static CacheClass processClass(ObjectDatabase db, String name) {
		CacheMethod terminate = new CacheMethod("Terminate", (target, args) -> {
			if (!(target instanceof ProcessObject p)) {
				throw new IllegalStateException("<INVALID OREF> Terminate needs an opened " + name);
			}
			long rc = ((Number) Native.call(db.session(), "%SYSTEM.Process", "Terminate", new Object[] { p.pid })).longValue();
			if (rc != 1) {
				throw new IllegalStateException("ERROR #5001: " + (rc == 0 ? "Process " + p.pid + " can not be terminated" : "Process " + p.pid + " does not exist"));
			}
			return OK;
		});
		return new CacheClass(name, List.of(terminate), List.of(), List.of(new CacheQueryDefinition("CONTROLPANEL"),
				new CacheQueryDefinition("Variable")), (Id id) -> {
					if (scalar(db.session().state, "SELECT Pid FROM PROCESSES WHERE CAST(Pid AS VARCHAR) = ?", String.valueOf(id).strip()) == null) {
						throw new IllegalStateException("ERROR #5809: Object to Load not found, class '" + name + "', ID '" + id + "'");
					}
					return new ProcessObject(String.valueOf(id).strip());
				});
	}

	// ---- server facts ----

	/** The version number: SETTINGS ObjectVersion, else the first number (with its build) in SETTINGS Version. */
	public static String objectVersion(Session s) {
		String ov = setting(s, "ObjectVersion");
		if (ov != null && !ov.isBlank()) {
			return ov.strip();
		}
		String v = setting(s, "Version");
		Matcher m = Pattern.compile("(?<![\\w.-])(\\d+\\.\\d+(?:\\.\\d+)*)(?:\\s*\\(Build\\s+(\\d+))?").matcher(v == null ? "" : v);
		return m.find() ? m.group(1) + (m.group(2) == null ? "" : "." + m.group(2)) : null;
	}

	/** Major.minor of the version number as a number (e.g. 2018.1, 5.0); 9999 when unknown (the newest forms). */
	static double versionNumber(Session s) {
		Matcher m = Pattern.compile("^(\\d+(?:\\.\\d+)?)").matcher(String.valueOf(objectVersion(s)));
		return m.find() ? Double.parseDouble(m.group(1)) : 9999;
	}

	/** Protocol version of the stand-in driver. */
	static final int CLIENT_PROTOCOL = 1;

	public static ObjectServerInfo serverInfo(ObjectDatabase db) {
		Session s = db.session();
		ObjectServerInfo i = new ObjectServerInfo();
		i.cacheSystemVersion = setting(s, "Version");
		i.cacheObjectVersion = objectVersion(s);
		String protocol = setting(s, "ProtocolVersion");
		i.protocolServerVersion = protocol == null || protocol.isBlank() ? CLIENT_PROTOCOL : Integer.parseInt(protocol.strip());
		i.protocolClientVersion = CLIENT_PROTOCOL;
		i.clientVersionSupported = i.protocolServerVersion >= CLIENT_PROTOCOL;
		i.processNumber = (int) s.pid;
		i.isUnicode = !"0".equals(setting(s, "Unicode"));
		i.connectionInfo = s.url;
		i.webURL = setting(s, "WebURL");
		i.namespace = s.namespace;
		return i;
	}

	// ---- routines ----

	/** The source of a routine (name with extension, or without: .mac, .int, .inc, .bas tried) or of a class. */
	public static String routineSource(ObjectDatabase db, String name) {
		Session s = db.session();
		for (String n : List.of(name, name + ".mac", name + ".int", name + ".inc", name + ".bas")) {
			Object src = scalar(s.state, "SELECT Source FROM ROUTINES WHERE NameSpace = ? AND Name = ?", s.namespace, n);
			if (src != null) {
				return src.toString();
			}
		}
		String cls = ClassStore.load(s, s.namespace, name);
		if (cls != null) {
			return cls;
		}
		throw new IllegalStateException("ERROR #5823: Routine '" + name + "' does not exist in namespace " + s.namespace);
	}

	// ---- custom messages ----

	private static final Pattern LOCK = Pattern.compile("(?i)^\\s*L(?:OCK)?\\s+([+-]?)(\\^[^\\s:]+)\\s*$");

	/**
	 * A custom message of a connection. Type "LOCK" with the text of a LOCK command on one reference ({@code LOCK
	 * +^G(1)}, {@code LOCK -^G(1)}, {@code LOCK ^G}): takes or releases the lock for the connection's process
	 * (LOCKS, DelKey {@code <namespace>|<reference>}); a lock another process holds is refused at once.
	 */
	public static void customMessage(Session s, String type, String text) {
		Matcher m = LOCK.matcher(text == null ? "" : text);
		if (!"LOCK".equalsIgnoreCase(type) || !m.matches()) {
			throw new IllegalArgumentException("Caché stand-in: custom message " + type + " '" + text + "' is not understood");
		}
		String ref = m.group(2);
		String key = s.namespace + "|" + ref;
		Object owner = scalar(s.state, "SELECT Owner FROM LOCKS WHERE DelKey = ?", key);
		if (m.group(1).equals("-")) {
			if (owner != null && ((Number) owner).longValue() == s.pid) {
				update(s.state, "UPDATE LOCKS SET Counts = CAST(CAST(Counts AS INT) - 1 AS VARCHAR) WHERE DelKey = ?", key);
				update(s.state, "DELETE FROM LOCKS WHERE DelKey = ? AND CAST(Counts AS INT) <= 0", key);
			}
			return;
		}
		if (m.group(1).isEmpty()) {
			update(s.state, "DELETE FROM LOCKS WHERE Owner = ?", s.pid);
			owner = scalar(s.state, "SELECT Owner FROM LOCKS WHERE DelKey = ?", key);
		}
		if (owner != null && ((Number) owner).longValue() != s.pid) {
			throw new IllegalStateException("<LOCK> " + ref + " is held by process " + owner);
		}
		if (owner != null) {
			update(s.state, "UPDATE LOCKS SET Counts = CAST(CAST(Counts AS INT) + 1 AS VARCHAR) WHERE DelKey = ?", key);
			return;
		}
		Object dir = scalar(s.state, "SELECT d.Directory FROM NAMESPACES n JOIN DATABASES d ON d.Name = n.GlobalDatabase WHERE n.Name = ?", s.namespace);
		update(s.state, "INSERT INTO LOCKS (DelKey, Owner, FullReference, Mode, Counts, Directory) VALUES (?, ?, ?, 'Exclusive', '1', ?)",
				key, s.pid, ref, dir == null ? "" : dir);
	}
}
