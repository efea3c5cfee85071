/*
 * Part of the stand-in for the InterSystems IRIS JDBC driver: the system tables, class queries, table-valued
 * procedures and system functions an IRIS instance answers, computed from the instance state (schema.sql) and
 * from H2's INFORMATION_SCHEMA of the namespace. Not IRIS.
 */
package standin.iris;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The handler table: IRIS name (upper case) to the rows it answers. A name used without parentheses is a table,
 * with parentheses a procedure, class query ({@code Pkg.Class_Query}) or function; the handler gets the
 * arguments (null for an empty one). Names marked %SYS-only exist only in namespace %SYS, as in IRIS.
 */
final class SystemSql {

	interface Handler {
		Rows call(Session s, Object[] a) throws SQLException;
	}

	record Proc(String name, boolean sysOnly, Handler h) {
		Rows call(Session s, Object[] a) throws SQLException {
			if (sysOnly && !s.inSys()) {
				throw new SQLException("[SQLCODE: <-428>:<Stored procedure not found>] [%msg: <" + name
						+ " does not exist in namespace " + s.namespace + ", only in %SYS>]", "42000", -428);
			}
			return h.call(s, a);
		}
	}

	static final Map<String, Proc> PROCS = new HashMap<>();

	private static void reg(String name, boolean sysOnly, Handler h) {
		PROCS.put(name.toUpperCase(Locale.ROOT), new Proc(name, sysOnly, h));
	}

	private static final String FIELD_STATS_COLS = "FIELD_NAME,SELECTIVITY,NOTES,OUTLIER_SELECTIVITY,OUTLIER_VALUE,AVERAGE_FIELD_SIZE";

	static {
		// ---- licence, namespaces, databases, security (state) ----
		reg("%SYSTEM.License_Key", false, (s, a) -> {
			if (!s.holdsSqlPrivilege("EXECUTE", "%SYSTEM.License_Key")) {
				throw new SQLException("[SQLCODE: <-99>:<Privilege violation>] [%msg: <User " + s.user
						+ " is not privileged for the operation>]", "42000", -99);
			}
			return Rows.query(s.state, "SELECT Field AS \"Field\", Content AS \"Value\" FROM LICENSE_KEY ORDER BY Field");
		});
		reg("%SYS.Namespace_List", false, (s, a) -> {
			// (Remote, DontConnect): remote namespaces only when Remote is true
			Rows r = Rows.query(s.state, "SELECT Name AS \"Nsp\", CAST(Available AS VARCHAR) AS \"Status\","
					+ " CAST(Remote AS VARCHAR) AS \"Remote\" FROM NAMESPACES ORDER BY Name");
			if (!truthy(a, 0)) {
				r.data.removeIf(row -> "1".equals(row[2]));
			}
			return r;
		});
		reg("SYS.Database_FreeSpace", true, (s, a) -> {
			Rows db = Rows.query(s.state, "SELECT Name, Directory, MaxSizeMB, SizeMB, ExpansionSizeMB, AvailableMB,"
					+ " DiskFreeSpaceMB, ReadOnly FROM DATABASES WHERE Mounted = 1 ORDER BY Name");
			Rows r = Rows.cols("DatabaseName,Directory,MaxSize,Size,ExpansionSize,Available,Free:D,DiskFreeSpace,Status,"
					+ "SizeInt:I,AvailableNum:I,DiskFreeSpaceNum:I,ReadOnly:I");
			for (Object[] d : db.data) {
				if (!glob(str(a, 0), (String) d[0])) {
					continue;
				}
				int max = num(d[2]), size = num(d[3]), exp = num(d[4]), avail = num(d[5]), disk = num(d[6]);
				r.add(d[0], d[1], max == 0 ? "Unlimited" : max + "MB", size + "MB", exp == 0 ? "Default" : exp + "MB",
						avail + "MB", size == 0 ? 0.0 : round(avail * 100.0 / size, 2), disk + "MB",
						num(d[7]) == 1 ? "Mounted/R" : "Mounted/RW", size, avail, disk, d[7]);
			}
			return r;
		});
		reg("Config.Databases_List", true, (s, a) -> filter(Rows.query(s.state, "SELECT Name AS \"Name\","
				+ " Directory AS \"Directory\", Server AS \"Server\", ClusterMountMode AS \"ClusterMountMode\","
				+ " MountRequired AS \"MountRequired\", MountAtStartup AS \"MountAtStartup\","
				+ " StreamLocation AS \"StreamLocation\", Resource AS \"Resource\" FROM DATABASES ORDER BY Name"), str(a, 0)));
		reg("Security.Users_Detail", true, (s, a) -> {
			// (Usernames, Roles, ...): name and role patterns
			Rows u = Rows.query(s.state, "SELECT Name, FullName, Comment, Enabled, ExpirationDate, Roles, Namespace,"
					+ " CreateUsername FROM USERS ORDER BY Name");
			Rows r = Rows.cols("Name,FullName,Comment,Enabled,ExpirationDate,Roles,GrantedRoles,Namespace,CreateUsername");
			for (Object[] d : u.data) {
				List<String> roles = Rows.list((String) d[5]);
				if (glob(str(a, 0), (String) d[0]) && (isAll(str(a, 1)) || roles.stream().anyMatch(x -> glob(str(a, 1), x)))) {
					Set<String> granted = expandRoles(s, roles);
					granted.removeIf(g -> roles.stream().anyMatch(g::equalsIgnoreCase));
					r.add(d[0], d[1], d[2], num(d[3]) == 1 ? "Yes" : "No", d[4], d[5], String.join(",", granted), d[6], d[7]);
				}
			}
			return r;
		});
		reg("Security.Roles_List", true, (s, a) -> filter(Rows.query(s.state, "SELECT Name AS \"Name\","
				+ " Description AS \"Description\", GrantedRoles AS \"GrantedRoles\", Resources AS \"Resources\""
				+ " FROM ROLES ORDER BY Name"), str(a, 0)));
		reg("%Library.sys_SQLConnection", true, (s, a) -> Rows.query(s.state, "SELECT * FROM SQL_CONNECTIONS ORDER BY 1"));

		// ---- processes and locks (state) ----
		reg("%SYS.ProcessQuery", false, (s, a) -> Rows.query(s.state, "SELECT Pid, NameSpace, UserName, JobType,"
				+ " State, Routine, ClientNodeName, ClientExecutableName, ClientIPAddress, LoginTime, GlobalReferences,"
				+ " CommandsExecuted, GlobalDiskReads, CanBeTerminated FROM PROCESSES ORDER BY Pid"));
		reg("%SYS.ProcessQuery_VariableByPid", false, (s, a) -> {
			// (Pid, Pattern, NoValues, MaxValueSize, Format)
			Rows v = Rows.query(s.state, "SELECT Name, Content FROM PROCESS_VARIABLES WHERE Pid = ? ORDER BY Name", str(a, 0));
			Rows r = Rows.cols("Name,Value");
			int max = a.length > 3 && a[3] != null ? num(a[3]) : 0;
			for (Object[] d : v.data) {
				String value = truthy(a, 2) ? "" : (String) d[1];
				if (isAll(str(a, 1)) || glob(str(a, 1), (String) d[0])) {
					r.add(d[0], value != null && max > 0 && value.length() > max ? value.substring(0, max) : value);
				}
			}
			return r;
		});
		String lockCols = "SELECT DelKey AS \"DelKey\", Owner AS \"Owner\", FullReference AS \"FullReference\","
				+ " Mode AS \"Mode\", Counts AS \"Counts\", Flags AS \"Flags\", Directory AS \"Directory\", Type AS \"Type\" FROM LOCKS";
		reg("%SYS.LockQuery_WebList", false, (s, a) -> Rows.query(s.state, lockCols + " ORDER BY FullReference"));
		reg("%SYS.LockQuery_Detail", false, (s, a) -> Rows.query(s.state,
				lockCols + " WHERE DelKey = ? OR FullReference = ? ORDER BY DelKey", str(a, 0), str(a, 0)));

		// ---- globals (state) ----
		reg("%Studio.Global_GlobalList", false, (s, a) -> {
			// (Spec '^Name*', subscript filter, flag): the nodes of the matching globals
			String spec = str(a, 0) == null ? "*" : str(a, 0).replaceFirst("^\\^", "");
			String filter = str(a, 1) == null ? "" : str(a, 1);
			Rows r = Rows.cols("Name,Value");
			for (Object[] d : nodes(s, s.namespace).data) {
				if (glob(spec, (String) d[0]) && ((String) d[1]).startsWith(filter)) {
					r.add(reference((String) d[0], (String) d[1]), d[2]);
				}
			}
			return r;
		});
		reg("%SYS.GlobalQuery_NameSpaceList", false, (s, a) -> {
			// (Namespace, Mask, SystemGlobals, ...)
			String ns = str(a, 0) == null || str(a, 0).isEmpty() ? s.namespace : str(a, 0);
			Map<String, Object> seen = new TreeMap<>();
			for (Object[] d : nodes(s, ns).data) {
				String g = (String) d[0];
				if ((truthy(a, 2) || !g.startsWith("%")) && (isAll(str(a, 1)) || glob(str(a, 1), g))) {
					seen.putIfAbsent(g, Rows.query(s.state, "SELECT GlobalDatabase FROM NAMESPACES WHERE Name = ?",
							g.startsWith("%") ? "%SYS" : ns).scalar());
				}
			}
			Rows r = Rows.cols("Name,Location,HasData:I");
			seen.forEach((g, db) -> r.add(g, db, 1));
			return r;
		});
		reg("%SYS.GlobalQuery_Size", false, (s, a) -> {
			// (Directory '.' = this namespace's database, System, Mask, SystemGlobals, Index, FastFlag): MB per global
			String ns = s.namespace;
			if (str(a, 0) != null && !str(a, 0).equals(".") && !str(a, 0).isEmpty()) {
				Object n = Rows.query(s.state, "SELECT n.Name FROM NAMESPACES n JOIN DATABASES d ON d.Name = n.GlobalDatabase"
						+ " WHERE d.Directory = ?", str(a, 0)).scalar();
				ns = n == null ? "" : (String) n;
			}
			Map<String, long[]> bytes = new TreeMap<>();
			for (Object[] d : nodes(s, ns).data) {
				if ((isAll(str(a, 2)) || glob(str(a, 2), (String) d[0])) && (truthy(a, 3) || !((String) d[0]).startsWith("%"))) {
					// Sizes are estimated from the stored nodes, not measured in a database as
					// IRIS does. Each node counts 4 bytes plus the lengths of its subscripts and
					// content, and allocation rounds up to 8192-byte blocks. A global of 10000
					// bytes gives Used 10000/1048576 = 0.009537 MB and Allocated 2 blocks = 16384
					// bytes = 0.015625 MB. The System, Index and FastFlag arguments are not read.
					bytes.computeIfAbsent((String) d[0], k -> new long[1])[0] += 4 + ((String) d[1]).length()
							+ (d[2] == null ? 0 : ((String) d[2]).length());
				}
			}
			Rows r = Rows.cols("Name,Allocated MB:D,Used MB:D");
			bytes.forEach((g, b) -> r.add(g, round(Math.ceil(b[0] / 8192.0) * 8192 / 1048576.0, 6), round(b[0] / 1048576.0, 6)));
			return r;
		});

		// ---- routines and classes (state: source) ----
		reg("%Library.RoutineMgr_StudioOpenDialog", false, SystemSql::openDialog);
		reg("%Dictionary.ClassDefinition", false, (s, a) -> {
			Rows r = Rows.cols("ID,Name,Super,Description,ClassType,Abstract:I,Final:I,Hidden:I,System:I,SqlTableName,"
					+ "TimeCreated:T,TimeChanged:T");
			Map<String, ClassDoc> classes = classes(s);
			for (Object[] c : Rows.query(s.state, "SELECT Source, TimeCreated, TimeChanged FROM CLASSES WHERE NameSpace = ?"
					+ " ORDER BY Name", s.namespace).data) {
				ClassDoc d = ClassDoc.parse((String) c[0]);
				if (d.name != null) {
					r.add(d.name, d.name, d.superList, d.description, (d.keywords.containsKey("CLASSTYPE") ? d : storageOf(classes, d)).classType(), d.flag("ABSTRACT") ? 1 : 0,
							d.flag("FINAL") ? 1 : 0, d.flag("HIDDEN") ? 1 : 0, d.name.startsWith("%") ? 1 : 0,
							d.keywords.getOrDefault("SQLTABLENAME", ""), c[1], c[2]);
				}
			}
			return r;
		});
		reg("%Dictionary.CompiledMethod", false, (s, a) -> compiled(s, "ClassMethod", "Method"));
		reg("%Dictionary.CompiledProperty", false, (s, a) -> compiled(s, "Property", "Relationship"));
		reg("%Dictionary.CompiledQuery", false, (s, a) -> compiled(s, "Query"));
		reg("%Dictionary.CompiledStorage", false, (s, a) -> {
			String[] cols = { "Type", "DataLocation", "IdLocation", "IndexLocation", "StreamLocation", "ExtentSize",
					"SqlIdExpression", "SqlRowIdName", "State", "VersionLocation", "Description" };
			Rows r = Rows.cols("ID,parent,Name," + String.join(",", cols));
			Map<String, ClassDoc> classes = classes(s);
			for (ClassDoc d : classes.values()) {
				for (Map<String, String> st : storageOf(classes, d).storages) {
					Object[] row = new Object[cols.length + 3];
					row[0] = d.name + "||" + st.get("Name");
					row[1] = d.name;
					row[2] = st.get("Name");
					for (int i = 0; i < cols.length; i++) {
						row[i + 3] = st.get(cols[i]);
					}
					r.add(row);
				}
			}
			return r;
		});
		reg("%SQL.Manager.Catalog_Triggers", false, (s, a) -> {
			// (Table [qualified], Schema)
			String[] t = requireTable(s, qualify(str(a, 0), str(a, 1)));
			// CODE is filled from H2's JAVA_CLASS, the Java class behind an H2 trigger, whereas
			// IRIS answers with the trigger's own code.
			return Rows.query(s.ns, "SELECT TRIGGER_NAME AS \"NAME\", EVENT_MANIPULATION AS \"EVENT\", ACTION_TIMING AS \"TIME\","
					+ " ACTION_ORIENTATION AS \"ORIENTATION\", JAVA_CLASS AS \"CODE\" FROM INFORMATION_SCHEMA.TRIGGERS"
					+ " WHERE EVENT_OBJECT_SCHEMA = ? AND EVENT_OBJECT_TABLE = ? ORDER BY TRIGGER_NAME", t[0], t[1]);
		});
		reg("%SQL.Manager.Catalog_Constraints", false, (s, a) -> {
			String[] t = requireTable(s, qualify(str(a, 1), str(a, 0)));
			return Rows.query(s.ns, "SELECT c.CONSTRAINT_NAME AS \"CONSTRAINT_NAME\", c.CONSTRAINT_TYPE AS \"CONSTRAINT_TYPE\","
					+ " (SELECT LISTAGG(k.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY k.ORDINAL_POSITION) FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k"
					+ " WHERE k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME) AS \"CONSTRAINT_DATA\""
					+ " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c WHERE c.TABLE_SCHEMA = ? AND c.TABLE_NAME = ?"
					+ " ORDER BY c.CONSTRAINT_NAME", t[0], t[1]);
		});

		// ---- tables of the namespace (H2 INFORMATION_SCHEMA), with the class dictionary and gathered statistics ----
		reg("%SQL_Manager.TablesOnly", false, (s, a) -> {
			// (Schema, ?, ?)
			Rows t = Rows.query(s.ns, "SELECT TABLE_SCHEMA, TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES"
					+ " WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME", str(a, 0));
			Rows r = Rows.cols("NAME,OWNER,LAST_COMPILED:T,CLASSNAME,EXTERNAL:I,READ_ONLY:I,EXTENTSIZE:I,EXTERNAL_TYPE,"
					+ "ALLOW_DROP:I,DESCRIPTION");
			Map<String, ClassDoc> classes = classes(s);
			for (Object[] d : t.data) {
				ClassDoc c = classOf(classes, (String) d[0], (String) d[1]);
				Object compiled = c == null ? null : Rows.query(s.state, "SELECT TimeChanged FROM CLASSES WHERE NameSpace = ?"
						+ " AND Name = ?", s.namespace, c.name).scalar();
				String extent = c == null || c.storages.isEmpty() ? null : c.storages.get(0).get("ExtentSize");
				// For every table here, EXTERNAL and READ_ONLY are fixed at 0, ALLOW_DROP at 1 and
				// EXTERNAL_TYPE is empty, while IRIS reports these per table. OWNER is the
				// projecting class's Owner keyword with braces removed, or empty when no class
				// projects the table. EXTENTSIZE is the first storage's ExtentSize, or 0.
				r.add(d[1], c == null ? "" : c.keywords.getOrDefault("OWNER", "").replaceAll("[{}]", ""), compiled, className(classes, (String) d[0], (String) d[1]), 0, 0,
						extent == null ? 0L : Long.parseLong(extent.trim()), "", 1, d[2]);
			}
			return r;
		});
		reg("%SQL_Manager.ViewInfo", false, (s, a) -> Rows.query(s.ns, "SELECT TABLE_SCHEMA AS \"SCHEMA\","
				+ " TABLE_NAME AS \"NAME\", VIEW_DEFINITION AS \"VIEW_QUERY\", CHECK_OPTION AS \"CHECK_OPTION\","
				+ " CASE WHEN IS_UPDATABLE = 'YES' THEN 0 ELSE 1 END AS \"READ_ONLY\", REMARKS AS \"DESCRIPTION\""
				+ " FROM INFORMATION_SCHEMA.VIEWS WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?)",
				str(a, 0), str(a, 1)));
		reg("%SQL_Manager.Fields", false, (s, a) -> Rows.query(s.ns, "SELECT TABLE_NAME AS \"TABLE_NAME\","
				+ " COLUMN_NAME AS \"FIELD_NAME\", DATA_TYPE AS \"DATATYPE\", ORDINAL_POSITION AS \"COLUMN_NUMBER\","
				+ " CASE WHEN IS_NULLABLE = 'NO' THEN 1 ELSE 0 END AS \"REQUIRED\","
				+ " CASE WHEN EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.INDEX_COLUMNS i WHERE i.TABLE_SCHEMA = c.TABLE_SCHEMA"
				+ " AND i.TABLE_NAME = c.TABLE_NAME AND i.COLUMN_NAME = c.COLUMN_NAME AND i.IS_UNIQUE"
				+ " AND (SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEX_COLUMNS j WHERE j.INDEX_SCHEMA = i.INDEX_SCHEMA"
				+ " AND j.INDEX_NAME = i.INDEX_NAME) = 1) THEN 1 ELSE 0 END AS \"UNIQUE\","
				+ " CHARACTER_MAXIMUM_LENGTH AS \"MAXLEN\", NUMERIC_PRECISION AS \"PRECISION\", NUMERIC_SCALE AS \"SCALE\","
				+ " COLUMN_DEFAULT AS \"DEFAULT_VALUE\", REMARKS AS \"DESCRIPTION\" FROM INFORMATION_SCHEMA.COLUMNS c"
				+ " WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND (? IS NULL OR UPPER(TABLE_NAME) = UPPER(?))"
				+ " ORDER BY TABLE_NAME, ORDINAL_POSITION", str(a, 0), str(a, 1), str(a, 1)));
		reg("%SQL_Manager.Indices", false, (s, a) -> Rows.query(s.ns, "SELECT x.INDEX_NAME AS \"INDEX_NAME\","
				+ " (SELECT LISTAGG(c.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY c.ORDINAL_POSITION) FROM INFORMATION_SCHEMA.INDEX_COLUMNS c"
				+ " WHERE c.INDEX_SCHEMA = x.INDEX_SCHEMA AND c.INDEX_NAME = x.INDEX_NAME) AS \"FIELDS\","
				+ " x.INDEX_TYPE_NAME AS \"TYPE\", CASE WHEN x.INDEX_TYPE_NAME IN ('UNIQUE INDEX', 'PRIMARY KEY') THEN 1 ELSE 0 END AS \"UNIQUE\","
				+ " CASE WHEN x.INDEX_TYPE_NAME = 'PRIMARY KEY' THEN 1 ELSE 0 END AS \"PRIMARY_KEY\","
				+ " CASE WHEN x.IS_GENERATED THEN 1 ELSE 0 END AS \"SYSTEM_ASSIGNED\", x.REMARKS AS \"DESCRIPTION\""
				+ " FROM INFORMATION_SCHEMA.INDEXES x WHERE UPPER(x.TABLE_SCHEMA) = UPPER(?) AND UPPER(x.TABLE_NAME) = UPPER(?)"
				+ " ORDER BY x.INDEX_NAME", str(a, 0), str(a, 1)));
		reg("%SQL_Manager.FieldCalcSelectivity", false, (s, a) -> fieldStats(s, requireTable(s, qualify(str(a, 1), str(a, 0)))));
		reg("%SQL_Manager.FieldCurrentSelectivity", false, (s, a) -> {
			// the values the class definition holds (Storage ... <Property><Selectivity>)
			String[] t = requireTable(s, qualify(str(a, 1), str(a, 0)));
			ClassDoc c = classOf(classes(s), t[0], t[1]);
			Rows r = Rows.cols(FIELD_STATS_COLS);
			for (Object[] f : columns(s, t).data) {
				Map<String, String> st = c == null ? Map.of() : c.storageProperties.getOrDefault(((String) f[0]).toUpperCase(Locale.ROOT), Map.of());
				String outlier = st.getOrDefault("OutlierSelectivity", "");
				int colon = outlier.indexOf(':');
				r.add(f[0], st.getOrDefault("Selectivity", ""), c == null ? "no class definition" : "",
						colon < 0 ? outlier : outlier.substring(0, colon), colon < 0 ? "" : outlier.substring(colon + 1),
						st.getOrDefault("AverageFieldSize", ""));
			}
			return r;
		});
		reg("%SQL_Manager.CollectedFieldSelectivity", false, (s, a) -> {
			// what TUNE TABLE / GatherTableStats measured (FIELD_STATS)
			String[] t = requireTable(s, qualify(str(a, 1), str(a, 0)));
			return Rows.query(s.state, "SELECT FieldName AS \"FIELD_NAME\", Selectivity AS \"SELECTIVITY\", '' AS \"NOTES\","
					+ " OutlierSelectivity AS \"OUTLIER_SELECTIVITY\", OutlierValue AS \"OUTLIER_VALUE\","
					+ " AverageFieldSize AS \"AVERAGE_FIELD_SIZE\" FROM FIELD_STATS WHERE NameSpace = ? AND ClassName = ?"
					+ " ORDER BY FieldName", s.namespace, className(classes(s), t[0], t[1]));
		});
		reg("%ExtentMgr.TableStatsInfo", false, (s, a) -> Rows.query(s.state, "SELECT TableStats AS \"TableStats\","
				+ " EndTime AS \"EndTime\", ExtentSize AS \"ExtentSize\" FROM TABLE_STATS WHERE NameSpace = ? ORDER BY TableStats",
				s.namespace));

		// ---- statement index, cached queries, SQL statistics (state) ----
		reg("INFORMATION_SCHEMA.STATEMENTS", false, (s, a) -> Rows.query(s.state, "SELECT Hash AS \"Hash\","
				+ " Statement AS \"Statement\", Timestamp AS \"Timestamp\", Frozen AS \"Frozen\" FROM STATEMENTS"
				+ " WHERE NameSpace = ? ORDER BY Timestamp", s.namespace));
		reg("INFORMATION_SCHEMA.STATEMENT_LOCATIONS", false, (s, a) -> Rows.query(s.state, "SELECT l.Statement AS \"Statement\","
				+ " l.Location AS \"Location\" FROM STATEMENT_LOCATIONS l JOIN STATEMENTS t ON t.Hash = l.Statement"
				+ " WHERE t.NameSpace = ? ORDER BY l.Location", s.namespace));
		reg("%Library.SQLCatalog_SQLCachedQueryInfo", false, (s, a) -> Rows.query(s.state, "SELECT l.Location AS \"Routine\","
				+ " t.Statement AS \"SQL\", t.Timestamp AS \"CreateTime\", l.Source AS \"Source\", l.QueryType AS \"QueryType\","
				+ " l.Cost AS \"Cost\" FROM STATEMENT_LOCATIONS l JOIN STATEMENTS t ON t.Hash = l.Statement"
				+ " WHERE t.NameSpace = ? AND l.Location LIKE '%sqlcq%' ORDER BY l.Location", s.namespace));
		reg("%SYS_PTools.UtilSQLAnalysisDB", false, (s, a) -> Rows.query(s.state, "SELECT t.NameSpace AS \"NameSpace\","
				+ " (SELECT MIN(l.Location) FROM STATEMENT_LOCATIONS l WHERE l.Statement = t.Hash) AS \"RoutineName\","
				+ " t.Hash AS \"Hash\", t.Statement AS \"QueryText\", t.StatCount AS \"ExecutionCount\","
				+ " t.StatTotal AS \"TotalTime\", CASE WHEN t.StatCount > 0 THEN t.StatTotal / t.StatCount ELSE 0 END AS \"AverageTime\","
				+ " t.StatRowCount AS \"RowCount\", t.StatCommands AS \"Commands\" FROM STATEMENTS t"
				+ " WHERE t.NameSpace = ? AND t.StatCount > 0 ORDER BY t.StatTotal DESC", s.namespace));
		reg("%SYSTEM_SQL.PTools_setSQLStatsFlag", false, (s, a) -> {
			// (Flag, ?, Timeout): keeps the flag, answers the previous one
			String previous = s.setting("PTools.SQLStatsFlag");
			Rows.update(s.state, "MERGE INTO SETTINGS KEY (Name) VALUES ('PTools.SQLStatsFlag', ?)", String.valueOf(a.length > 0 ? a[0] : null));
			return Rows.cols("Value").add(previous == null ? "0" : previous);
		});
		reg("%SYSTEM_SQL.PTools_clearSQLStatsALL", false, (s, a) -> Rows.cols("Value").add(String.valueOf(Rows.update(s.state,
				"UPDATE STATEMENTS SET StatCount = 0, StatTotal = 0, StatRowCount = 0, StatCommands = 0 WHERE StatCount > 0"))));
	}

	private SystemSql() {
	}

	// ---- argument helpers ----

	static String str(Object[] a, int i) {
		return i < a.length && a[i] != null ? String.valueOf(a[i]) : null;
	}

	private static boolean truthy(Object[] a, int i) {
		String v = str(a, i);
		return v != null && !v.isEmpty() && !v.equals("0") && !v.equalsIgnoreCase("false");
	}

	private static int num(Object v) {
		return v == null ? 0 : v instanceof Number n ? n.intValue() : Integer.parseInt(v.toString().trim());
	}

	private static double round(double v, int places) {
		return BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	private static boolean isAll(String pattern) {
		return pattern == null || pattern.isEmpty() || pattern.equals("*");
	}

	/** IRIS name patterns: a comma list of patterns with * and ?, case-insensitive; null or empty is everything. */
	static boolean glob(String patterns, String name) {
		if (isAll(patterns)) {
			return true;
		}
		for (String p : patterns.split(",")) {
			String rx = ("\\Q" + p.trim() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
			if (Pattern.compile(rx, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	private static Rows filter(Rows r, String pattern) {
		r.data.removeIf(row -> !glob(pattern, String.valueOf(row[0])));
		return r;
	}

	private static Set<String> expandRoles(Session s, Collection<String> roles) throws SQLException {
		Set<String> all = new LinkedHashSet<>();
		List<String> todo = new ArrayList<>(roles);
		while (!todo.isEmpty()) {
			String role = todo.remove(0);
			if (all.add(role)) {
				Object g = Rows.query(s.state, "SELECT GrantedRoles FROM ROLES WHERE Name = ?", role).scalar();
				todo.addAll(Rows.list((String) g));
			}
		}
		return all;
	}

	// ---- globals ----

	/** Nodes visible from a namespace: its own globals and the % globals of %SYS. GlobalName, Subscripts, Content. */
	static Rows nodes(Session s, String namespace) throws SQLException {
		return Rows.query(s.state, "SELECT GlobalName, Subscripts, Content FROM GLOBAL_NODES WHERE (NameSpace = ?"
				+ " AND GlobalName NOT LIKE '\\%%' ESCAPE '\\') OR (NameSpace = '%SYS' AND GlobalName LIKE '\\%%' ESCAPE '\\')"
				+ " ORDER BY GlobalName, Subscripts", namespace);
	}

	static String reference(String global, String subscripts) {
		return "^" + global + (subscripts == null || subscripts.isEmpty() ? "" : "(" + subscripts + ")");
	}

	// ---- routines and classes ----

	private static Rows openDialog(Session s, Object[] a) throws SQLException {
		// (Spec, Dir, OrderBy, SystemFiles, Flat, NotStudio, ShowGenerated, Filter, RoundTime, Mapped)
		String spec = isAll(str(a, 0)) ? "*" : str(a, 0);
		boolean system = a.length <= 3 || truthy(a, 3);
		boolean flat = truthy(a, 4);
		Map<String, Object[]> docs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Object[] r : Rows.query(s.state, "SELECT Name, Source, TimeChanged, Description FROM ROUTINES WHERE NameSpace = ?",
				s.namespace).data) {
			docs.put((String) r[0], r);
		}
		for (Object[] c : Rows.query(s.state, "SELECT Name, Source, TimeChanged FROM CLASSES WHERE NameSpace = ?", s.namespace).data) {
			docs.put(c[0] + ".cls", new Object[] { c[0] + ".cls", c[1], c[2], ClassDoc.parse((String) c[1]).description });
		}
		Rows r = Rows.cols("Name,IsDirectory:I,Type:I,Size:I,Date:T,Description,IconType:I");
		Set<String> dirs = new LinkedHashSet<>();
		for (String pattern : spec.split(",")) {
			String prefix = pattern.contains("*") ? pattern.substring(0, pattern.indexOf('*')) : "";
			for (Object[] d : docs.values()) {
				String name = (String) d[0];
				if (!glob(pattern, name) || (!system && name.startsWith("%"))) {
					continue;
				}
				String rest = name.substring(prefix.length());
				int lastDot = rest.lastIndexOf('.');
				int dot = rest.indexOf('.');
				if (!flat && dot >= 0 && dot < lastDot) {
					String dir = prefix + rest.substring(0, dot);
					if (dirs.add(dir.toUpperCase(Locale.ROOT))) {
						r.add(dir, 1, 9, 0, null, "", 9);
					}
					continue;
				}
				int type = switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
					case "mac" -> 0;
					case "int" -> 1;
					case "inc" -> 2;
					case "bas" -> 3;
					case "cls" -> 4;
					case "csp" -> 5;
					default -> 7;
				};
				r.add(name, 0, type, d[1] == null ? 0 : ((String) d[1]).length(), d[2], d[3], type);
			}
		}
		r.data.sort((x, y) -> x[1].equals(y[1]) ? ((String) x[0]).compareToIgnoreCase((String) y[0]) : -((Integer) x[1]).compareTo((Integer) y[1]));
		return r;
	}

	/** The classes of the session's namespace, parsed, by upper-case name. */
	static Map<String, ClassDoc> classes(Session s) throws SQLException {
		Map<String, ClassDoc> out = new LinkedHashMap<>();
		for (Object[] c : Rows.query(s.state, "SELECT Source FROM CLASSES WHERE NameSpace = ? ORDER BY Name", s.namespace).data) {
			ClassDoc d = ClassDoc.parse((String) c[0]);
			if (d.name != null) {
				out.put(d.name.toUpperCase(Locale.ROOT), d);
			}
		}
		return out;
	}

	/** Members of the given kinds of every class, inherited ones included (from super classes in this namespace). */
	private static Rows compiled(Session s, String... kinds) throws SQLException {
		Map<String, ClassDoc> classes = classes(s);
		Rows r = Rows.cols("ID,parent,Name,Origin,Type");
		for (ClassDoc d : classes.values()) {
			Set<String> seen = new LinkedHashSet<>();
			List<ClassDoc> todo = new ArrayList<>(List.of(d));
			Set<String> visited = new LinkedHashSet<>();
			while (!todo.isEmpty()) {
				ClassDoc c = todo.remove(0);
				if (!visited.add(c.name.toUpperCase(Locale.ROOT))) {
					continue;
				}
				for (String[] m : c.members) {
					if (List.of(kinds).contains(m[0]) && seen.add(m[1].toUpperCase(Locale.ROOT))) {
						r.add(d.name + "||" + m[1], d.name, m[1], c.name, m[2]);
					}
				}
				// Inheritance follows only super classes stored for this namespace. A library
				// super class such as %Library.Persistent is not in the map, so its members are
				// missing, whereas IRIS's compiled dictionary lists members inherited from every
				// super class. Origin is the class where a name was first met in this
				// breadth-first walk, so a member redefined in a subclass hides the same name
				// further up.
				for (String sup : Rows.list(c.superList)) {
					ClassDoc sc = classes.get(sup.toUpperCase(Locale.ROOT));
					if (sc != null) {
						todo.add(sc);
					}
				}
			}
		}
		return r;
	}

	/** The class that holds d's storage: d, or the nearest super class (in this namespace) with a Storage. */
	static ClassDoc storageOf(Map<String, ClassDoc> classes, ClassDoc d) {
		Set<String> visited = new LinkedHashSet<>();
		List<ClassDoc> todo = new ArrayList<>(List.of(d));
		while (!todo.isEmpty()) {
			ClassDoc c = todo.remove(0);
			if (!c.storages.isEmpty()) {
				return c;
			}
			if (visited.add(c.name.toUpperCase(Locale.ROOT))) {
				for (String sup : Rows.list(c.superList)) {
					ClassDoc sc = classes.get(sup.toUpperCase(Locale.ROOT));
					if (sc != null) {
						todo.add(sc);
					}
				}
			}
		}
		return d;
	}

	/** The class projecting schema.table, or null. */
	static ClassDoc classOf(Map<String, ClassDoc> classes, String schema, String table) {
		for (ClassDoc c : classes.values()) {
			if (!c.storages.isEmpty() && c.sqlSchema().equalsIgnoreCase(schema) && c.sqlTable().equalsIgnoreCase(table)) {
				return c;
			}
		}
		return null;
	}

	/** The class of a table: the projecting class, else the name IRIS derives for a DDL table. */
	static String className(Map<String, ClassDoc> classes, String schema, String table) {
		ClassDoc c = classOf(classes, schema, table);
		if (c != null) {
			return c.name;
		}
		return (schema.equalsIgnoreCase("SQLUser") ? "User" : schema.replace('_', '.')) + "." + table;
	}

	// ---- tables of the namespace ----

	/** "Schema.Table" from a table name and a schema that applies when the name is unqualified. */
	private static String qualify(String table, String schema) {
		return table == null || table.contains(".") || schema == null || schema.isEmpty() ? table : schema + "." + table;
	}

	/** Stored schema and table name of a (possibly quoted, possibly unqualified) table name; refuses a missing one. */
	static String[] requireTable(Session s, String name) throws SQLException {
		String n = name == null ? "" : name.strip();
		List<String> parts = new ArrayList<>();
		for (Sql.Tok t : Sql.lex(n)) {
			if (t.k() == 'q') {
				parts.add(Sql.unquote(t.t()));
			} else if (t.k() == 'w') {
				parts.addAll(List.of(t.t().split("\\.")));
			}
		}
		String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : "SQLUser";
		String table = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
		Rows r = Rows.query(s.ns, "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_SCHEMA) = UPPER(?)"
				+ " AND UPPER(TABLE_NAME) = UPPER(?)", schema, table);
		if (r.data.isEmpty()) {
			throw new SQLException("[SQLCODE: <-30>:<Table or view not found>] [%msg: <Table '" + schema + "." + table
					+ "' not found>]", "42S02", -30);
		}
		return new String[] { (String) r.data.get(0)[0], (String) r.data.get(0)[1] };
	}

	private static Rows columns(Session s, String[] t) throws SQLException {
		return Rows.query(s.ns, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?"
				+ " ORDER BY ORDINAL_POSITION", t[0], t[1]);
	}

	/** Selectivity measured from the data: 1 for unique fields, else 100/distinct %, with one outlier value. */
	static Rows fieldStats(Session s, String[] t) throws SQLException {
		String table = Rows.quote(t[0]) + "." + Rows.quote(t[1]);
		long rows = ((Number) Rows.query(s.ns, "SELECT COUNT(*) FROM " + table).scalar()).longValue();
		Rows r = Rows.cols(FIELD_STATS_COLS);
		for (Object[] f : columns(s, t).data) {
			String col = Rows.quote((String) f[0]);
			Object[] agg = Rows.query(s.ns, "SELECT COUNT(DISTINCT " + col + "), AVG(CAST(LENGTH(CAST(" + col
					+ " AS VARCHAR)) AS DOUBLE PRECISION)) FROM " + table).data.get(0);
			long distinct = ((Number) agg[0]).longValue();
			String size = agg[1] == null ? "" : fmt(((Number) agg[1]).doubleValue());
			if (rows == 0 || distinct == 0) {
				r.add(f[0], "", "", "", "", size);
				continue;
			}
			if (distinct == rows) {
				r.add(f[0], "1", "", "", "", size);
				continue;
			}
			Object[] top = Rows.query(s.ns, "SELECT CAST(" + col + " AS VARCHAR), COUNT(*) FROM " + table + " GROUP BY " + col
					+ " ORDER BY 2 DESC, 1 FETCH FIRST 1 ROWS ONLY").data.get(0);
			double share = ((Number) top[1]).doubleValue() / rows;
			// Selectivity is computed over every row of the table, while IRIS TUNE TABLE may work
			// from a sample of rows. Take 10 rows with 4 distinct values and a top value in 5
			// rows: the share 0.5 reaches 2/4, so that value is an outlier. This gives selectivity
			// 100*0.5/3 = 16.6667% and outlier selectivity 50%. With a share of 0.3 instead,
			// selectivity is 100/4 = 25% and no outlier is reported.
			if (distinct > 2 && share >= 2.0 / distinct) {
				r.add(f[0], fmt(100 * (1 - share) / (distinct - 1)) + "%", "", fmt(100 * share) + "%",
						top[0] == null ? "<Null>" : top[0], size);
			} else {
				r.add(f[0], fmt(100.0 / distinct) + "%", "", "", "", size);
			}
		}
		return r;
	}

	private static String fmt(double v) {
		return BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** TUNE TABLE: measures the table and keeps the result in TABLE_STATS and FIELD_STATS. */
	static void tune(Session s, String name) throws SQLException {
		String[] t = requireTable(s, name);
		String cls = className(classes(s), t[0], t[1]);
		Object rows = Rows.query(s.ns, "SELECT COUNT(*) FROM " + Rows.quote(t[0]) + "." + Rows.quote(t[1])).scalar();
		Rows.update(s.state, "MERGE INTO TABLE_STATS KEY (NameSpace, TableStats) VALUES (?, ?, ?, ?)", s.namespace, cls,
				new Timestamp(System.currentTimeMillis()), rows);
		for (Object[] f : fieldStats(s, t).data) {
			Rows.update(s.state, "MERGE INTO FIELD_STATS KEY (NameSpace, ClassName, FieldName) VALUES (?, ?, ?, ?, ?, ?, ?)",
					s.namespace, cls, f[0], f[1], f[3], f[4], f[5]);
		}
	}

	/** All base tables of the namespace matching "*", a schema, or schema.table. */
	static List<String> tables(Session s, String which) throws SQLException {
		List<String> out = new ArrayList<>();
		for (Object[] t : Rows.query(s.ns, "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA' ORDER BY 1, 2").data) {
			String q = Rows.quote((String) t[0]) + "." + Rows.quote((String) t[1]);
			if (isAll(which) || which.equalsIgnoreCase((String) t[0]) || which.equalsIgnoreCase(t[0] + "." + t[1])) {
				out.add(q);
			}
		}
		return out;
	}
}
