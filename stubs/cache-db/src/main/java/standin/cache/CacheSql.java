/*
 * Part of the stand-in for the Caché JDBC driver: the SQL forms a Caché instance has and an IRIS one does not,
 * mapped onto the IRIS stand-in's forms before its rewriting runs; and the connection's metadata as Caché's. Not
 * Caché's SQL engine.
 */
package standin.cache;

import com.intersys.jdbc.CacheConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Caché-only names and commands, as a table:
 * <ul>
 * <li>tables: {@code %SYS_PTools.SQLStatsView} and {@code %SYS_PTools.SQLQuery} (the SQL statistics per statement,
 * ModuleName 'MAIN') are the IRIS stand-in's {@code %SYS_PTools.UtilSQLAnalysisDB} in Caché's shape, wherever the
 * name stands outside quotes and comments;</li>
 * <li>commands of a plain statement: {@code DELETE FROM %SYS_PTools.SQLQuery} clears the statistics of every
 * namespace ({@code %SYSTEM_SQL.PTools_clearSQLStatsALL}) and answers the number of statements cleared.</li>
 * </ul>
 * Everything else passes to the IRIS stand-in unchanged.
 */
public final class CacheSql {

	private static final String STATS = "(SELECT NameSpace, RoutineName, 'MAIN' AS ModuleName, Hash, QueryText, ExecutionCount,"
			+ " TotalTime, AverageTime, RowCount, Commands FROM %SYS_PTools.UtilSQLAnalysisDB)";
	private static final Map<String, String> TABLES = Map.of("%SYS_PTOOLS.SQLSTATSVIEW", STATS, "%SYS_PTOOLS.SQLQUERY", STATS);
	private static final Pattern CLEAR_STATS = Pattern.compile("(?is)^\\s*DELETE\\s+FROM\\s+%SYS_PTools\\.SQLQuery\\s*;?\\s*$");
	private static final Set<String> NOT_ALIAS = Set.of("WHERE", "ORDER", "GROUP", "HAVING", "LEFT", "RIGHT", "INNER", "OUTER",
			"FULL", "CROSS", "JOIN", "ON", "UNION", "EXCEPT", "INTERSECT", "MINUS", "LIMIT", "FETCH", "OFFSET", "NATURAL", "USING", "FOR");

	private CacheSql() {
	}

	/** The statement with the Caché-only table names replaced. */
	public static String rewrite(String sql) {
		if (sql == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			int j = i + 1;
			if (c == '\'' || c == '"') {
				while (j < n && (sql.charAt(j) != c || (j + 1 < n && sql.charAt(j + 1) == c && ++j > 0))) {
					j++;
				}
				j = Math.min(j + 1, n);
			} else if (c == '-' && j < n && sql.charAt(j) == '-') {
				while (j < n && sql.charAt(j) != '\n') {
					j++;
				}
			} else if (c == '/' && j < n && sql.charAt(j) == '*') {
				int e = sql.indexOf("*/", j + 1);
				j = e < 0 ? n : e + 2;
			} else if (Character.isLetter(c) || c == '%' || c == '_') {
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_%$#.".indexOf(sql.charAt(j)) >= 0)) {
					j++;
				}
				String word = sql.substring(i, j);
				String table = TABLES.get(word.toUpperCase(Locale.ROOT));
				if (table != null) {
					out.append(table);
					if (!aliasFollows(sql, j)) {
						out.append(" AS \"").append(word.substring(word.lastIndexOf('.') + 1)).append('"');
					}
					i = j;
					continue;
				}
			}
			out.append(sql, i, j);
			i = j;
		}
		return out.toString();
	}

	private static boolean aliasFollows(String sql, int from) {
		Matcher m = Pattern.compile("\\s*(\"|[A-Za-z_][\\w$]*)").matcher(sql);
		if (!m.find(from) || m.start() != from) {
			return false;
		}
		return m.group(1).equals("\"") || !NOT_ALIAS.contains(m.group(1).toUpperCase(Locale.ROOT));
	}

	/** A plain statement of the connection that knows the Caché forms. */
	public static Statement statement(CacheConnection owner, Statement iris) {
		long[] updated = { -1 };
		return (Statement) Proxy.newProxyInstance(CacheSql.class.getClassLoader(), new Class<?>[] { Statement.class }, (proxy, m, a) -> {
			String n = m.getName();
			if (a != null && a.length > 0 && a[0] instanceof String text && (n.startsWith("execute") || n.equals("addBatch"))) {
				if (CLEAR_STATS.matcher(text).matches() && !n.equals("addBatch")) {
					if (n.equals("executeQuery")) {
						throw new SQLException("Caché stand-in: DELETE is no query", "42000");
					}
					updated[0] = clearStats(owner);
					return n.equals("execute") ? (Object) false : n.equals("executeLargeUpdate") ? (Object) updated[0] : (Object) (int) updated[0];
				}
				updated[0] = -1;
				Object[] b = a.clone();
				b[0] = rewrite(text);
				return call(iris, m, b);
			}
			switch (n) {
				case "getConnection":
					return owner;
				case "getUpdateCount":
					return updated[0] >= 0 ? (int) updated[0] : call(iris, m, a);
				case "unwrap":
					return ((Class<?>) a[0]).isInstance(proxy) ? proxy : call(iris, m, a);
				case "isWrapperFor":
					return ((Class<?>) a[0]).isInstance(proxy) || (boolean) call(iris, m, a);
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == a[0];
				case "toString":
					return "Caché stand-in statement";
				default:
					return call(iris, m, a);
			}
		});
	}

	private static long clearStats(CacheConnection c) throws SQLException {
		try (CallableStatement cs = c.prepareCall("{?= call %SYSTEM_SQL.PTools_clearSQLStatsALL()}")) {
			cs.execute();
			return Long.parseLong(cs.getString(1));
		}
	}

	private static Object call(Object target, java.lang.reflect.Method m, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** The metadata of a Caché connection: the IRIS stand-in's, presented as Caché. */
	public static DatabaseMetaData metaData(CacheConnection owner, DatabaseMetaData iris, String driverVersion) {
		String version = CacheServer.setting(owner.standinSession(), "Version");
		Matcher v = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(String.valueOf(CacheServer.objectVersion(owner.standinSession())));
		boolean known = v.find();
		return (DatabaseMetaData) Proxy.newProxyInstance(CacheSql.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
				(proxy, m, a) -> switch (m.getName()) {
					case "getDatabaseProductName" -> "Cache";
					case "getDatabaseProductVersion" -> version;
					case "getDatabaseMajorVersion" -> known ? Integer.parseInt(v.group(1)) : 0;
					case "getDatabaseMinorVersion" -> known ? Integer.parseInt(v.group(2)) : 0;
					case "getDriverName" -> "InterSystems Cache JDBC (stand-in)";
					case "getDriverVersion" -> driverVersion;
					case "getConnection" -> owner;
					case "unwrap" -> ((Class<?>) a[0]).isInstance(proxy) ? proxy : iris.unwrap((Class<?>) a[0]);
					case "isWrapperFor" -> ((Class<?>) a[0]).isInstance(proxy) || iris.isWrapperFor((Class<?>) a[0]);
					default -> call(iris, m, a);
				});
	}
}
