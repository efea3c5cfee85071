/*
 * Part of the stand-in for the InterSystems IRIS native API (com.intersystems.jdbc.IRIS): the class methods and
 * globals an IRIS instance answers, from the instance state. Not IRIS.
 */
package standin.iris;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * The class-method table ("Class.Method" in upper case to handler) and global reads. An output argument
 * (IRISReference) arrives as an {@link AtomicReference}. Classes in packages SYS, Config and Security exist only in
 * namespace %SYS, as in IRIS. Failures are unchecked, as the caller's native API reports them.
 */
public final class Native {

	/** A server-side object (IRISObject's counterpart). */
	public interface Obj {
		Object get(String property);

		Object invoke(String method, Object[] args);
	}

	private interface Method {
		Object call(Session s, Object[] a) throws SQLException;
	}

	private static final Map<String, Method> METHODS = new HashMap<>();
	private static final Pattern CANONICAL_NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d*[1-9])?|-?\\.\\d*[1-9]");

	private static void reg(String cls, String method, Method m) {
		METHODS.put((cls + "." + method).toUpperCase(Locale.ROOT), m);
	}

	static {
		reg("%SYSTEM.Util", "InstallDirectory", (s, a) -> s.setting("InstallDirectory"));
		reg("%SYSTEM.Util", "ManagerDirectory", (s, a) -> s.setting("ManagerDirectory"));
		reg("%SYSTEM.Process", "Terminate", (s, a) -> {
			// (Pid, Status): 1 done, 0 exempt, -3 no such process; the process's variables and locks go with it
			s.requireResource("%Admin_Manage");
			long pid = Long.parseLong(SystemSql.str(a, 0).trim());
			Object can = Rows.query(s.state, "SELECT CanBeTerminated FROM PROCESSES WHERE Pid = ?", pid).scalar();
			if (can == null) {
				return -3L;
			}
			if (((Number) can).intValue() == 0) {
				return 0L;
			}
			Session.removeProcess(s.state, pid);
			Session victim = s.instance.live.get(pid);
			if (victim != null) {
				victim.kill();
			}
			return 1L;
		});
		reg("%SYSTEM.Process", "EnableDiskReadTiming", (s, a) -> {
			Object old = Rows.query(s.state, "SELECT DiskReadTiming FROM PROCESSES WHERE Pid = ?", s.pid).scalar();
			Rows.update(s.state, "UPDATE PROCESSES SET DiskReadTiming = 1 WHERE Pid = ?", s.pid);
			return old == null ? 0L : ((Number) old).longValue();
		});
		reg("%SYSTEM.Process", "DiskReadMilliseconds", (s, a) -> {
			// null ("") while the timing is off for the process
			Rows r = Rows.query(s.state, "SELECT DiskReadTiming, DiskReadMilliseconds FROM PROCESSES WHERE Pid = ?", s.pid);
			return r.data.isEmpty() || ((Number) r.data.get(0)[0]).intValue() != 1 ? null
					: Math.round(((Number) r.data.get(0)[1]).doubleValue());
		});
		reg("%SYSTEM.Context", "WorkMgr", (s, a) -> {
			// the counters of the parallel workers of this process (PROCESSES rows with ParentPid = own pid)
			Object[] sum = Rows.query(s.state, "SELECT COALESCE(SUM(GlobalReferences), 0), COALESCE(SUM(CommandsExecuted), 0),"
					+ " COALESCE(SUM(DiskReadMilliseconds), 0) FROM PROCESSES WHERE ParentPid = ?", s.pid).data.get(0);
			Map<String, Object> props = Map.of("GLOBALREFERENCES", ((Number) sum[0]).longValue(),
					"COMMANDSEXECUTED", ((Number) sum[1]).longValue(), "DISKREADMILLISECONDS", ((Number) sum[2]).doubleValue());
			return new Obj() {
				@Override
				public Object get(String property) {
					return props.get(property.toUpperCase(Locale.ROOT));
				}

				@Override
				public Object invoke(String method, Object[] args) {
					throw new IllegalStateException("<METHOD DOES NOT EXIST> *" + method + ",%SYSTEM.WorkMgr");
				}
			};
		});
		reg("SYS.Lock", "DeleteOneLock", (s, a) -> {
			// (DelKey, ?, ?): 1 when the lock was there and is gone
			s.requireResource("%Admin_Manage");
			return Rows.update(s.state, "DELETE FROM LOCKS WHERE DelKey = ?", SystemSql.str(a, 0)) > 0 ? 1L : 0L;
		});
		reg("%SQL.Manager.Catalog", "GetCachedQueryInfo", (s, a) -> {
			// (Routine, .CreateTime, .Source, .QueryType, .Cost, .Audit): the query text, "" when there is none
			Rows r = Rows.query(s.state, "SELECT t.Statement, t.Timestamp, l.Source, l.QueryType, l.Cost FROM STATEMENT_LOCATIONS l"
					+ " JOIN STATEMENTS t ON t.Hash = l.Statement WHERE t.NameSpace = ? AND (l.Location = ? OR l.Location LIKE ? || '.%')",
					s.namespace, SystemSql.str(a, 0), SystemSql.str(a, 0));
			if (r.data.isEmpty()) {
				return "";
			}
			Object[] row = r.data.get(0);
			for (int i = 1; i < a.length && i < 6; i++) {
				if (a[i] instanceof AtomicReference<?> ref) {
					@SuppressWarnings("unchecked")
					AtomicReference<Object> out = (AtomicReference<Object>) ref;
					out.set(i == 5 ? "" : i == 1 ? String.valueOf(row[1]) : row[i]);
				}
			}
			return row[0];
		});
		reg("%SYSTEM.SQL.Stats.Table", "GatherTableStats", (s, a) -> {
			// ("*" | schema | schema.table, ...): TUNE TABLE for each
			for (String table : SystemSql.tables(s, SystemSql.str(a, 0))) {
				SystemSql.tune(s, table);
			}
			return "1";
		});
		reg("%SYSTEM.SQL", "PurgeForTable", (s, a) -> {
			// drops the cached queries whose statement names the table
			// statement texts are normalized with blanks around dots ("Sample . Person")
			List<String> parts = new java.util.ArrayList<>();
			for (String part : (SystemSql.str(a, 0) == null ? "" : SystemSql.str(a, 0)).split("\\.")) {
				parts.add(Pattern.quote(part));
			}
			Pattern names = Pattern.compile("(?i)(^|[^\\w.%])" + String.join("\\s*\\.\\s*", parts) + "($|[^\\w])");
			for (Object[] st : Rows.query(s.state, "SELECT Hash, Statement FROM STATEMENTS WHERE NameSpace = ?", s.namespace).data) {
				if (names.matcher((String) st[1]).find()) {
					Rows.update(s.state, "DELETE FROM STATEMENT_LOCATIONS WHERE Statement = ? AND Location LIKE '%sqlcq%'", st[0]);
				}
			}
			return "1";
		});
		reg("%SYSTEM.SQL", "PurgeCQClass", (s, a) -> {
			for (String cls : Rows.list(SystemSql.str(a, 0))) {
				Rows.update(s.state, "DELETE FROM STATEMENT_LOCATIONS WHERE (Location = ? OR Location LIKE ? || '.%')"
						+ " AND Statement IN (SELECT Hash FROM STATEMENTS WHERE NameSpace = ?)", cls, cls, s.namespace);
			}
			return "1";
		});
		reg("%SQL.Manager.API", "FindClassName", (s, a) -> {
			// the class of a table, "" for an unknown table
			Map<String, ClassDoc> classes = SystemSql.classes(s);
			String[] t;
			try {
				t = SystemSql.requireTable(s, SystemSql.str(a, 0));
			} catch (SQLException notInH2) {
				String n = SystemSql.str(a, 0) == null ? "" : SystemSql.str(a, 0);
				int dot = n.lastIndexOf('.');
				ClassDoc c = SystemSql.classOf(classes, dot < 0 ? "SQLUser" : n.substring(0, dot), n.substring(dot + 1));
				return c == null ? "" : c.name;
			}
			return SystemSql.className(classes, t[0], t[1]);
		});
		reg("%Stream.FileBinary", "%New", (s, a) -> new FileStream(s));
		reg("%Library.File", "Exists", (s, a) -> Rows.query(s.state, "SELECT COUNT(*) FROM FILES WHERE Path = ?",
				path(SystemSql.str(a, 0))).scalar() instanceof Number n && n.longValue() > 0 ? 1L : 0L);
	}

	private Native() {
	}

	/** Runs Class.Method; unknown ones fail like IRIS. */
	public static Object call(Session s, String cls, String method, Object[] args) {
		Method m = METHODS.get((cls + "." + method).toUpperCase(Locale.ROOT));
		String pkg = cls.contains(".") ? cls.substring(0, cls.indexOf('.')).toUpperCase(Locale.ROOT) : "";
		if (m == null || (List.of("SYS", "CONFIG", "SECURITY").contains(pkg) && !s.inSys())) {
			throw new IllegalStateException((m == null ? "<METHOD DOES NOT EXIST> *" + method + "," + cls
					: "<CLASS DOES NOT EXIST> *" + cls) + " (namespace " + s.namespace + ")");
		}
		try {
			return m.call(s, args == null ? new Object[0] : args);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** A global node's value; a value written as $lb(...) comes back $LIST-encoded (one char per byte). */
	public static String global(Session s, String global, Object[] subscripts) {
		String name = global.startsWith("^") ? global.substring(1) : global;
		StringBuilder key = new StringBuilder();
		for (Object sub : subscripts == null ? new Object[0] : subscripts) {
			String t = sub instanceof Number ? ListCodec.canonical(sub) : String.valueOf(sub);
			key.append(key.length() == 0 ? "" : ",")
					.append(sub instanceof Number || CANONICAL_NUMBER.matcher(t).matches() ? t : '"' + t.replace("\"", "\"\"") + '"');
		}
		try {
			Object v = Rows.query(s.state, "SELECT Content FROM GLOBAL_NODES WHERE NameSpace = ? AND GlobalName = ? AND Subscripts = ?",
					name.startsWith("%") ? "%SYS" : s.namespace, name, key.toString()).scalar();
			String text = (String) v;
			if (text != null && text.strip().toLowerCase(Locale.ROOT).matches("\\$(lb|listbuild)\\(.*")) {
				return new String(ListCodec.encode(ListCodec.parseLiteral(text)), StandardCharsets.ISO_8859_1);
			}
			return text;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** A server path with doubled separators collapsed, as the file system reads it ("/a//b" is "/a/b"). */
	static String path(String p) {
		return p == null ? null : p.replaceAll("(?<=.)/{2,}", "/").replaceAll("(?<=.)\\\\{2,}", "\\\\");
	}

	/** %Stream.FileBinary over a FILES row: LinkToFile(path), Read([len]) and the property AtEnd (0/1). */
	private static final class FileStream implements Obj {
		private final Session s;
		private byte[] data = new byte[0];
		private int pos;

		FileStream(Session s) {
			this.s = s;
		}

		@Override
		public Object get(String property) {
			if (property.equalsIgnoreCase("AtEnd")) {
				return pos >= data.length ? 1 : 0;
			}
			if (property.equalsIgnoreCase("Size")) {
				return (long) data.length;
			}
			throw new IllegalStateException("<PROPERTY DOES NOT EXIST> *" + property + ",%Stream.FileBinary");
		}

		@Override
		public Object invoke(String method, Object[] args) {
			if (method.equalsIgnoreCase("LinkToFile")) {
				try {
					Object text = Rows.query(s.state, "SELECT Content FROM FILES WHERE Path = ?", path(SystemSql.str(args, 0))).scalar();
					data = text == null ? new byte[0] : ((String) text).getBytes(StandardCharsets.UTF_8);
					pos = 0;
					return 1;
				} catch (SQLException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			if (method.equalsIgnoreCase("Read")) {
				int len = args != null && args.length > 0 && args[0] != null ? Integer.parseInt(args[0].toString()) : 32000;
				int n = Math.max(0, Math.min(len, data.length - pos));
				byte[] chunk = java.util.Arrays.copyOfRange(data, pos, pos + n);
				pos += n;
				return chunk;
			}
			throw new IllegalStateException("<METHOD DOES NOT EXIST> *" + method + ",%Stream.FileBinary");
		}
	}
}
