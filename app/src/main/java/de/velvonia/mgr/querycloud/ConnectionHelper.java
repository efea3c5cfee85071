package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;
import de.velvonia.mgr.querycloud.model.QcSettings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps the Calcite connection of the Query Cloud for its callers.
 *
 * <p>Every execution of a statement gets its own {@link QueryScope}. The scope is entered around the
 * execute call and around each {@code ResultSet.next()}, so the source leases Calcite borrows meanwhile are
 * registered in it; it is closed with the ResultSet, the statement or the next execution, and
 * {@code cancel()} aborts it. A watchdog aborts a call that runs longer than {@code queryTimeoutSeconds} or
 * makes no progress ({@link QueryScope#trigger}) for {@code stallTimeoutSeconds}. INTERACTIVE statements
 * return at most {@code maxFederationRows} rows. Failures leave as SQLExceptions; one caused by a
 * {@link QueryCloudException} carries its SQL state (SDL0x).</p>
 */
public final class ConnectionHelper {

    private static final Log log = Log.get(ConnectionHelper.class);

    private ConnectionHelper() {
    }

    /**
     * @param scope   label of the query scopes, for the log
     * @param aliases the source aliases, named in the message about an unknown table
     */
    public static Connection configure(final Connection calcite, final QcSettings settings, final String scope,
            final ConnectionMode mode, final List<String> aliases) {
        final ConnectionHandler handler = new ConnectionHandler(calcite, settings, scope, mode, aliases);
        handler.proxy = (Connection) Proxy.newProxyInstance(ConnectionHelper.class.getClassLoader(),
                new Class<?>[] { Connection.class }, handler);
        return handler.proxy;
    }

    /**
     * Trims the SQL and strips trailing semicolons and whitespace, which Calcite's parser rejects:
     * {@code " select 1 ;\n"} gives {@code "select 1"}.
     */
    public static String normalizeSql(final String sql) {
        if (sql == null) {
            return null;
        }
        int end = sql.length();
        while (end > 0 && (sql.charAt(end - 1) == ';' || Character.isWhitespace(sql.charAt(end - 1)))) {
            end--;
        }
        return sql.substring(0, end).trim();
    }

    /** Fetch size of the statements a configured connection hands out from now on; other connections are left alone. */
    static void setDefaultFetchSize(final Connection connection, final int rows) {
        if (connection != null && Proxy.isProxyClass(connection.getClass())
                && Proxy.getInvocationHandler(connection) instanceof ConnectionHandler handler) {
            handler.fetchSize = rows;
        }
    }

    /** SQL handed to prepare*, execute* and addBatch is normalized, see {@link #normalizeSql}. */
    private static void normalizeSqlArgument(final String name, final Object[] args) {
        if (args != null && args.length > 0 && args[0] instanceof String sql
                && (name.startsWith("prepare") || name.startsWith("execute") || "addBatch".equals(name))) {
            args[0] = normalizeSql(sql);
        }
    }

    /** equals and hashCode by proxy identity, toString as the label. */
    private static Object objectMethod(final Object proxy, final Method method, final Object[] args, final String label) {
        return switch (method.getName()) {
            case "equals" -> proxy == (args == null ? null : args[0]);
            case "hashCode" -> System.identityHashCode(proxy);
            default -> label;
        };
    }

    /** The first throwable of the given type in the cause chain (at most 16 deep), or null. */
    private static <T extends Throwable> T find(Throwable failure, final Class<T> type) {
        for (int depth = 0; failure != null && depth < 16; failure = failure.getCause(), depth++) {
            if (type.isInstance(failure)) {
                return type.cast(failure);
            }
        }
        return null;
    }

    /** The Calcite connection: statements it hands out are wrapped by a {@link StatementHandler}. */
    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection target;
        private final String label;
        private final List<String> aliases;
        /** 0 means no limit. */
        private final int maxRows;
        private final int queryTimeoutSeconds;
        private final int stallTimeoutSeconds;
        /** Open statements; their executions are closed with the connection. */
        private final Set<StatementHandler> open = ConcurrentHashMap.newKeySet();
        private volatile int fetchSize;
        /** Set by configure before the proxy is handed out. */
        private Connection proxy;

        ConnectionHandler(final Connection target, final QcSettings settings, final String label,
                final ConnectionMode mode, final List<String> aliases) {
            this.target = target;
            this.label = label;
            this.aliases = aliases;
            this.maxRows = mode == ConnectionMode.INTERACTIVE ? Math.max(0, settings.getMaxFederationRows()) : 0;
            this.queryTimeoutSeconds = settings.getQueryTimeoutSeconds();
            this.stallTimeoutSeconds = settings.getStallTimeoutSeconds();
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws SQLException {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, "QueryCloudConnection[" + label + " -> " + target + "]");
            }
            final String name = method.getName();
            normalizeSqlArgument(name, args);
            try {
                final Object result = call(method, target, args, null);
                return result instanceof Statement statement
                        ? new StatementHandler(this, statement).open(method.getReturnType()) : result;
            } finally {
                if ("close".equals(name) || "abort".equals(name)) {
                    for (final StatementHandler statement : open) {
                        statement.finish();
                    }
                    open.clear();
                }
            }
        }

        /** Calls the target; a failure leaves translated (see {@link #translate}). */
        Object call(final Method method, final Object target, final Object[] args, final Execution run)
                throws SQLException {
            try {
                return method.invoke(target, args);
            } catch (final Throwable failure) {
                throw translate(failure, run);
            }
        }

        /**
         * A call aborted by the watchdog, or one that timed out at the source, gives an SQLTimeoutException;
         * out of memory gives RESOURCE_EXHAUSTED; the rest goes through {@link QueryCloudErrors#translate}.
         * The message and SQL state of a QueryCloudException in the cause chain win over the text Calcite
         * wraps around it.
         */
        SQLException translate(final Throwable thrown, final Execution run) {
            final Throwable failure = thrown instanceof InvocationTargetException && thrown.getCause() != null
                    ? thrown.getCause() : thrown;
            final String reason = run == null ? null : run.abortReason;
            if (reason != null || QueryCloudErrors.isTimeout(failure)) {
                return new SQLTimeoutException(reason != null ? reason : failure.getMessage(), "HYT00", failure);
            }
            final Throwable translated = find(failure, OutOfMemoryError.class) != null
                    ? QueryCloudException.resourceExhausted(failure) : QueryCloudErrors.translate(failure, aliases);
            final QueryCloudException known = find(translated, QueryCloudException.class);
            if (known != null) {
                return new SQLException(known.getMessage(), known.getSQLState(), known);
            }
            return translated instanceof SQLException sql ? sql : new SQLException(translated.getMessage(), translated);
        }
    }

    /** A statement: each execute* starts a new {@link Execution}. */
    private static final class StatementHandler implements InvocationHandler {
        private final ConnectionHandler owner;
        private final Statement target;
        private Statement proxy;
        /** The execution whose results are read now; null before the first and after close. */
        private volatile Execution current;

        StatementHandler(final ConnectionHandler owner, final Statement target) {
            this.owner = owner;
            this.target = target;
        }

        /** Applies the row limit and fetch size and returns the proxy of the given statement interface. */
        Statement open(final Class<?> type) throws SQLException {
            if (owner.maxRows > 0) {
                target.setMaxRows(owner.maxRows);
            }
            if (owner.fetchSize > 0) {
                target.setFetchSize(owner.fetchSize);
            }
            proxy = (Statement) Proxy.newProxyInstance(ConnectionHelper.class.getClassLoader(), new Class<?>[] { type },
                    this);
            owner.open.add(this);
            return proxy;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws SQLException {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, "QueryCloudStatement[" + owner.label + " -> " + target + "]");
            }
            final String name = method.getName();
            normalizeSqlArgument(name, args);
            if (name.startsWith("execute")) {
                finish();
                final Execution run = new Execution(owner, target);
                current = run;
                return wrap(run.call(method, target, args), run);
            }
            if ("getConnection".equals(name)) {
                return owner.proxy;
            }
            final Execution run = current;
            try {
                if ("cancel".equals(name) && run != null) {
                    run.scope.abort();
                }
                return wrap(owner.call(method, target, args, run), run);
            } finally {
                if ("close".equals(name)) {
                    finish();
                    owner.open.remove(this);
                }
            }
        }

        private Object wrap(final Object result, final Execution run) {
            if (result instanceof ResultSet resultSet && run != null) {
                return Proxy.newProxyInstance(ConnectionHelper.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                        new ResultSetHandler(this, resultSet, run));
            }
            return result;
        }

        /** Closes the current execution, if any. */
        void finish() {
            final Execution run = current;
            current = null;
            if (run != null) {
                run.close();
            }
        }
    }

    /** A ResultSet of an execution: next() runs inside the execution's scope, close() closes the execution. */
    private static final class ResultSetHandler implements InvocationHandler {
        private final StatementHandler statement;
        private final ResultSet target;
        private final Execution run;

        ResultSetHandler(final StatementHandler statement, final ResultSet target, final Execution run) {
            this.statement = statement;
            this.target = target;
            this.run = run;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws SQLException {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args, "QueryCloudResultSet[" + target + "]");
            }
            switch (method.getName()) {
                case "next":
                    return run.call(method, target, args);
                case "getStatement":
                    return statement.proxy;
                case "close":
                    try {
                        return statement.owner.call(method, target, args, run);
                    } finally {
                        run.close();
                    }
                default:
                    return statement.owner.call(method, target, args, run);
            }
        }
    }

    /**
     * One execution of a statement: its query scope and, when a time limit is set, the watchdog that
     * checks the running call once a second.
     */
    private static final class Execution implements Runnable {
        private final ConnectionHandler owner;
        private final Statement statement;
        private final QueryScope scope;
        private final ScheduledFuture<?> watchdog;
        /** Set while a call runs; callStart is written before it. */
        private volatile boolean busy;
        private volatile long callStart;
        /** Set by the watchdog; every later failure of this execution is reported with it. */
        private volatile String abortReason;

        Execution(final ConnectionHandler owner, final Statement statement) {
            this.owner = owner;
            this.statement = statement;
            this.scope = new QueryScope(owner.label, null);
            this.watchdog = owner.queryTimeoutSeconds > 0 || owner.stallTimeoutSeconds > 0
                    ? ReaperExecutorHolder.reaper.scheduleWithFixedDelay(this, 1, 1, TimeUnit.SECONDS) : null;
        }

        /** Runs one call inside the scope; the call counts as progress. */
        Object call(final Method method, final Object target, final Object[] args) throws SQLException {
            scope.trigger();
            callStart = System.nanoTime();
            busy = true;
            try (AutoCloseable entered = scope.enter()) {
                return owner.call(method, target, args, this);
            } catch (final SQLException failure) {
                throw failure;
            } catch (final Exception failure) {
                // Only the scope's restore could get here, and it throws nothing.
                throw owner.translate(failure, this);
            } finally {
                busy = false;
            }
        }

        /**
         * The watchdog: the query timeout counts from the start of the running call (execute or one
         * next()), the stall timeout from its last progress.
         */
        @Override
        public void run() {
            if (!busy || abortReason != null) {
                return;
            }
            final long now = System.nanoTime();
            if (owner.queryTimeoutSeconds > 0 && now - callStart > TimeUnit.SECONDS.toNanos(owner.queryTimeoutSeconds)) {
                abort("Die Abfrage lief laenger als das Zeitlimit von " + owner.queryTimeoutSeconds
                        + " s und wurde abgebrochen.");
            } else if (owner.stallTimeoutSeconds > 0
                    && now - scope.getLastProgress() > TimeUnit.SECONDS.toNanos(owner.stallTimeoutSeconds)) {
                abort("Die Abfrage kam " + owner.stallTimeoutSeconds + " s lang nicht voran und wurde abgebrochen.");
            }
        }

        /** Aborts the scope's source connections and cancels the statement, on the cleanup pool. */
        private void abort(final String reason) {
            abortReason = reason;
            log.warn("Query Cloud ({}): {}", owner.label, reason);
            CleanupExecutorHolder.cleanupPool.execute(() -> {
                scope.abort();
                try {
                    statement.cancel();
                } catch (final SQLException | RuntimeException e) {
                    log.debug("Die Federation-Abfrage liess sich nicht abbrechen", e);
                }
            });
        }

        void close() {
            if (watchdog != null) {
                watchdog.cancel(false);
            }
            scope.close();
        }
    }
}
