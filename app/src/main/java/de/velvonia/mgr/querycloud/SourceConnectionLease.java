/*
 * Wraps one pooled physical JDBC connection so that callers can only read through it. Almost every
 * call first checks an atomic released flag, mutating calls throw, and the rest are forwarded to
 * the physical connection. Statements and metadata come back as dynamic proxies whose
 * getConnection and getStatement answer with the lease or the statement proxy, so closing through
 * them ends the lease and not the physical connection. Each created statement is recorded in a
 * shared list until it is closed. Whichever of close, release, detach or abort first wins the
 * compare-and-set on the flag decides how the connection leaves: back to the pool, or with its
 * open statements handed over for aborting. The query scope set through setReleaseHandle is
 * triggered after each successful statement call and each successful next on a result set.
 */
package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lease on one source connection handed out by the {@link ConnectionPool}. The lease
 * implements the full {@link Connection} interface: the query cloud may read from a source,
 * and must never change it. Mutating connection operations (transaction control, catalog and
 * schema changes, leaving read-only or auto-commit mode) raise {@link SQLException}; other
 * calls are forwarded to the physical connection.
 * <p>
 * Metadata and statements are handed out wrapped in proxies again. The underlying physical
 * connection stays hidden: {@link #unwrap(Class)} never yields anything but this lease.
 * <p>
 * Returning a lease which still has statements open closes those statements in the background
 * before the connection goes back to the pool.
 */
public final class SourceConnectionLease implements Connection {

    private static final Log log = Log.get(SourceConnectionLease.class);

    /** Returned by {@link #detach()} when the lease was already released */
    private static final Future<?> completedFuture = CompletableFuture.completedFuture((Object) null);

    private final ConnectionPool pool;
    private final Connection physical;
    final String sourceName;
    /**
     * Set once by whichever of close, release, detach or abort wins the compare-and-set, and never
     * reset in this class. Every later guarded call sees it set and either fails or does nothing.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Holds the raw driver statements, not their proxies, that are still open on this lease. It is
     * package-visible so the proxy handlers can remove entries. It is copy-on-write, so copying it
     * for cleanup while a proxy removes an entry works on a consistent snapshot.
     */
    final List<Statement> statements = new CopyOnWriteArrayList<>();
    /**
     * The scope that is triggered after statement activity. It is volatile so a scope set on one
     * thread is seen by the threads running statements; null means nothing is triggered.
     */
    private volatile QueryScope releaseHandle;

    /**
     * Created by the pool. A new lease starts unreleased, with no tracked statements and no
     * release handle.
     */
    SourceConnectionLease(ConnectionPool pool, Connection physical, String sourceName) {
        this.pool = pool;
        this.physical = physical;
        this.sourceName = sourceName;
    }

    /** Unguarded access to the physical connection */
    final Connection getPhysical() {
        // Skips the released check, so it still returns the connection after the lease was given
        // back.
        return physical;
    }

    final void setReleaseHandle(QueryScope scope) {
        releaseHandle = scope;
    }

    /** Marks the lease released and returns the connection to the pool. */
    final void release() {
        // release passes failed = true to returnToPool, while close passes false. A second call
        // after either one finds the flag already set and does nothing.
        if (released.compareAndSet(false, true)) {
            returnToPool(true);
        }
    }

    /**
     * Marks the lease released and hands its open statements to the pool. Returns the pool's
     * future, or a completed one when the lease was already released.
     */
    final Future<?> detach() {
        // The copy gives the pool a fixed list before the shared one is cleared. Unlike
        // returnToPool, this path neither closes the statements itself nor calls pool.release;
        // what happens to the connection rests with abortStatements.
        if (released.compareAndSet(false, true)) {
            var open = new ArrayList<>(statements);
            statements.clear();
            return pool.abortStatements(this, open);
        }
        // Lets callers wait on a future in the same way even when another path already released
        // the lease.
        return completedFuture;
    }

    final QueryScope getReleaseHandle() {
        return releaseHandle;
    }

    final String getSourceName() {
        return sourceName;
    }

    /**
     * Gate for most forwarding methods. After release it throws a SQLException naming the source,
     * so a returned lease never reaches the physical connection through these methods.
     */
    private Connection activeConnection() throws SQLException {
        if (released.get()) {
            throw new SQLException("Die Verbindung zur Quelle " + sourceName
                    + " wurde bereits an die Query Cloud zurueckgegeben.", "SDL07");
        }
        return physical;
    }

    /**
     * Builds the exception without throwing it; callers throw it, with the operation name spliced
     * into the message.
     */
    private static SQLException readOnlyError(String operation) {
        return new SQLException("Die Query Cloud greift ausschliesslich lesend auf ihre Quellen zu - "
                + operation + " ist auf einer Quellverbindung nicht erlaubt.", "SDL07");
    }

    /*
     * lifecycle
     */

    @Override
    public final void close() {
        // Counts as a normal return (failed = false). Repeated close calls are no-ops, as JDBC
        // expects of an already closed connection.
        if (released.compareAndSet(false, true)) {
            returnToPool(false);
        }
    }

    /**
     * Does not go through activeConnection, so it never throws because of the lease having been
     * released.
     */
    @Override public final boolean isClosed() throws SQLException {
        // a released lease reports itself as closed
        return released.get() || physical.isClosed();
    }

    /*
     * statements and SQL - wrapped again, so the lease is the only handle to the physical connection
     */

    @Override public final Statement createStatement() throws SQLException {
        // Each factory method asks the physical connection for a statement and passes it to
        // trackStatement, which records it and returns a proxy of the requested interface. A
        // released lease throws before any statement is created.
        return trackStatement(activeConnection().createStatement(), Statement.class);
    }

    @Override public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return trackStatement(activeConnection().createStatement(resultSetType, resultSetConcurrency), Statement.class);
    }

    @Override public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return trackStatement(activeConnection().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), Statement.class);
    }

    /**
     * The SQL text is passed on unchanged; the lease does not check whether it reads or writes.
     */
    @Override public final PreparedStatement prepareStatement(String sql) throws SQLException {
        return trackStatement(activeConnection().prepareStatement(sql), PreparedStatement.class);
    }

    @Override public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return trackStatement(activeConnection().prepareStatement(sql, resultSetType, resultSetConcurrency), PreparedStatement.class);
    }

    @Override public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return trackStatement(activeConnection().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), PreparedStatement.class);
    }

    @Override public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return trackStatement(activeConnection().prepareStatement(sql, autoGeneratedKeys), PreparedStatement.class);
    }

    @Override public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return trackStatement(activeConnection().prepareStatement(sql, columnIndexes), PreparedStatement.class);
    }

    @Override public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return trackStatement(activeConnection().prepareStatement(sql, columnNames), PreparedStatement.class);
    }

    @Override public final CallableStatement prepareCall(String sql) throws SQLException {
        return trackStatement(activeConnection().prepareCall(sql), CallableStatement.class);
    }

    @Override public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return trackStatement(activeConnection().prepareCall(sql, resultSetType, resultSetConcurrency), CallableStatement.class);
    }

    @Override public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return trackStatement(activeConnection().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), CallableStatement.class);
    }

    @Override public final String nativeSQL(String sql) throws SQLException {
        return activeConnection().nativeSQL(sql);
    }

    /*
     * transaction control - rejected, sources are only read
     */

    @Override public final void setAutoCommit(boolean autoCommit) throws SQLException {
        // The released check runs first, so a released lease reports that instead of the read-only
        // error. Passing true does nothing and never reaches the physical connection, so
        // auto-commit stays as it was.
        activeConnection();
        if (!autoCommit) {
            throw readOnlyError("setAutoCommit(false)");
        }
    }

    @Override public final boolean getAutoCommit() throws SQLException {
        return activeConnection().getAutoCommit();
    }

    @Override public final void commit() throws SQLException {
        // Always throws, either from the released check or with the read-only error; nothing
        // reaches the physical connection. The rollback and savepoint methods below follow the
        // same pattern.
        activeConnection();
        throw readOnlyError("commit()");
    }

    @Override public final void rollback() throws SQLException {
        activeConnection();
        throw readOnlyError("rollback()");
    }

    @Override public final void rollback(Savepoint savepoint) throws SQLException {
        activeConnection();
        throw readOnlyError("rollback(Savepoint)");
    }

    @Override public final Savepoint setSavepoint() throws SQLException {
        activeConnection();
        throw readOnlyError("setSavepoint()");
    }

    @Override public final Savepoint setSavepoint(String name) throws SQLException {
        activeConnection();
        throw readOnlyError("setSavepoint(String)");
    }

    @Override public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
        activeConnection();
        throw readOnlyError("releaseSavepoint()");
    }

    /*
     * metadata and connection state
     */

    @Override public final DatabaseMetaData getMetaData() throws SQLException {
        // A null from the driver is returned as it is; otherwise the proxy routes getConnection
        // back to this lease.
        var metaData = activeConnection().getMetaData();
        if (metaData == null) {
            return null;
        }
        return (DatabaseMetaData) java.lang.reflect.Proxy.newProxyInstance(
                SourceConnectionLease.class.getClassLoader(),
                new Class<?>[]{DatabaseMetaData.class}, new MetaDataHandler(this, metaData));
    }

    @Override public final void setReadOnly(boolean readOnly) throws SQLException {
        activeConnection();
        if (!readOnly) {
            throw readOnlyError("setReadOnly(false)");
        }
        // 'true' is accepted without touching the physical connection
    }

    @Override public final boolean isReadOnly() throws SQLException {
        return activeConnection().isReadOnly();
    }

    /**
     * Switching catalog or schema is refused outright, even when the value is the current one.
     */
    @Override public final void setCatalog(String catalog) throws SQLException {
        activeConnection();
        throw readOnlyError("setCatalog()");
    }

    @Override public final String getCatalog() throws SQLException {
        return activeConnection().getCatalog();
    }

    @Override public final void setSchema(String schema) throws SQLException {
        activeConnection();
        throw readOnlyError("setSchema()");
    }

    @Override public final String getSchema() throws SQLException {
        return activeConnection().getSchema();
    }

    /**
     * Unlike the catalog and schema setters, this setter is forwarded to the physical connection,
     * as are the type map, holdability and network timeout setters.
     */
    @Override public final void setTransactionIsolation(int level) throws SQLException {
        activeConnection().setTransactionIsolation(level);
    }

    @Override public final int getTransactionIsolation() throws SQLException {
        return activeConnection().getTransactionIsolation();
    }

    @Override public final SQLWarning getWarnings() throws SQLException {
        return activeConnection().getWarnings();
    }

    @Override public final void clearWarnings() throws SQLException {
        activeConnection().clearWarnings();
    }

    @Override public final Map<String, Class<?>> getTypeMap() throws SQLException {
        return activeConnection().getTypeMap();
    }

    @Override public final void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        activeConnection().setTypeMap(map);
    }

    @Override public final void setHoldability(int holdability) throws SQLException {
        activeConnection().setHoldability(holdability);
    }

    @Override public final int getHoldability() throws SQLException {
        return activeConnection().getHoldability();
    }

    /**
     * LOB and XML objects come straight from the physical connection and are neither tracked nor
     * proxied.
     */
    @Override public final Clob createClob() throws SQLException {
        return activeConnection().createClob();
    }

    @Override public final Blob createBlob() throws SQLException {
        return activeConnection().createBlob();
    }

    @Override public final NClob createNClob() throws SQLException {
        return activeConnection().createNClob();
    }

    @Override public final SQLXML createSQLXML() throws SQLException {
        return activeConnection().createSQLXML();
    }

    /**
     * Returns false instead of throwing once the lease is released; the timeout goes to the driver
     * unchecked.
     */
    @Override public final boolean isValid(int timeout) throws SQLException {
        if (released.get()) {
            return false;
        }
        return physical.isValid(timeout);
    }

    @Override public final void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The flag is checked by hand because setClientInfo may only throw SQLClientInfoException,
        // while activeConnection throws a plain SQLException. The null argument means there is no
        // per-property failure map.
        if (released.get()) {
            throw new SQLClientInfoException("Die Verbindung zur Quelle " + sourceName
                    + " wurde bereits an die Query Cloud zurueckgegeben.", null);
        }
        physical.setClientInfo(name, value);
    }

    @Override public final void setClientInfo(Properties properties) throws SQLClientInfoException {
        if (released.get()) {
            throw new SQLClientInfoException("Die Verbindung zur Quelle " + sourceName
                    + " wurde bereits an die Query Cloud zurueckgegeben.", null);
        }
        physical.setClientInfo(properties);
    }

    @Override public final String getClientInfo(String name) throws SQLException {
        return activeConnection().getClientInfo(name);
    }

    @Override public final Properties getClientInfo() throws SQLException {
        return activeConnection().getClientInfo();
    }

    @Override public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return activeConnection().createArrayOf(typeName, elements);
    }

    @Override public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return activeConnection().createStruct(typeName, attributes);
    }

    /*
     * abort releases the lease and hands its open statements to the pool; the executor is not used
     */
    @Override public final void abort(Executor executor) {
        // Does the same hand-over as detach, but drops the returned future, so abort returns at
        // once. pool.release is not called on this path.
        if (released.compareAndSet(false, true)) {
            log.debug("abort() called on a query cloud lease for {} - the physical connection is discarded", sourceName);
            var open = new ArrayList<>(statements);
            statements.clear();
            pool.abortStatements(this, open);
        }
    }

    @Override public final void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        activeConnection().setNetworkTimeout(executor, milliseconds);
    }

    @Override public final int getNetworkTimeout() throws SQLException {
        return activeConnection().getNetworkTimeout();
    }

    /*
     * Unwrapping yields nothing but this lease - the physical connection stays hidden.
     */
    @Override public final <T> T unwrap(Class<T> iface) throws SQLException {
        // Example: unwrap(Connection.class) or unwrap(SourceConnectionLease.class) returns this
        // lease. unwrap of a driver-specific connection class throws, because the lease is not an
        // instance of it.
        if (iface != null && iface.isInstance(this)) {
            return iface.cast(this);
        }
        log.debug("Refused unwrap({}) on a query cloud lease for {} - the physical connection stays hidden",
                iface == null ? "null" : iface.getName(), sourceName);
        throw new SQLException("Die Quellverbindung der Query Cloud gibt sich nicht als "
                + (iface == null ? "null" : iface.getName()) + " aus.");
    }

    @Override public final boolean isWrapperFor(Class<?> iface) {
        // Uses the same test as unwrap, so isWrapperFor(X) being true means unwrap(X) succeeds. It
        // returns false for null and never throws.
        return iface != null && iface.isInstance(this);
    }

    @Override
    public final String toString() {
        // Shows the source name, plus a released marker once any return path has run.
        return "SourceConnectionLease[" + sourceName + (released.get() ? ", released]" : "]");
    }

    /**
     * Records the raw statement before building the proxy, so returnToPool or detach can still
     * reach it if the caller drops the proxy without closing it. A null from the driver is
     * returned as null and not recorded.
     */
    private <T extends Statement> T trackStatement(T statement, Class<T> iface) {
        if (statement == null) {
            return null;
        }
        statements.add(statement);
        return iface.cast(java.lang.reflect.Proxy.newProxyInstance(
                SourceConnectionLease.class.getClassLoader(),
                new Class<?>[]{iface}, new StatementHandler(this, statement)));
    }

    /**
     * Hands the connection back to the pool - right away when no statements are open, otherwise
     * after closing the leftover statements in the background.
     */
    private void returnToPool(boolean failed) {
        // failed is passed unchanged to pool.release, both on this direct path and after the
        // background cleanup.
        if (statements.isEmpty()) {
            pool.release(this, failed);
            return;
        }
        // The background task works on its own copy, while the shared list is emptied at once.
        var open = new ArrayList<>(statements);
        statements.clear();
        // Closing runs on the pool's cleanup executor, so the caller returns without waiting on
        // the driver. A failure while closing one statement is logged, and the loop goes on to the
        // next.
        ConnectionPool.cleanupExecutor().execute(() -> {
            try {
                for (Statement statement : open) {
                    try {
                        statement.close();
                    } catch (SQLException | RuntimeException ex) {
                        log.debug("Closing a leftover statement of query cloud source {} failed", sourceName, ex);
                    }
                }
                log.debug("Returned the lease for {} with {} statement(s) still open - closed them in the background",
                        sourceName, open.size());
            } finally {
                // Placed in finally, so the connection still goes back to the pool if the loop or
                // the logging throws an Error.
                pool.release(this, failed);
            }
        });
    }

    /*
     * Shared helpers of the proxy handlers.
     */

    /** Invokes the method on the target and rethrows the cause of an invocation failure unchecked. */
    static Object invokeTarget(Method method, Object target, Object[] args) {
        // Unwraps InvocationTargetException so the proxy's caller sees the driver's own
        // SQLException instead of the reflection wrapper. Any other throwable is rethrown as it
        // is, through rethrow, which gets past checked-exception declarations.
        try {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException failed) {
                // If there is no cause, the InvocationTargetException itself is thrown.
                throw failed.getCause() == null ? failed : failed.getCause();
            }
        } catch (Throwable failed) {
            throw rethrow(failed);
        }
    }

    private static boolean isEmptyArgs(Object[] args) {
        // Reflection passes null for a method without parameters, so both null and an empty array
        // mean no arguments.
        return args == null || args.length == 0;
    }

    final void runReleaseHandle() {
        // Reads the volatile field once into a local, so a concurrent setReleaseHandle cannot
        // change it between the null check and the call.
        var scope = releaseHandle;
        if (scope != null) {
            scope.trigger();
        }
    }

    /**
     * Handles {@code unwrap}/{@code isWrapperFor} for the proxy handlers: answers whether the
     * target implements the requested interface, returns the target itself on {@code unwrap},
     * and throws when it does not.
     */
    final Object resolveWrapperResult(Object target, Method method, Object[] args, String description) throws SQLException {
        // Anything other than exactly one Class argument counts as a null interface: isWrapperFor
        // then answers false and unwrap throws.
        var iface = (args != null && args.length == 1 && args[0] instanceof Class<?>)
                ? (Class<?>) args[0]
                : null;
        var isWrapper = iface != null && iface.isInstance(target);
        // Example: isWrapperFor(Statement.class) on a PreparedStatement proxy returns true, and
        // unwrap(ResultSet.class) on it throws, because the proxy implements only
        // PreparedStatement and its superinterfaces.
        if ("isWrapperFor".equals(method.getName())) {
            return isWrapper;
        }
        if (isWrapper) {
            // Returns the given target; the handlers pass their proxy, never the driver object.
            return target;
        }
        throw new SQLException("Die Query Cloud gibt " + description + " der Quelle " + sourceName
                + " nicht als " + (iface == null ? "null" : iface.getName()) + " aus.", "SDL07");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** equals/hashCode by proxy identity, toString as the label. */
    private static Object objectMethod(Object proxy, Method method, Object[] args, String label) {
        return switch (method.getName()) {
            // equals compares by identity, so a proxy equals only itself; a missing argument is
            // compared against null and yields false.
            case "equals" -> proxy == (isEmptyArgs(args) ? null : args[0]);
            case "hashCode" -> System.identityHashCode(proxy);
            default -> label;
        };
    }

    /** Metadata of a lease: reports the lease as its connection, never the physical one. */
    private static final class MetaDataHandler implements InvocationHandler {
        private final SourceConnectionLease lease;
        private final DatabaseMetaData target;

        MetaDataHandler(SourceConnectionLease lease, DatabaseMetaData target) {
            this.lease = lease;
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
            // Object methods are answered here and never reach the driver metadata.
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, "SourceConnectionLease.MetaData[" + lease.sourceName + "]");
            }
            var name = method.getName();
            // Only the no-argument getConnection is intercepted; it returns the lease in place of
            // the physical connection.
            if ("getConnection".equals(name) && isEmptyArgs(args)) {
                return lease;
            }
            if ("unwrap".equals(name) || "isWrapperFor".equals(name)) {
                // The proxy, not the driver metadata, is tested and returned.
                return lease.resolveWrapperResult(proxy, method, args, "die Metadaten");
            }
            // Every other call, including calls that return result sets, goes to the driver
            // metadata unchanged, without wrapping or progress reports.
            return invokeTarget(method, target, args);
        }
    }

    /**
     * Statement of a lease: reports the lease as its connection, leaves the lease's list of open
     * statements when closed, and reports progress to the query scope after every call that
     * succeeded. Its result sets report this statement as theirs and report progress on every row.
     */
    private static final class StatementHandler implements InvocationHandler {
        private final SourceConnectionLease lease;
        private final Statement target;

        StatementHandler(SourceConnectionLease lease, Statement target) {
            this.lease = lease;
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, "SourceConnectionLease.Statement[" + lease.sourceName + "]");
            }
            var name = method.getName();
            // Returns the lease, so getStatement().getConnection().close() on a wrapped result set
            // ends the lease.
            if ("getConnection".equals(name) && isEmptyArgs(args)) {
                return lease;
            }
            if ("unwrap".equals(name) || "isWrapperFor".equals(name)) {
                return lease.resolveWrapperResult(proxy, method, args, "die Anweisung");
            }
            // The entry leaves the list before the driver's close runs, so it is removed even if
            // close throws.
            if ("close".equals(name) && isEmptyArgs(args)) {
                // A closed statement is no longer closed again when the lease is returned.
                lease.statements.remove(target);
            }
            // Progress is reported only when the target call returned normally; an exception skips
            // runReleaseHandle.
            var result = invokeTarget(method, target, args);
            lease.runReleaseHandle();
            // Every ResultSet result, for example from executeQuery, getResultSet or
            // getGeneratedKeys, is wrapped; other results such as update counts pass through
            // unchanged.
            return result instanceof ResultSet ? wrapResultSet(proxy, (ResultSet) result) : result;
        }

        /**
         * Calcite closes a result set through {@code getStatement().getConnection().close()}: the
         * physical statement there would close the physical connection and never return the lease.
         */
        private Object wrapResultSet(Object statementProxy, ResultSet resultSet) {
            return Proxy.newProxyInstance(SourceConnectionLease.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return objectMethod(proxy, method, args, "SourceConnectionLease.ResultSet[" + lease.sourceName + "]");
                        }
                        var name = method.getName();
                        // Returns the statement proxy for any getStatement call, so the chain
                        // through getConnection ends at the lease.
                        if ("getStatement".equals(name)) {
                            return statementProxy;
                        }
                        if ("unwrap".equals(name) || "isWrapperFor".equals(name)) {
                            return lease.resolveWrapperResult(proxy, method, args, "die Ergebnismenge");
                        }
                        // Result sets are not added to the lease's list of open statements.
                        var result = invokeTarget(method, resultSet, args);
                        // Progress is reported after each successful next, whether it returned
                        // true or false. Other cursor moves, such as absolute or previous, do not
                        // report.
                        if ("next".equals(name)) {
                            lease.runReleaseHandle();
                        }
                        return result;
                    });
        }
    }
}
