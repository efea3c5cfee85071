/*
 * Part of the stand-in for the InterSystems IRIS JDBC driver: the statements of a connection, over H2. Not IRIS.
 */
package standin.iris;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statement, PreparedStatement and CallableStatement of an IRIS connection. A plain statement rewrites each SQL text
 * it runs ({@link Sql}) and runs it on H2. A prepared or callable statement whose text needs the instance (system
 * calls, commands) records its parameters and rewrites at every execution; any other is prepared on H2 at once and
 * passes everything through. {@code {?= call f()}} keeps the function value as out parameter 1.
 */
public final class Statements {

	private Statements() {
	}

	public static Statement plain(Session s, Connection owner, Statement h2) {
		return (Statement) proxy(Statement.class, new Handler(s, owner, null, h2, false));
	}

	/** @param prepare prepares the rewritten SQL on H2 */
	public static PreparedStatement prepared(Session s, Connection owner, String sql, boolean callable, Prepare prepare) throws SQLException {
		Class<?> type = callable ? CallableStatement.class : PreparedStatement.class;
		if (Sql.needsServer(sql)) {
			return (PreparedStatement) proxy(type, new Handler(s, owner, sql, null, true));
		}
		return (PreparedStatement) proxy(type, new Handler(s, owner, sql, prepare.on(Sql.plan(s, sql, null).sql), false));
	}

	public interface Prepare {
		PreparedStatement on(String h2Sql) throws SQLException;
	}

	private static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(Statements.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	private static final class Handler implements InvocationHandler {
		private final Session s;
		private final Connection owner;
		private final String sql;
		/** The H2 statement of a plain or pass-through statement; null for one rewritten at each execution. */
		private final Statement base;
		private final boolean dynamic;
		private Statement current;
		private final Map<Integer, Object> params = new HashMap<>();
		private final List<Object[]> settings = new ArrayList<>();
		private Object out;
		private boolean closeOnCompletion;
		private boolean closed;

		Handler(Session s, Connection owner, String sql, Statement base, boolean dynamic) {
			this.s = s;
			this.owner = owner;
			this.sql = sql;
			this.base = base;
			this.dynamic = dynamic;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			String n = m.getName();
			switch (n) {
				case "getConnection":
					return owner;
				case "unwrap":
					return ((Class<?>) a[0]).isInstance(proxy) ? proxy : target(m, a);
				case "isWrapperFor":
					return ((Class<?>) a[0]).isInstance(proxy) || (boolean) target(m, a);
				case "close":
					closed = true;
					quietly(current);
					quietly(base);
					return null;
				case "isClosed":
					return closed;
				case "closeOnCompletion":
					closeOnCompletion = true;
					if (base != null) {
						base.closeOnCompletion();
					}
					return null;
				case "isCloseOnCompletion":
					return closeOnCompletion;
				// The parameter index and SQL type are dropped in this stub, unlike a JDBC
				// CallableStatement, which records each registered out parameter. Here only the
				// function value of {?= call f(..)} is kept, and it is read back as parameter 1.
				case "registerOutParameter":
					return null;
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == a[0];
				case "toString":
					return "IRIS stand-in statement " + (sql == null ? "" : sql);
				default:
					break;
			}
			if (closed) {
				throw new SQLException("Statement is closed");
			}
			if (!dynamic) {
				if (a != null && a.length > 0 && a[0] instanceof String text && (n.startsWith("execute") || n.equals("addBatch"))) {
					Sql.Plan p = Sql.plan(s, text, null);
					if (p.pre != null) {
						p.pre.run();
					}
					Object[] b = a.clone();
					b[0] = p.sql;
					return call(base, m, b);
				}
				return call(base, m, a);
			}
			Class<?>[] pt = m.getParameterTypes();
			if (n.startsWith("set") && pt.length >= 2 && pt[0] == int.class) {
				// Only the index and the first value are kept. A target SQL type or scale passed
				// to setObject is dropped, and the value is later bound with plain setObject. JDBC
				// instead converts the value to that target type.
				params.put((Integer) a[0], n.equals("setNull") ? null : a[1]);
				return null;
			}
			if (n.equals("clearParameters")) {
				params.clear();
				return null;
			}
			if ((a == null || a.length == 0) && n.matches("execute|executeQuery|executeUpdate|executeLargeUpdate")) {
				return execute(n);
			}
			if (m.getDeclaringClass() == CallableStatement.class && n.startsWith("get") && pt.length >= 1 && pt[0] == int.class) {
				// Asking for any out parameter but 1 throws here, whereas a JDBC CallableStatement
				// returns every registered out parameter.
				if ((Integer) a[0] != 1) {
					throw new SQLException("IRIS stand-in: only the function value (parameter 1) is an out parameter");
				}
				return convert(out, m.getReturnType());
			}
			if (current != null) {
				return call(current, m, a);
			}
			if (n.startsWith("set")) {
				settings.add(new Object[] { m, a });
				return null;
			}
			// Until the first execution of a statement rewritten at each run, getters other than
			// these throw SQLFeatureNotSupportedException here. A JDBC statement answers calls
			// such as getMaxRows or getFetchSize at any time.
			return switch (n) {
				case "getResultSet", "getMetaData", "getWarnings" -> null;
				case "getUpdateCount" -> -1;
				case "getMoreResults" -> false;
				case "clearWarnings" -> null;
				default -> throw new SQLFeatureNotSupportedException("IRIS stand-in: " + n + " before the statement ran");
			};
		}

		private Object execute(String how) throws Throwable {
			Sql.Plan p = Sql.plan(s, sql, params);
			if (p.pre != null) {
				p.pre.run();
			}
			quietly(current);
			current = null;
			PreparedStatement ps = s.ns.prepareStatement(p.sql);
			current = ps;
			for (Object[] setting : settings) {
				call(ps, (Method) setting[0], (Object[]) setting[1]);
			}
			int k = 1;
			for (int ordinal : p.outer) {
				ps.setObject(k++, params.get(ordinal));
			}
			if (closeOnCompletion) {
				ps.closeOnCompletion();
			}
			switch (how) {
				case "executeQuery":
					return ps.executeQuery();
				case "executeUpdate":
					return ps.executeUpdate();
				case "executeLargeUpdate":
					return ps.executeLargeUpdate();
				default:
					boolean result = ps.execute();
					if (p.outFunction && result) {
						ResultSet rs = ps.getResultSet();
						out = rs.next() ? rs.getObject(1) : null;
					}
					return result;
			}
		}

		private Object target(Method m, Object[] a) throws Throwable {
			Statement t = current != null ? current : base;
			if (t == null) {
				throw new SQLException("IRIS stand-in: the statement has not run yet");
			}
			return call(t, m, a);
		}
	}

	static Object call(Object target, Method m, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	static void quietly(Statement st) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException ignored) {
			// already gone
		}
	}

	private static final Pattern NUMBER = Pattern.compile("-?\\d+");

	/** The out value in the type a CallableStatement getter returns. */
	static Object convert(Object v, Class<?> type) {
		if (type == Object.class || v == null && !type.isPrimitive()) {
			return v;
		}
		if (type == String.class) {
			return String.valueOf(v);
		}
		String t = v == null ? "0" : v.toString();
		Matcher m = NUMBER.matcher(t);
		if (type == int.class || type == Integer.class) {
			return m.matches() ? Integer.valueOf(t) : (int) Double.parseDouble(t);
		}
		if (type == long.class || type == Long.class) {
			return m.matches() ? Long.valueOf(t) : (long) Double.parseDouble(t);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(t);
		}
		if (type == boolean.class || type == Boolean.class) {
			return !t.equals("0") && !t.equalsIgnoreCase("false") && !t.isEmpty();
		}
		return v;
	}

	/** The connection's metadata: H2's, presented as InterSystems IRIS. */
	public static DatabaseMetaData metaData(Session s, Connection owner, DatabaseMetaData h2, String driverVersion) throws SQLException {
		String version = s.setting("Version");
		Matcher v = Pattern.compile("(\\d{4})\\.(\\d+)").matcher(version == null ? "" : version);
		boolean known = v.find();
		return (DatabaseMetaData) Proxy.newProxyInstance(Statements.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
				(proxy, m, a) -> switch (m.getName()) {
					case "getDatabaseProductName" -> "InterSystems IRIS";
					case "getDatabaseProductVersion" -> version;
					case "getDatabaseMajorVersion" -> known ? Integer.parseInt(v.group(1)) : 0;
					case "getDatabaseMinorVersion" -> known ? Integer.parseInt(v.group(2)) : 0;
					case "getDriverName" -> "InterSystems IRIS JDBC (stand-in)";
					case "getDriverVersion" -> driverVersion;
					case "getURL" -> s.url;
					case "getUserName" -> s.user;
					case "getConnection" -> owner;
					case "unwrap" -> ((Class<?>) a[0]).isInstance(proxy) ? proxy : h2.unwrap((Class<?>) a[0]);
					case "isWrapperFor" -> ((Class<?>) a[0]).isInstance(proxy) || h2.isWrapperFor((Class<?>) a[0]);
					default -> call(h2, m, a);
				});
	}
}
