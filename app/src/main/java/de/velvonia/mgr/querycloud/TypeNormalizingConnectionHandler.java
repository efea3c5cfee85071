package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;

/**
 * A {@link Connection} wrapper for a foreign source of the query cloud: database metadata, statements
 * and their result sets are routed through handlers that use the registered {@link ColumnTypeMapper}
 * and materialize stream values.
 * <p>
 * {@link #wrap} returns the original connection unchanged if no connection or no mapper is given.
 */
public final class TypeNormalizingConnectionHandler implements InvocationHandler {

    static final Log LOG = Log.get(TypeNormalizingConnectionHandler.class);

    /** {@link #classifyType(int)}: no column adjustment necessary. */
    static final byte COL_NONE = 0;

    /** {@link #classifyType(int)}: long text column (LONGVARCHAR, LONGNVARCHAR, CLOB, NCLOB). */
    static final byte COL_TEXT = 1;

    /** {@link #classifyType(int)}: long binary column (LONGVARBINARY, BLOB). */
    static final byte COL_BINARY = 2;

    /** {@link #classifyType(int)}: vendor-specific or structured column (OTHER, STRUCT, ARRAY, SQLXML, ...). */
    static final byte COL_OTHER = 3;

    /** Column flags used when the result set metadata could not be inspected. */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /** Largest text or binary value that is read into memory (32 MB). */
    private static final int MAX_VALUE_BYTES = 33554432;

    private final Connection connection;

    final ColumnTypeMapper typeMapper;

    final String sourceName;

    private TypeNormalizingConnectionHandler(final Connection connection, final ColumnTypeMapper typeMapper, final String sourceName)
    {
        this.connection = connection;
        this.typeMapper = typeMapper;
        this.sourceName = sourceName;
    }

    /**
     * Returns a type-normalizing wrapper around a connection to a foreign source, or {@code lease}
     * unchanged if the lease or the mapper is {@code null}.
     */
    public static Connection wrap(final SourceConnectionLease lease, final ColumnTypeMapper typeMapper, final String sourceName)
    {
        // Either null returns the lease as it is, so a null lease yields null and a lease without
        // a mapper is never proxied.
        if (lease == null || typeMapper == null) {

            return lease;
        }

        // The proxy implements only Connection, so callers cannot cast the result back to the
        // lease type or to a vendor connection type.
        return (Connection) Proxy.newProxyInstance(TypeNormalizingConnectionHandler.class.getClassLoader(),
                new Class<?>[] { Connection.class }, new TypeNormalizingConnectionHandler(lease, typeMapper, sourceName));
    }

    @Override
    public final Object invoke(final Object proxy, final Method method, final Object[] args)
        throws SQLException
    {
        // Proxy routes only equals, hashCode and toString from Object here. Equality and hash go
        // by proxy identity, so two wrappers of the same connection are unequal.
        if (method.getDeclaringClass() == Object.class) {

            switch (method.getName()) {
                case "equals":
                    return proxy == (args == null ? null : args[0]);
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "TypeNormalizingConnection[" + sourceName + " -> " + connection + "]";
            }
        }

        // The database metadata gets its own handler.
        if ("getMetaData".equals(method.getName()) && (args == null || args.length == 0)) {

            // Only the no-argument getMetaData is intercepted. A null metadata object stays null
            // rather than becoming a proxy.
            final DatabaseMetaData original = connection.getMetaData();

            return original == null ? null : Proxy.newProxyInstance(TypeNormalizingConnectionHandler.class.getClassLoader(),
                    new Class<?>[] { DatabaseMetaData.class }, new MetaDataHandler(this, original));
        }

        // Connection methods declare SQLException, so the driver's original SQLException passes
        // through the proxy without being wrapped.
        final Object result = invokeUnwrapped(method, connection, args);

        // Statements are wrapped so that their result sets can be normalized. Other return values
        // pass through unchanged.
        if (result instanceof Statement) {

            final Statement statement = (Statement) result;
            // CallableStatement is tested first because it extends PreparedStatement. The proxy
            // exposes just this one interface, so vendor-specific statement interfaces are not
            // implemented.
            final Class<?> statementType =
                    statement instanceof CallableStatement
                            ? CallableStatement.class
                            : statement instanceof PreparedStatement ? PreparedStatement.class : Statement.class;

            return Proxy.newProxyInstance(TypeNormalizingConnectionHandler.class.getClassLoader(),
                    new Class<?>[] { statementType }, new StatementHandler(this, statement));
        }

        return result;
    }

    /**
     * Wraps a result set of a foreign source if at least one of its columns needs special handling
     * or its metadata could not be inspected; otherwise the result set is returned unchanged.
     */
    final Object wrapResultSet(final ResultSet resultSet)
    {
        final byte[] colFlags = inspectColumns(resultSet);

        // null means every column is COL_NONE, including when there are no columns. EMPTY_BYTES is
        // not null, so missing metadata still leads to wrapping.
        if (colFlags == null) {

            return resultSet;
        }

        return Proxy.newProxyInstance(TypeNormalizingConnectionHandler.class.getClassLoader(),
                new Class<?>[] { ResultSet.class }, new ResultSetHandler(this, resultSet, colFlags));
    }

    /**
     * Classifies all columns of the result set in one pass, indexed by column number. Returns
     * {@code null} if no column needs handling and {@link #EMPTY_BYTES} if the metadata is missing
     * or unreadable.
     */
    private byte[] inspectColumns(final ResultSet resultSet)
    {
        try {

            final ResultSetMetaData metaData = resultSet.getMetaData();

            // Without metadata the columns cannot be classified.
            if (metaData == null) {

                return EMPTY_BYTES;
            }

            final int columnCount = metaData.getColumnCount();
            // Index 0 stays unused so flags can be looked up by the 1-based JDBC column number.
            final byte[] colFlags = new byte[columnCount + 1];

            boolean adjustable = false;

            for (int i = 1; i <= columnCount; i++) {

                final byte flag = classifyType(metaData.getColumnType(i));
                colFlags[i] = flag;
                adjustable |= colFlags[i] != COL_NONE;
            }

            return adjustable ? colFlags : null;

        } catch (SQLException | RuntimeException e) {

            // Runtime exceptions from the driver are handled like SQLExceptions: only debug is
            // logged and the result is treated like missing metadata.
            LOG.debug("Source {}: could not inspect the result set metadata, materializing defensively - {}",
                    sourceName, e.toString());

            return EMPTY_BYTES;
        }
    }

    /**
     * Reads {@link Clob}s, {@link Blob}s, {@link Reader}s and {@link InputStream}s completely into a
     * {@link String} or {@code byte[]}; other values are returned unchanged.
     *
     * @param sourceName used as the label in exceptions.
     * @throws SQLException in case of an error on the source or if a value is larger than 32 MB.
     */
    static Object materialize(final Object value, final String sourceName)
        throws SQLException
    {
        // A Clob becomes a String and a Blob a byte[]. A null stream from either yields null.
        if (value instanceof Clob) {

            return drainText(((Clob) value).getCharacterStream(), sourceName, "Textwert (CLOB)");
        }

        if (value instanceof Blob) {

            return drainBytes(((Blob) value).getBinaryStream(), sourceName, "Binaerwert (BLOB)");
        }

        if (value instanceof Reader) {
            return drainText((Reader) value, sourceName, "Textwert");
        }

        if (value instanceof InputStream) {
            return drainBytes((InputStream) value, sourceName, "Binaerwert");
        }

        return value;
    }

    /**
     * Materializes the character stream of a {@link ResultSet} column – see
     * {@link #materialize(Object, String)}.
     */
    private static Object readCharacterStream(final ResultSet resultSet, final int columnIndex, final String sourceName)
        throws SQLException
    {
        return drainText(resultSet.getCharacterStream(columnIndex), sourceName, "Textwert");
    }

    /**
     * Materializes the binary stream of a {@link ResultSet} column – see
     * {@link #materialize(Object, String)}.
     */
    static Object readBinaryStream(final ResultSet resultSet, final int columnIndex, final String sourceName)
        throws SQLException
    {
        return drainBytes(resultSet.getBinaryStream(columnIndex), sourceName, "Binaerwert");
    }

    /** @return null for a missing value ({@code null} stream → SQL NULL). */
    private static String drainText(final Reader reader, final String sourceName, final String typeLabel)
        throws SQLException
    {
        // A null reader is passed on as SQL NULL, not as an empty string.
        if (reader == null) {

            return null;
        }

        final StringBuilder collected = new StringBuilder();
        final char[] buffer = new char[8192];

        // The reader is closed in every case.
        try (Reader in = reader) {

            int n;

            // read returns -1 only at end of stream, so a zero-length read just loops again.
            while ((n = in.read(buffer)) >= 0) {

                // The check runs before appending, so the result never exceeds MAX_VALUE_BYTES;
                // for text the count is in chars. With 33,546,240 chars collected, a full
                // 8,192-char read reaches exactly 33,554,432 and is kept, but one more char
                // throws.
                boolean tooLarge = collected.length() + n > MAX_VALUE_BYTES;

                if (tooLarge) {

                    // This SQLException is not an IOException, so it passes the catch below
                    // unwrapped, while try-with-resources still closes the reader.
                    throw tooLargeError(sourceName, typeLabel);
                }

                collected.append(buffer, 0, n);
            }

        } catch (final IOException e) {

            // This also covers an IOException from closing the reader.
            throw new SQLException("Der Textwert einer Quelle der Query Cloud (" + sourceName + ") konnte nicht gelesen werden: " + e.getMessage(), e);
        }

        return collected.toString();
    }

    /** @return null for a missing value ({@code null} stream → SQL NULL). */
    private static byte[] drainBytes(final InputStream stream, final String sourceName, final String typeLabel)
        throws SQLException
    {
        if (stream == null) {

            return null;
        }

        final ByteArrayOutputStream collected = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];

        // The stream is closed in every case.
        try (InputStream in = stream) {

            int n;

            while ((n = in.read(buffer)) >= 0) {

                // Same limit and order as in drainText, counted in bytes.
                boolean tooLarge = collected.size() + n > MAX_VALUE_BYTES;

                if (tooLarge) {

                    throw tooLargeError(sourceName, typeLabel);
                }

                collected.write(buffer, 0, n);
            }

        } catch (final IOException e) {

            throw new SQLException(
                    "Der Binaerwert einer Quelle der Query Cloud (" + sourceName + ") konnte nicht gelesen werden: " + e.getMessage(), e);
        }

        return collected.toByteArray();
    }

    private static SQLException tooLargeError(final String sourceName, final String typeLabel)
    {
        // The message names 32 MB and has to change together with MAX_VALUE_BYTES.
        return new SQLException("Ein " + typeLabel + " der Query-Cloud-Quelle '" + sourceName
                                + "' ist groesser als 32 MB und kann in einer Federation-Abfrage nicht gelesen werden. Fragen Sie die Spalte direkt an der Quelle ab.");
    }

    /** @return {@link #COL_TEXT} / {@link #COL_BINARY} / {@link #COL_OTHER} or {@link #COL_NONE}. */
    private static byte classifyType(final int jdbcType)
    {
        // Unlisted types, including NVARCHAR, ROWID and REF_CURSOR, count as COL_NONE and do not
        // cause wrapping on their own.
        switch (jdbcType) {
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return COL_TEXT;
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return COL_BINARY;
            case Types.DATALINK:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
            case Types.DISTINCT:
            case Types.STRUCT:
            case Types.ARRAY:
            case Types.REF:
            case Types.SQLXML:
                return COL_OTHER;
            default:
                return COL_NONE;
        }
    }

    /**
     * Invokes a method on the underlying object and rethrows the cause of an
     * {@code InvocationTargetException} unchanged, so that the errors of the foreign source reach
     * the caller as they are.
     */
    private static Object invokeUnwrapped(final Method method, final Object target, final Object[] args)
    {
        try {

            // The Throwable catch below also rethrows reflection errors such as
            // IllegalAccessException unchanged.
            return method.invoke(target, args);

        } catch (final InvocationTargetException e) {

            // If there is no cause, the InvocationTargetException itself is thrown.
            final Throwable cause = e.getCause();
            // sneakyThrow never returns. Its RuntimeException return type only lets the caller
            // write throw so the branch ends for the compiler.
            throw sneakyThrow(cause == null ? e : cause);

        } catch (final Throwable t) {

            throw sneakyThrow(t);
        }
    }

    /** Answers equals, hashCode and toString of a nested proxy: identity of the proxy and a label. */
    private static Object objectMethod(final Object proxy, final Method method, final Object[] args, final String label)
    {
        switch (method.getName()) {
            case "equals":
                return proxy == (args == null ? null : args[0]);
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return label;
        }
    }

    /**
     * Passes the database metadata calls on; the rows of {@code getColumns} are reported as the
     * {@link ColumnTypeMapper} of the source maps them.
     */
    private static final class MetaDataHandler implements InvocationHandler {

        private final TypeNormalizingConnectionHandler owner;

        private final DatabaseMetaData metaData;

        MetaDataHandler(final TypeNormalizingConnectionHandler owner, final DatabaseMetaData metaData)
        {
            this.owner = owner;
            this.metaData = metaData;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
        {
            if (method.getDeclaringClass() == Object.class) {

                return objectMethod(proxy, method, args, "TypeNormalizingMetaData[" + owner.sourceName + " -> " + metaData + "]");
            }

            // getConnection() answers what the wrapped connection's metadata answers, i.e. the lease.
            final Object result = invokeUnwrapped(method, metaData, args);

            if ("getColumns".equals(method.getName()) && result instanceof ResultSet) {

                return Proxy.newProxyInstance(TypeNormalizingConnectionHandler.class.getClassLoader(),
                        new Class<?>[] { ResultSet.class }, new ColumnsHandler(owner, (ResultSet) result));
            }

            return result;
        }
    }

    /**
     * The result set of {@code DatabaseMetaData.getColumns}: DATA_TYPE (5), TYPE_NAME (6), COLUMN_SIZE
     * (7) and DECIMAL_DIGITS (9) are answered from the mapped {@link ColumnInfo} of the current row,
     * when the mapper changed it and the getter has a single column argument; everything else is
     * passed on.
     */
    private static final class ColumnsHandler implements InvocationHandler {

        /** {@link #mappedValue}: the getter reads the value of the source. */
        private static final Object SOURCE_VALUE = new Object();

        private final TypeNormalizingConnectionHandler owner;

        private final ResultSet columns;

        /** The current row as the source reports it and as mapped; the same object when unchanged. */
        private ColumnInfo reported;

        private ColumnInfo mapped;

        /** Whether the last getter was answered from {@link #mapped}, and its value, for wasNull. */
        private boolean answered;

        private Object answer;

        ColumnsHandler(final TypeNormalizingConnectionHandler owner, final ResultSet columns)
        {
            this.owner = owner;
            this.columns = columns;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
            throws SQLException
        {
            if (method.getDeclaringClass() == Object.class) {

                return objectMethod(proxy, method, args, "TypeNormalizingColumns[" + owner.sourceName + " -> " + columns + "]");
            }

            final String name = method.getName();

            if (mapped != reported && name.startsWith("get") && args != null && args.length == 1) {

                final Object value = mappedValue(mappedColumn(args[0]), method.getReturnType());

                answered = value != SOURCE_VALUE;
                if (answered) {

                    answer = value;
                    return value;
                }

            } else if ("wasNull".equals(name) && answered) {

                return answer == null;
            }

            answered = false;
            final Object result = invokeUnwrapped(method, columns, args);

            // Every cursor movement reads the new row; Calcite only calls next().
            if (result instanceof Boolean && ("next".equals(name) || "previous".equals(name) || "first".equals(name)
                    || "last".equals(name) || "absolute".equals(name) || "relative".equals(name))) {

                readRow((Boolean) result);
            }

            return result;
        }

        private void readRow(final boolean onRow)
            throws SQLException
        {
            if (!onRow) {

                reported = null;
                mapped = null;
                return;
            }

            reported = new ColumnInfo(columns.getString(3), columns.getString(4), columns.getInt(5), columns.getString(6),
                    columns.getInt(7), columns.getInt(9));
            final ColumnInfo result = owner.typeMapper.apply(reported);
            mapped = result == null ? reported : result;
        }

        /** @return the mapped column the argument (index or label) names, or 0. */
        private static int mappedColumn(final Object column)
        {
            if (column instanceof Integer) {

                final int index = (Integer) column;
                return index == 5 || index == 6 || index == 7 || index == 9 ? index : 0;
            }

            if (column instanceof String) {

                switch (((String) column).toUpperCase(Locale.ROOT)) {
                    case "DATA_TYPE":
                        return 5;
                    case "TYPE_NAME":
                        return 6;
                    case "COLUMN_SIZE":
                        return 7;
                    case "DECIMAL_DIGITS":
                        return 9;
                    default:
                        return 0;
                }
            }

            return 0;
        }

        /**
         * @return the mapped value in the getter's return type, or {@link #SOURCE_VALUE} if the column is
         *         not mapped or the getter is not one of getInt, getShort, getLong, getString or getObject
         */
        private Object mappedValue(final int column, final Class<?> returnType)
        {
            if (column == 0) {

                return SOURCE_VALUE;
            }

            if (column == 6) {

                return returnType == String.class || returnType == Object.class ? mapped.getTypeName() : SOURCE_VALUE;
            }

            final int value = column == 5 ? mapped.getJdbcType() : column == 7 ? mapped.getPrecision() : mapped.getScale();

            if (returnType == int.class || returnType == Object.class) {

                return value;
            }

            if (returnType == long.class) {

                return (long) value;
            }

            if (returnType == short.class) {

                return (short) value;
            }

            return returnType == String.class ? String.valueOf(value) : SOURCE_VALUE;
        }
    }

    /** Statement of a foreign source: the result sets it returns go through {@link #wrapResultSet}. */
    private static final class StatementHandler implements InvocationHandler {

        private final TypeNormalizingConnectionHandler owner;

        private final Statement statement;

        StatementHandler(final TypeNormalizingConnectionHandler owner, final Statement statement)
        {
            this.owner = owner;
            this.statement = statement;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
        {
            if (method.getDeclaringClass() == Object.class) {

                return objectMethod(proxy, method, args, "TypeNormalizingStatement[" + owner.sourceName + " -> " + statement + "]");
            }

            final Object result = invokeUnwrapped(method, statement, args);

            // executeQuery, getResultSet and getGeneratedKeys.
            return result instanceof ResultSet ? owner.wrapResultSet((ResultSet) result) : result;
        }
    }

    /**
     * Result set of a foreign source with at least one long text, long binary or vendor-specific
     * column: getObject, getCharacterStream and getBinaryStream of those columns read the value
     * completely (up to 32 MB) while the source connection is still held, and vendor-specific values
     * (except byte arrays) become strings. With empty {@code colFlags} (unknown columns), every
     * column's value is materialized, without the conversion to strings.
     */
    private static final class ResultSetHandler implements InvocationHandler {

        private final TypeNormalizingConnectionHandler owner;

        private final ResultSet resultSet;

        private final byte[] colFlags;

        ResultSetHandler(final TypeNormalizingConnectionHandler owner, final ResultSet resultSet, final byte[] colFlags)
        {
            this.owner = owner;
            this.resultSet = resultSet;
            this.colFlags = colFlags;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
            throws SQLException
        {
            if (method.getDeclaringClass() == Object.class) {

                return objectMethod(proxy, method, args, "TypeNormalizingResultSet[" + owner.sourceName + " -> " + resultSet + "]");
            }

            final String name = method.getName();

            if (args == null || args.length != 1
                    || !("getObject".equals(name) || "getCharacterStream".equals(name) || "getBinaryStream".equals(name))) {

                return invokeUnwrapped(method, resultSet, args);
            }

            final int column = args[0] instanceof String ? resultSet.findColumn((String) args[0]) : (Integer) args[0];
            final boolean defensive = colFlags.length == 0;
            final byte flag = defensive || column >= colFlags.length ? COL_NONE : colFlags[column];

            if (!defensive && flag == COL_NONE) {

                return invokeUnwrapped(method, resultSet, args);
            }

            if ("getCharacterStream".equals(name)) {

                final Object text = readCharacterStream(resultSet, column, owner.sourceName);
                return text == null ? null : new StringReader((String) text);
            }

            if ("getBinaryStream".equals(name)) {

                final Object bytes = readBinaryStream(resultSet, column, owner.sourceName);
                return bytes == null ? null : new ByteArrayInputStream((byte[]) bytes);
            }

            final Object value = materialize(resultSet.getObject(column), owner.sourceName);

            return flag == COL_OTHER && value != null && !(value instanceof byte[]) ? value.toString() : value;
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t)
        throws T
    {
        // The cast to T is erased, so checked exceptions propagate without a wrapper.
        throw (T) t;
    }
}
