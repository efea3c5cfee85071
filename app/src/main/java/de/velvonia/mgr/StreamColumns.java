package de.velvonia.mgr;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stream-backed (large object) columns in the result of a query, taken from its ResultSetMetaData. Such
 * columns are fetched value by value, which is what the summary and the warning describe.
 */
public final class StreamColumns {

	/** Shared instance for results without stream columns. */
	private static StreamColumns EMPTY = new StreamColumns(Collections.emptyList());

	/** The stream column labels in result order. */
	private final List<String> columns;

	private StreamColumns(final List<String> columns) {
		// The copy keeps the list unmodifiable no matter what the caller does with its own list.
		this.columns = List.copyOf(columns);
	}

	/**
	 * Collects the stream columns of a result set. If the driver fails while being asked, the columns found
	 * so far are kept instead of throwing, so a missing hint can never turn into a failed query.
	 */
	public static StreamColumns fromResultSetMetaData(final ResultSetMetaData metaData) {
		// Missing metadata gives the shared empty instance rather than an exception.
		if (metaData == null) {
			return EMPTY;
		}
		final List<String> columns = new ArrayList<>();
		try {
			final int columnCount = metaData.getColumnCount();
			// JDBC column indexes are 1-based and run up to columnCount inclusive.
			for (int i = 1; i <= columnCount; i++) {
				final boolean isStream = switch (metaData.getColumnType(i)) {
					// Only these long and large object types count as stream-backed; every other
					// type is skipped.
					case Types.LONGNVARCHAR, Types.LONGVARBINARY, Types.LONGVARCHAR, Types.BLOB, Types.CLOB, Types.SQLXML, Types.NCLOB -> true;
					default -> false;
				};
				if (isStream) {
					columns.add(columnNameOf(metaData, i));
				}
			}
		} catch (SQLException | RuntimeException e) {
			// Keep whatever was collected before the driver failed.
		}
		// A result without stream columns shares EMPTY. Otherwise the labels keep the result's
		// column order.
		return columns.isEmpty() ? EMPTY : new StreamColumns(columns);
	}

	/**
	 * The column label, falling back on the column name when the label is empty, and never failing.
	 */
	private static String columnNameOf(final ResultSetMetaData metaData, final int column) {
		try {
			String name = metaData.getColumnLabel(column);
			if (name == null || name.isBlank()) {
				name = metaData.getColumnName(column);
			}
			// Example: if both label and name are blank for column 3, the fallback is "column 3".
			return name == null || name.isBlank() ? "column " + column : name;
		} catch (SQLException | RuntimeException e) {
			return "column " + column;
		}
	}

	private boolean isEmpty() {
		return columns.isEmpty();
	}

	private int size() {
		return columns.size();
	}

	/**
	 * A short suffix naming the stream columns; with serverChecked it also names the per-row round trip cost.
	 * Empty when the result has no stream columns.
	 */
	public String summary(final boolean serverChecked) {
		if (isEmpty()) {
			return "";
		}
		final String list = size() == 1 ? "stream column " + columns.get(0) : size() + " stream columns";
		if (!serverChecked) {
			return " - " + list;
		}
		// Example: one column gives " - stream column DOC: one server round trip per row". Three
		// give " - 3 stream columns: one server round trip per row and column".
		return " - " + list + ": one server round trip per row" + (size() == 1 ? "" : " and column");
	}

	/**
	 * The warning shown for this result as an HTML document. Names the columns, the cost and the two ways out.
	 * null when the result has no stream columns.
	 */
	public String warningHtml(final boolean serverChecked) {
		if (isEmpty()) {
			return null;
		}
		final StringBuilder warning = new StringBuilder();
		warning.append("<html>This result reads stream-backed (large object) columns:<br><b>");
		// Column names come from the database and go into HTML, so '&', '<' and '>' are escaped.
		// '&' is replaced first so the new entities are not escaped twice.
		warning.append(columnList().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		warning.append("</b><br><br>");
		if (serverChecked) {
			warning.append("On InterSystems IRIS and Cach&eacute; every row costs an extra server round trip<br>");
			warning.append("for each of them - about 3 ms per row on a local connection, more over a network.<br>");
			warning.append("100,000 rows can therefore take minutes even though the query itself is fast.<br><br>");
		} else {
			warning.append("Such columns are fetched value by value, which can dominate the run time<br>");
			warning.append("of an otherwise fast query.<br><br>");
		}
		warning.append("Name the columns you need instead of SELECT *, or lower Max Rows.</html>");
		return warning.toString();
	}

	/** At most the first five columns, then a count of the rest. */
	private String columnList() {
		if (columns.size() <= 5) {
			return String.join(", ", columns);
		}
		// Example: seven columns list the first five, followed by " (+2 more)".
		return String.join(", ", columns.subList(0, 5)) + " (+" + (columns.size() - 5) + " more)";
	}

	@Override
	public String toString() {
		if (isEmpty()) {
			return "no stream columns";
		}
		return size() + " stream column(s): " + columnList();
	}
}
