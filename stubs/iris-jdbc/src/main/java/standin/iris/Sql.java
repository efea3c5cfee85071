/*
 * Part of the stand-in for the InterSystems IRIS JDBC driver: maps the InterSystems SQL forms onto H2.
 * Not IRIS's SQL engine.
 */
package standin.iris;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites one statement of the InterSystems dialect into H2 SQL, generically:
 * <ul>
 * <li>{@code {call P(..)}}, {@code CALL P(..)} of a system procedure become {@code SELECT * FROM P(..)};
 * {@code {?= call F(..)}} becomes {@code SELECT F(..)} whose first value is the out parameter 1;</li>
 * <li>every name of the {@link SystemSql} table (system tables, class queries {@code Pkg.Class_Query}, table-valued
 * procedures, system functions) is answered from the instance state when the statement runs: after FROM/JOIN it
 * becomes a derived table of the answer (aliased with its last name part unless an alias follows), elsewhere the
 * first value of the answer; empty call arguments ({@code ('*',,0)}) are passed as null, {@code ?} as the bound
 * value;</li>
 * <li>{@code x %STARTSWITH 'a'} becomes {@code x LIKE 'a%' ESCAPE '\'}; {@code %EXTERNAL(x)}, {@code %INTERNAL(x)},
 * {@code %EXACT(x)}, {@code %ODBCOUT(x)}, {@code %ODBCIN(x)} become {@code (x)}; {@code %SQLUPPER} becomes UPPER;
 * {@code %ID} becomes H2's {@code _ROWID_};
 * other % keywords ({@code %NOLOCK}, {@code %NOJOURN}, {@code %RECOMPILE_CQ}, ...) are dropped; other dotted
 * {@code %} names are quoted ({@code "%Pkg"."Table"});</li>
 * <li>{@code TUNE TABLE t} gathers the statistics of t, {@code BUILD INDEX ... FOR TABLE t} checks t; both answer
 * as an update of 0 rows; {@code CREATE TABLE|VIEW s.t} creates schema s first, as IRIS does;</li>
 * <li>everything else (user SQL, EXPLAIN, CREATE TABLE AS, DROP TABLE, ...) goes to H2 unchanged.</li>
 * </ul>
 * Not supported: system objects listed after a comma in FROM (only after FROM/JOIN), nested $LIST literals in SQL.
 */
final class Sql {

	/** Statement H2 runs for a command that has already been carried out (an update of 0 rows). */
	static final String NOOP = "SET @IRIS_STANDIN = 0";

	private static final Pattern ESCAPE_CALL = Pattern.compile("(?is)^\\{\\s*(\\?\\s*=\\s*)?call\\s+(.*)\\}$");
	private static final Pattern CALL = Pattern.compile("(?is)^CALL\\s+([%\\w.$]+)\\s*(\\(.*\\))?$");
	private static final Pattern TUNE = Pattern.compile("(?is)^TUNE\\s+TABLE\\s+(\\S+)(.*)$");
	private static final Pattern BUILD = Pattern.compile("(?is)^BUILD\\s+INDEX\\b.*?\\bFOR\\s+TABLE\\s+(\\S+).*$");
	private static final Pattern CREATE_IN_SCHEMA = Pattern.compile(
			"(?is)^CREATE\\s+(?:(?:GLOBAL|LOCAL)\\s+TEMPORARY\\s+)?(?:TABLE|VIEW)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([A-Za-z_][\\w$]*)\\.[A-Za-z_\"].*");
	private static final Set<String> VALUE_FUNCTIONS = Set.of("%EXTERNAL", "%INTERNAL", "%EXACT", "%ODBCOUT", "%ODBCIN");
	private static final Set<String> NOT_ALIAS = Set.of("WHERE", "ORDER", "GROUP", "HAVING", "LEFT", "RIGHT", "INNER",
			"OUTER", "FULL", "CROSS", "JOIN", "ON", "UNION", "EXCEPT", "INTERSECT", "MINUS", "LIMIT", "FETCH", "OFFSET",
			"NATURAL", "WINDOW", "QUALIFY", "USING", "FOR");

	interface Action {
		void run() throws SQLException;
	}

	/** What to run on H2 for one execution. */
	static final class Plan {
		String sql;
		/** Ordinals of the caller's parameters, in the order of the ? left in {@link #sql}. */
		final List<Integer> outer = new ArrayList<>();
		/** {@code {?= call f(..)}}: parameter 1 receives the first value of the result. */
		boolean outFunction;
		/** Runs before {@link #sql}: a command, or the schema a CREATE needs. */
		Action pre;
	}

	/** A token: kind w word (dots and % included), q quoted name, s string, n number, p ?, c comment, _ blank, x other. */
	record Tok(char k, String t) {
	}

	private Sql() {
	}

	static List<Tok> lex(String sql) {
		List<Tok> out = new ArrayList<>();
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int j = i + 1;
			char kind;
			if (Character.isWhitespace(c)) {
				while (j < n && Character.isWhitespace(sql.charAt(j))) {
					j++;
				}
				kind = '_';
			} else if (c == '-' && j < n && sql.charAt(j) == '-') {
				while (j < n && sql.charAt(j) != '\n') {
					j++;
				}
				kind = 'c';
			} else if (c == '/' && j < n && sql.charAt(j) == '*') {
				int e = sql.indexOf("*/", j + 1);
				j = e < 0 ? n : e + 2;
				kind = 'c';
			} else if (c == '\'' || c == '"') {
				while (j < n && (sql.charAt(j) != c || (j + 1 < n && sql.charAt(j + 1) == c && ++j > 0))) {
					j++;
				}
				j = Math.min(j + 1, n);
				kind = c == '\'' ? 's' : 'q';
			} else if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(sql.charAt(j)))) {
				while (j < n && (Character.isDigit(sql.charAt(j)) || sql.charAt(j) == '.'
						|| ((sql.charAt(j) == 'e' || sql.charAt(j) == 'E') && j + 1 < n && (Character.isDigit(sql.charAt(j + 1)) || sql.charAt(j + 1) == '-')))) {
					j += (sql.charAt(j) == 'e' || sql.charAt(j) == 'E') ? 2 : 1;
				}
				kind = 'n';
			} else if (Character.isLetter(c) || c == '_' || c == '%') {
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_%$#".indexOf(sql.charAt(j)) >= 0
						|| (sql.charAt(j) == '.' && j + 1 < n && (Character.isLetter(sql.charAt(j + 1)) || "_%".indexOf(sql.charAt(j + 1)) >= 0)))) {
					j++;
				}
				kind = 'w';
			} else {
				kind = c == '?' ? 'p' : 'x';
			}
			out.add(new Tok(kind, sql.substring(i, j)));
			i = j;
		}
		return out;
	}

	/** Whether the statement needs the instance when it runs (so it cannot be prepared on H2 in advance). */
	static boolean needsServer(String sql) {
		String t = trim(sql);
		if (ESCAPE_CALL.matcher(t).matches() || TUNE.matcher(t).matches() || BUILD.matcher(t).matches()
				|| CREATE_IN_SCHEMA.matcher(t).matches()) {
			return true;
		}
		for (Tok k : lex(t)) {
			if (k.k == 'w' && SystemSql.PROCS.containsKey(k.t.toUpperCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	private static String trim(String sql) {
		String t = sql.strip();
		while (t.endsWith(";")) {
			t = t.substring(0, t.length() - 1).strip();
		}
		return t;
	}

	/** The H2 form of one statement; params (ordinal to value, may be null) feed ? inside system calls. */
	static Plan plan(Session s, String sql, Map<Integer, Object> params) throws SQLException {
		String t = trim(sql);
		Plan p = new Plan();
		int[] ordinal = { 1 };
		Matcher m = ESCAPE_CALL.matcher(t);
		if (m.matches()) {
			if (m.group(1) != null) {
				p.outFunction = true;
				ordinal[0] = 2;
				t = "SELECT " + m.group(2).strip();
			} else {
				t = "CALL " + m.group(2).strip();
			}
		}
		if ((m = TUNE.matcher(t)).matches()) {
			String name = m.group(1);
			p.pre = () -> SystemSql.tune(s, name);
			p.sql = NOOP;
			return p;
		}
		if ((m = BUILD.matcher(t)).matches()) {
			String name = m.group(1);
			p.pre = () -> SystemSql.requireTable(s, name);
			p.sql = NOOP;
			return p;
		}
		if ((m = CALL.matcher(t)).matches() && SystemSql.PROCS.containsKey(m.group(1).toUpperCase(Locale.ROOT))) {
			t = "SELECT * FROM " + m.group(1) + (m.group(2) == null ? "()" : m.group(2));
		}
		if ((m = CREATE_IN_SCHEMA.matcher(t)).matches()) {
			String schema = m.group(1);
			p.pre = () -> Rows.update(s.ns, "CREATE SCHEMA IF NOT EXISTS " + schema);
		}
		p.sql = rewrite(s, lex(t), params, ordinal, p);
		return p;
	}

	private static String rewrite(Session s, List<Tok> tk, Map<Integer, Object> params, int[] ordinal, Plan p) throws SQLException {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < tk.size(); i++) {
			Tok k = tk.get(i);
			if (k.k == 'p') {
				p.outer.add(ordinal[0]++);
				out.append('?');
				continue;
			}
			if (k.k != 'w') {
				out.append(k.t);
				continue;
			}
			String up = k.t.toUpperCase(Locale.ROOT);
			int next = nextSig(tk, i + 1);
			boolean call = next < tk.size() && tk.get(next).t.equals("(");
			SystemSql.Proc proc = SystemSql.PROCS.get(up);
			if (proc != null) {
				List<Object> args = new ArrayList<>();
				int end = i;
				if (call) {
					end = matching(tk, next);
					int from = next + 1;
					for (int j = from; j <= end; j++) {
						if (j == end || (tk.get(j).t.equals(",") && depth(tk, from, j) == 0)) {
							if (!(j == end && j == from)) {
								args.add(argument(tk.subList(from, j), params, ordinal));
							}
							from = j + 1;
						}
					}
				}
				Rows rows = proc.call(s, args.toArray());
				int prev = prevSig(tk, i - 1);
				String before = prev < 0 ? "" : tk.get(prev).t.toUpperCase(Locale.ROOT);
				if (before.equals("FROM") || before.equals("JOIN")) {
					out.append(rows.toSql());
					if (!aliasFollows(tk, end + 1)) {
						out.append(" AS ").append(Rows.quote(k.t.substring(k.t.lastIndexOf('.') + 1)));
					}
				} else {
					out.append(Rows.literal(rows.scalar(), rows.types.isEmpty() ? "VARCHAR" : rows.types.get(0)));
				}
				i = end;
			} else if (up.equals("%STARTSWITH") && next < tk.size() && tk.get(next).k == 's') {
				String prefix = unquote(tk.get(next).t).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
				out.append("LIKE '").append(prefix.replace("'", "''")).append("%' ESCAPE '\\'");
				i = next;
			} else if (up.equals("%STARTSWITH") && next < tk.size() && tk.get(next).k == 'p') {
				out.append("LIKE ? || '%'");
				p.outer.add(ordinal[0]++);
				i = next;
			} else if (VALUE_FUNCTIONS.contains(up) && call) {
				// the parenthesized value stays
			} else if (up.equals("%ID")) {
				out.append("_ROWID_");
			} else if (up.equals("%SQLUPPER") || up.equals("%UPPER")) {
				out.append("UPPER");
			} else if (up.startsWith("%") && up.indexOf('.') < 0 && !call) {
				// an option keyword such as %NOLOCK
			} else if (up.startsWith("%") && up.indexOf('.') > 0) {
				StringBuilder q = new StringBuilder();
				for (String part : k.t.split("\\.")) {
					q.append(q.length() == 0 ? "" : ".").append(Rows.quote(part));
				}
				out.append(q);
			} else {
				out.append(k.t);
			}
		}
		return out.toString();
	}

	/** One call argument: empty is null, ? the bound value, a literal its value, anything else its text. */
	private static Object argument(List<Tok> part, Map<Integer, Object> params, int[] ordinal) {
		List<Tok> sig = new ArrayList<>();
		for (Tok t : part) {
			if (t.k != '_' && t.k != 'c') {
				sig.add(t);
			}
		}
		if (sig.isEmpty()) {
			return null;
		}
		if (sig.size() == 1) {
			Tok a = sig.get(0);
			switch (a.k) {
				case 'p':
					int ord = ordinal[0]++;
					return params == null ? null : params.get(ord);
				case 's':
					return unquote(a.t);
				case 'n':
					return number(a.t);
				case 'w':
					if (a.t.equalsIgnoreCase("NULL")) {
						return null;
					}
					break;
				default:
					break;
			}
		}
		if (sig.size() == 2 && sig.get(0).t.equals("-") && sig.get(1).k == 'n') {
			return number("-" + sig.get(1).t);
		}
		StringBuilder text = new StringBuilder();
		for (Tok t : part) {
			if (t.k == 'p') {
				ordinal[0]++;
			}
			text.append(t.t);
		}
		return text.toString().strip();
	}

	static Object number(String text) {
		BigDecimal d = new BigDecimal(text);
		try {
			return d.longValueExact();
		} catch (ArithmeticException e) {
			return d;
		}
	}

	static String unquote(String literal) {
		char q = literal.charAt(0);
		String inner = literal.substring(1, literal.length() - (literal.length() > 1 && literal.endsWith(String.valueOf(q)) ? 1 : 0));
		return inner.replace(String.valueOf(q) + q, String.valueOf(q));
	}

	private static int nextSig(List<Tok> tk, int from) {
		int i = from;
		while (i < tk.size() && (tk.get(i).k == '_' || tk.get(i).k == 'c')) {
			i++;
		}
		return i;
	}

	private static int prevSig(List<Tok> tk, int from) {
		int i = from;
		while (i >= 0 && (tk.get(i).k == '_' || tk.get(i).k == 'c')) {
			i--;
		}
		return i;
	}

	private static int matching(List<Tok> tk, int open) throws SQLException {
		int d = 0;
		for (int i = open; i < tk.size(); i++) {
			String t = tk.get(i).t;
			if (t.equals("(")) {
				d++;
			} else if (t.equals(")") && --d == 0) {
				return i;
			}
		}
		throw new SQLException("IRIS stand-in: unbalanced parentheses");
	}

	private static int depth(List<Tok> tk, int from, int to) {
		int d = 0;
		for (int i = from; i < to; i++) {
			d += tk.get(i).t.equals("(") ? 1 : tk.get(i).t.equals(")") ? -1 : 0;
		}
		return d;
	}

	private static boolean aliasFollows(List<Tok> tk, int from) {
		int j = nextSig(tk, from);
		if (j >= tk.size()) {
			return false;
		}
		Tok a = tk.get(j);
		return a.k == 'q' || (a.k == 'w' && !NOT_ALIAS.contains(a.t.toUpperCase(Locale.ROOT)));
	}
}
