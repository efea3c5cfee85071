package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Diagnostic wrapper around a source {@link Connection}: logs every SQL string passed to
 * {@code prepareStatement} or {@code prepareCall} at INFO level and wraps the returned statements.
 */
public final class LoggingConnectionHandler implements InvocationHandler {

    private static final Log log = Log.get(LoggingConnectionHandler.class);

    // The wrapped connection
    private final Connection connection;
    // Source name for the log lines
    final String sourceName;

    private LoggingConnectionHandler(final Connection connection, final String sourceName) {
        this.connection = connection;
        this.sourceName = sourceName;
    }

    /**
     * Wraps a connection so the SQL of prepared and callable statements is logged at INFO level.
     */
    public static Connection wrap(final Connection connection, final String sourceName) {
        // Null is passed through, so callers get null back rather than a proxy.
        if (connection == null) {
            return null;
        }
        // The proxy implements only Connection, so casts to driver-specific connection types fail
        // on it.
        return (Connection) Proxy.newProxyInstance(LoggingConnectionHandler.class.getClassLoader(),
                new Class<?>[] { Connection.class }, new LoggingConnectionHandler(connection, sourceName));
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        // Object methods are answered by the proxy itself and never forwarded. equals and hashCode
        // use proxy identity, so two wrappers of the same connection are not equal.
        if (method.getDeclaringClass() == Object.class) {
            return switch (method.getName()) {
                case "equals" -> proxy == (args == null ? null : args[0]);
                case "hashCode" -> System.identityHashCode(proxy);
                default -> "SqlLoggingConnection[" + sourceName + " -> " + connection + "]";
            };
        }

        final String name = method.getName();
        // The call is forwarded before anything is logged, so a prepare the driver rejects throws
        // its exception and logs nothing.
        final Object result = invokeTarget(method, connection, args);

        // A plain statement has no SQL yet and is wrapped with null.
        if ("createStatement".equals(name) && result instanceof Statement) {
            return wrapStatement((Statement) result, method.getReturnType(), null);
        }
        if (("prepareStatement".equals(name) || "prepareCall".equals(name))
                && result instanceof Statement && args != null && args.length > 0 && args[0] instanceof String) {
            final String sql = (String) args[0];
            logSql(sql);
            return wrapStatement((Statement) result, method.getReturnType(), sql);
        }
        return result;
    }

    /** Wraps a statement in a proxy of the statement interface matching the return type and the SQL. */
    private Statement wrapStatement(final Statement statement, final Class<?> returnType, final String sql) {
        Class<?> iface = Statement.class;
        if (Statement.class.isAssignableFrom(returnType)) {
            iface = returnType;
        }
        final Class<?>[] interfaces;
        // CallableStatement is checked before PreparedStatement because it extends it. Without SQL
        // the proxy falls back to Statement. Each proxy implements exactly one interface.
        if (sql != null && CallableStatement.class.isAssignableFrom(iface)) {
            interfaces = new Class<?>[] { CallableStatement.class };
        } else if (sql != null && PreparedStatement.class.isAssignableFrom(iface)) {
            interfaces = new Class<?>[] { PreparedStatement.class };
        } else {
            interfaces = new Class<?>[] { Statement.class };
        }
        return (Statement) Proxy.newProxyInstance(LoggingConnectionHandler.class.getClassLoader(), interfaces,
                new StatementLoggingHandler(this, statement, sql));
    }

    /**
     * Logs one SQL statement.
     */
    final void logSql(final String sql) {
        log.info("Quelle {}: SQL {}", sourceName, sql);
    }

    /**
     * Performs the call on the delegate, re-raising its exception unwrapped (a proxy must throw the driver's
     * exception, not an {@link InvocationTargetException}).
     */
    private static Object invokeTarget(final Method method, final Object target, final Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            // A missing cause rethrows the wrapper itself, so no failure is lost.
            final Throwable cause = e.getCause();
            throw sneakyThrow(cause == null ? e : cause);
        } catch (final IllegalAccessException e) {
            // Rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Statement of a logged connection: logs the SQL passed to {@code execute*} or {@code addBatch(String)}
     * (plain statements; prepared ones were logged when prepared) and passes every call on.
     */
    private static final class StatementLoggingHandler implements InvocationHandler {

        private final LoggingConnectionHandler owner;
        private final Statement statement;
        // SQL of a prepared or callable statement, null for a plain one
        private final String sql;

        StatementLoggingHandler(final LoggingConnectionHandler owner, final Statement statement, final String sql) {
            this.owner = owner;
            this.statement = statement;
            this.sql = sql;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == (args == null ? null : args[0]);
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "SqlLoggingStatement[" + owner.sourceName + (sql == null ? "" : ": " + sql) + "]";
                };
            }
            final String name = method.getName();
            // Logged before the call, so SQL the source rejects shows up in the log too.
            if ((name.startsWith("execute") || "addBatch".equals(name))
                    && args != null && args.length > 0 && args[0] instanceof String) {
                owner.logSql((String) args[0]);
            }
            return invokeTarget(method, statement, args);
        }
    }
}
