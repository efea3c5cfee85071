/*
 * Part of the stand-in for the InterSystems IRIS JDBC driver / native API: the rows a system procedure, class
 * query or system table answers with. Not IRIS.
 */
package standin.iris;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A small result: column names and SQL types plus rows. {@link #toSql()} turns it into a derived table of literals
 * that H2 can join, filter and sort like any table, so that a system procedure can stand wherever IRIS allows a
 * table-valued procedure.
 */
public final class Rows {

	public final List<String> names = new ArrayList<>();
	/** H2 type names: VARCHAR, BIGINT, INTEGER, DECFLOAT, DOUBLE PRECISION, TIMESTAMP, DATE, TIME. */
	final List<String> types = new ArrayList<>();
	public final List<Object[]> data = new ArrayList<>();

	/**
	 * Columns from a spec "Name,Size:I,Free:D,Date:T": no suffix VARCHAR, :I BIGINT, :D DOUBLE PRECISION,
	 * :T TIMESTAMP.
	 */
	static Rows cols(String spec) {
		Rows r = new Rows();
		for (String c : spec.split(",")) {
			String[] p = c.trim().split(":");
			r.names.add(p[0]);
			r.types.add(p.length == 1 ? "VARCHAR" : switch (p[1]) {
				case "I" -> "BIGINT";
				case "D" -> "DOUBLE PRECISION";
				case "T" -> "TIMESTAMP";
				default -> throw new IllegalArgumentException(c);
			});
		}
		return r;
	}

	Rows add(Object... row) {
		data.add(row);
		return this;
	}

	Object scalar() {
		return data.isEmpty() ? null : data.get(0)[0];
	}

	/** Runs a query with positional arguments and copies its result. */
	static Rows query(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return of(rs);
			}
		}
	}

	static int update(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	static Rows of(ResultSet rs) throws SQLException {
		Rows r = new Rows();
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		for (int i = 1; i <= n; i++) {
			r.names.add(md.getColumnLabel(i));
			r.types.add(switch (md.getColumnType(i)) {
				case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BOOLEAN, Types.BIT -> "INTEGER";
				case Types.BIGINT -> "BIGINT";
				case Types.DECIMAL, Types.NUMERIC -> "DECFLOAT";
				case Types.REAL, Types.FLOAT, Types.DOUBLE -> "DOUBLE PRECISION";
				case Types.DATE -> "DATE";
				case Types.TIME -> "TIME";
				case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
				default -> "VARCHAR";
			});
		}
		while (rs.next()) {
			Object[] row = new Object[n];
			for (int i = 1; i <= n; i++) {
				Object v = rs.getObject(i);
				row[i - 1] = v instanceof Clob ? rs.getString(i) : v;
			}
			r.data.add(row);
		}
		return r;
	}

	/** Comma list to trimmed, non-empty items. */
	static List<String> list(String commaList) {
		List<String> out = new ArrayList<>();
		if (commaList != null) {
			for (String s : commaList.split(",")) {
				if (!s.isBlank()) {
					out.add(s.trim());
				}
			}
		}
		return out;
	}

	/** The rows as a derived table of typed literals, e.g. {@code (SELECT * FROM (VALUES (...)) AS "$v"("A","B"))}. */
	String toSql() {
		StringBuilder sb = new StringBuilder("(SELECT ");
		if (data.isEmpty()) {
			for (int i = 0; i < names.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(literal(null, types.get(i))).append(" AS ").append(quote(names.get(i)));
			}
			return sb.append(" WHERE FALSE)").toString();
		}
		sb.append("* FROM (VALUES ");
		for (int r = 0; r < data.size(); r++) {
			sb.append(r == 0 ? "(" : ", (");
			Object[] row = data.get(r);
			for (int i = 0; i < names.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(literal(i < row.length ? row[i] : null, types.get(i)));
			}
			sb.append(')');
		}
		sb.append(") AS \"$v\"(");
		for (int i = 0; i < names.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(quote(names.get(i)));
		}
		return sb.append("))").toString();
	}

	static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	/** A value as a typed SQL literal; booleans become 1/0 as IRIS returns them. */
	static String literal(Object v, String type) {
		if (v == null) {
			return "CAST(NULL AS " + type + ")";
		}
		String text;
		if (v instanceof Boolean b) {
			text = b ? "1" : "0";
		} else if (v instanceof BigDecimal d) {
			text = d.toPlainString();
		} else if (v instanceof byte[] b) {
			text = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
		} else {
			text = String.valueOf(v);
		}
		return "CAST('" + text.replace("'", "''") + "' AS " + type + ")";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(names.toString());
		for (Object[] row : data) {
			sb.append('\n').append(Arrays.toString(row));
		}
		return sb.toString();
	}
}
