package de.velvonia.mgr;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The stream-backed (large object) columns of a result, named for hints about
 * slow fetches.
 */
public final class StreamColumns
{

    /** The columns in their sequence - already resolved to their names. */
    private final List<String> columns;

    private StreamColumns(List<String> columns)
    {
        // List.copyOf rejects null elements; columnName never returns null.
        this.columns = List.copyOf(columns);
    }

    /**
     * The result of a search that found nothing.
     */
    private static StreamColumns EMPTY = new StreamColumns(Collections.emptyList());

    /**
     * Searches the metadata of a freshly opened result.
     *
     * <p>
     * Fails silently: a driver that does not answer metadata calls must
     * neither break the hint nor the query. Columns found before the failure
     * are kept.
     *
     * @return the columns, or {@link #EMPTY} when none was found
     */
    public static StreamColumns fromMetadata(ResultSetMetaData meta)
    {
        if (meta == null)
        {
            return EMPTY;
        }
        List<String> found = new ArrayList<>();
        try
        {
            // JDBC columns are numbered from 1, so the loop runs from 1 to count.
            int count = meta.getColumnCount();
            for (int i = 1; i <= count; i++)
            {
                boolean expensive;
                switch (meta.getColumnType(i))
                {
                    // Large object and long stream types.
                    case Types.CLOB:
                    case Types.NCLOB:
                    case Types.BLOB:
                    case Types.LONGVARCHAR:
                    case Types.LONGNVARCHAR:
                    case Types.LONGVARBINARY:
                    case Types.SQLXML:
                        expensive = true;
                        break;
                    default:
                        expensive = false;
                }
                if (expensive)
                {
                    found.add(columnName(meta, i));
                }
            }
        } catch (SQLException | RuntimeException broken)
        {
            // Keep what was found so far.
        }
        // Every search that finds nothing shares the single EMPTY instance.
        return found.isEmpty() ? EMPTY : new StreamColumns(found);
    }

    /**
     * A displayable name for a column.
     */
    private static String columnName(ResultSetMetaData meta, int pos)
    {
        try
        {
            // The label, which reflects an alias, is preferred. The name comes next, then the
            // position: an unnamed third column becomes "column 3".
            String label = meta.getColumnLabel(pos);
            if (label == null || label.isBlank())
            {
                label = meta.getColumnName(pos);
            }
            if (label == null || label.isBlank())
            {
                return "column " + pos;
            }
            return label;
        } catch (SQLException | RuntimeException broken)
        {
            return "column " + pos;
        }
    }

    /**
     * Whether no stream column was found.
     */
    private boolean isEmpty()
    {
        return this.columns.isEmpty();
    }

    /**
     * The number of stream columns.
     */
    private int columnCount()
    {
        return this.columns.size();
    }

    /**
     * A short indication of the columns for the status line, introduced with
     * " - ".
     *
     * @param perRowCost not just the fact, but the cost is to be stated
     * @return an empty string when there are no columns
     */
    public final String describe(boolean perRowCost)
    {
        if (isEmpty())
        {
            return "";
        }
        // One column "doc" gives " - stream column doc"; three give " - 3 stream columns".
        String stream = columnCount() == 1
            ? "stream column " + columns.get(0)
            : columnCount() + " stream columns";
        if (!perRowCost)
        {
            return " - " + stream;
        }
        // With the cost and 3 columns: " - 3 stream columns: one server round trip per row and
        // column".
        return " - " + stream + ": one server round trip per row"
            + (columnCount() == 1 ? "" : " and column");
    }

    /**
     * An explanatory note for the dialog.
     *
     * @param iris whether to explain the per-row round trip of InterSystems
     *            IRIS and Caché
     * @return null when there are no stream columns
     */
    public final String buildHtmlMessage(boolean iris)
    {
        if (isEmpty())
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<html>This result reads stream-backed (large object) columns:<br><b>");
        // Column names come from the database and go into HTML. '&' is replaced first so the
        // entities added afterwards are not escaped again.
        sb.append(columnList().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        sb.append("</b><br><br>");
        if (iris)
        {
            sb.append("On InterSystems IRIS and Cach&eacute; every row costs an extra server round trip<br>");
            sb.append("for each of them - about 3 ms per row on a local connection, more over a network.<br>");
            sb.append("100,000 rows can therefore take minutes even though the query itself is fast.<br><br>");
        } else
        {
            sb.append("Such columns are fetched value by value, which can dominate the run time<br>");
            sb.append("of an otherwise fast query.<br><br>");
        }
        sb.append("Name the columns you need instead of SELECT *, or lower Max Rows.</html>");
        return sb.toString();
    }

    /**
     * The columns comma-separated, at most the first five.
     */
    private String columnList()
    {
        if (columns.size() <= 5)
        {
            return String.join(", ", columns);
        }
        // Seven columns list the first five followed by " (+2 more)".
        return String.join(", ", columns.subList(0, 5)) + " (+" + (columns.size() - 5) + " more)";
    }

    @Override
    public final String toString()
    {
        if (isEmpty())
        {
            return "no stream columns";
        }
        return columnCount() + " stream column(s): " + columnList();
    }
}
