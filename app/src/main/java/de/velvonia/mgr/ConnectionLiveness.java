package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/**
 * Liveness verification for a JDBC connection.
 *
 * A connection that was used within the idle threshold is deemed good. After that, or when a verification
 * was explicitly required, the connection is checked before it is used again - either by {@code isValid()}
 * or by a probe query.
 *
 * The check runs on a watchdog thread, so a driver that blocks instead of honouring its timeout cannot
 * deadlock the caller: the caller gives up after the verification deadline and treats the connection as lost.
 */
public final class ConnectionLiveness {
    private static final Log LOG = Log.get(ConnectionLiveness.class);

    /**
     * Idle time after which the connection is verified before it is reused, when no probe query is available.
     */
    public static final long IDLE_CHECK_THRESHOLD_MILLIS = 30_000L;

    /**
     * Idle time after which the connection is verified before it is reused, when a probe query is available.
     */
    public static final long IDLE_CHECK_THRESHOLD_BLIND_CLOSE_MILLIS = 2_000L;

    /**
     * Seconds within which {@code isValid()} or the probe query has to answer.
     */
    public static final int VALIDATION_TIMEOUT_SECONDS = 2;

    /**
     * Default time the caller waits for a liveness check on the watchdog thread.
     * So a driver that honours {@link #VALIDATION_TIMEOUT_SECONDS}
     * answers long within this deadline, and a driver that does not is reported as broken via a {@code warn},
     * and the connection will be abandoned.
     */
    public static final long VALIDATION_DEADLINE_MILLIS = 2_500L;

    /**
     * Prepended to the random integer by {@link #verifyWithProbeQuery(Connection)}.
     */
    static final String PROBE_QUERY_PREFIX = "SELECT ";

    /**
     * Name of the connection, only used for log output.
     */
    private final String _label;

    /**
     * Whether a required verification uses a probe query instead of {@code isValid()}.
     */
    private final boolean _probeQueryAvailable;

    /**
     * {@code System::nanoTime} by default, or a supplied clock.
     */
    private final LongSupplier _nanoClock;

    /**
     * Idle time after which the connection has to be verified before reuse.
     */
    private final long _idleThresholdMillis;

    /**
     * Upper bound for how long the calling thread waits for the answer of the liveness check.
     */
    private final long _verificationDeadlineMillis;

    /**
     * Runs liveness checks on a watchdog thread which means the connection can be abandoned by the calling thread
     * when a driver blocks instead of honouring its timeout.
     */
    private static final ExecutorService WATCHDOG = createWatchdogPool();

    /**
     * Builds the {@link #WATCHDOG}; idle threads are reused and end after 60 seconds.
     *
     * Daemon threads, named by an incrementing counter, so a hung driver shows up individually in a thread dump.
     */
    private static ExecutorService createWatchdogPool()
    {
        // One counter per pool, so thread names stay unique for the pool's lifetime.
        final AtomicInteger threadIds = new AtomicInteger();
        final ThreadFactory factory = runnable ->
        {
            final Thread thread = new Thread(runnable, "sdl-liveness-" + threadIds.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // Core size 0 with a SynchronousQueue means a task is never queued: it goes to an idle
        // thread or a new one. A check stuck in one driver therefore never delays the check of
        // another connection. Threads stuck in a driver stay; daemon status keeps them from
        // blocking JVM exit.
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), factory);
    }

    /**
     * A liveness check on this connection is currently running inside the driver.
     * Never ask the driver again before it returns.
     */
    private final AtomicReference<Object> _probeInFlight = new AtomicReference<>();

    /**
     * Nanotime of the last time the connection was used or verified. On the beginning it is the time of the creation.
     *
     * {@code volatile}, because it is read and written from several threads.
     */
    private volatile long _lastVerifiedNanos;

    /**
     * Once true, the connection is not reusable until {@link #reset()}.
     */
    private volatile boolean _broken;

    /**
     * Once set, the next reuse check has to actually verify the connection and cannot skip it.
     */
    private volatile boolean _verifyBeforeNextUse;

    /**
     * Variant without a probe query.
     *
     * @param label only used for log output
     */
    public ConnectionLiveness(final String label)
    {
        this(label, false);
    }

    /**
     * @param label      only used for log output
     * @param probeQuery whether a required verification uses a probe query instead of {@code isValid()}.
     *                   {@code isAlive()} always uses {@code isValid()}.
     */
    public ConnectionLiveness(final String label, final boolean probeQuery)
    {
        this(label, System::nanoTime, probeQuery);
    }

    /**
     * Generates a liveness monitor, with own clock.
     */
    ConnectionLiveness(final String label, final LongSupplier nanoClock)
    {
        this(label, nanoClock, false);
    }

    /**
     * Generates a liveness monitor, with custom clock and {@link #VALIDATION_DEADLINE_MILLIS}
     */
    ConnectionLiveness(final String label, final LongSupplier nanoClock, final boolean probeQuery)
    {
        this(label, nanoClock, probeQuery, VALIDATION_DEADLINE_MILLIS);
    }

    /**
     * Generates a liveness monitor, with custom clock and custom validation timeout
     */
    ConnectionLiveness(final String label,
                       final LongSupplier nanoClock,
                       final boolean probeQuery,
                       final long verificationDeadlineMillis)
    {
        // Null label becomes "?" so log output never prints null.
        _label = label == null ? "?" : label;
        _nanoClock = nanoClock;
        _probeQueryAvailable = probeQuery;
        _verificationDeadlineMillis = verificationDeadlineMillis;
        // With a probe query the idle window is 2 s instead of 30 s.
        _idleThresholdMillis = probeQuery
            ? IDLE_CHECK_THRESHOLD_BLIND_CLOSE_MILLIS
            : IDLE_CHECK_THRESHOLD_MILLIS;
        // The idle window starts at construction, so a new connection is reused without a check
        // until the threshold passes.
        _lastVerifiedNanos = nanoClock.getAsLong();
    }

    final long idleThresholdMillis()
    {
        return _idleThresholdMillis;
    }

    /**
     * Marks the connection as just used and restarts the idle window.
     */
    public final void noteUsed()
    {
        _lastVerifiedNanos = _nanoClock.getAsLong();
    }

    /**
     * Clears all state, as for a fresh connection.
     */
    public final void reset()
    {
        _broken = false;
        _verifyBeforeNextUse = false;
        // Drops the claim even if an earlier check is still inside the driver. That check releases
        // only its own token, so it cannot free a claim taken later.
        _probeInFlight.set(null);
        _lastVerifiedNanos = _nanoClock.getAsLong();
    }

    public final void markBroken()
    {
        _broken = true;
    }

    public final boolean isBroken()
    {
        return _broken;
    }

    public final void requireVerification()
    {
        _verifyBeforeNextUse = true;
    }

    public final boolean isVerificationRequired()
    {
        return _verifyBeforeNextUse;
    }

    /**
     * Milliseconds since the connection was last used or verified alive.
     */
    public final long idleMillis()
    {
        // Subtraction before division tolerates wrap-around of nanoTime. Division truncates, so
        // 1_999_999 ns gives 1 ms.
        return (_nanoClock.getAsLong() - _lastVerifiedNanos) / 1_000_000L;
    }

    /**
     * Whether the caller may hand this connection out again. Verifies the connection
     * only when it has been idle for at least the idle threshold, or when a verification is required.
     */
    public final boolean isReusable(final Connection connection)
    {
        if (connection == null || _broken) return false;
        if (isKnownClosed(connection)) return false;
        // The check is skipped only while idle time is strictly below the threshold. At exactly
        // the threshold the connection is verified.
        if (!_verifyBeforeNextUse && idleMillis() < _idleThresholdMillis) return true;
        // The probe query is used only for an explicitly required verification. An idle-triggered
        // check always uses isValid().
        return verify(connection, _verifyBeforeNextUse && _probeQueryAvailable);
    }

    public final boolean isAlive(final Connection connection)
    {
        if (connection == null) return false;
        if (isKnownClosed(connection)) return false;
        // Ignores the broken flag and the idle window, and always asks the driver through
        // isValid().
        return verify(connection, false);
    }

    /**
     * Re-arms the idle window and clears a pending {@link #requireVerification()}, unless the connection is broken.
     */
    private void markVerified()
    {
        // A check that answers after its deadline already marked the connection broken; returning
        // here keeps that late success from re-arming the idle window of a connection the caller
        // has abandoned.
        if (_broken) return;
        _verifyBeforeNextUse = false;
        noteUsed();
    }

    /**
     * Runs the check on a {@link #WATCHDOG} thread and waits at most the verification deadline for it.
     */
    private boolean verify(final Connection connection, final boolean useProbeQuery)
    {
        final Object token = new Object();
        // The token's identity marks which check owns the in-flight slot. Every release uses
        // compareAndSet with this token, so a late finishing check cannot clear a slot that
        // reset() freed and a newer check claimed.
        if (!_probeInFlight.compareAndSet(null, token))
        {
            // The previous check is still inside the driver, asking it again would only
            // multiply the stuck callers. Not believing the connection alive is the safe answer.
            LOG.debug("A liveness check on {} is still pending in the driver - treating the connection as lost without asking again", _label);
            return false;
        }
        final Future<Boolean> result;
        try
        {
            result = WATCHDOG.submit(() -> this.runProbe(connection, useProbeQuery, token));
        }
        catch (final RejectedExecutionException e)
        {
            // The pool is unbounded; this cannot happen unless it was shut down.
            _probeInFlight.compareAndSet(token, null);
            LOG.warn("Could not start the liveness check for {} - keeping the connection", _label, e);
            return true;
        }
        try
        {
            // A driver that honours its own timeout is long done within the deadline. When it expires,
            // the driver is not honouring its timeout, so the connection is no longer believed alive.
            return Boolean.TRUE.equals(result.get(_verificationDeadlineMillis, TimeUnit.MILLISECONDS));
        }
        catch (final TimeoutException e)
        {
            // Marked broken so isReusable() keeps rejecting the connection until reset(), even if
            // the driver answers later.
            markBroken();
            LOG.warn("The liveness check on {} did not answer within {} ms - the driver is not honouring its own timeout. " +
                "The connection is treated as lost and will be replaced.",
                _label,
                _verificationDeadlineMillis);
            return false;
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
            LOG.debug("Interrupted while checking the connection to {}", _label, e);
            return false;
        }
        catch (final ExecutionException e)
        {
            // The check handles driver exceptions itself; anything reaching here is unexpected.
            LOG.warn("The liveness check on {} ended unexpectedly - the connection will be replaced",
                _label,
                e.getCause() == null ? e : e.getCause());
            return false;
        }
    }

    private boolean runProbe(final Connection connection, final boolean useProbeQuery, final Object token)
    {
        // Drivers may load classes through the context class loader; use the connection's own
        // class loader while the check runs.
        final Thread thread = Thread.currentThread();
        final ClassLoader previousContextClassLoader = thread.getContextClassLoader();
        try
        {
            // Restored in the finally block so the pooled thread does not keep the driver's class
            // loader for later tasks.
            thread.setContextClassLoader(connection.getClass().getClassLoader());
            return useProbeQuery ? verifyWithProbeQuery(connection) : verifyWithIsValid(connection);
        }
        finally
        {
            thread.setContextClassLoader(previousContextClassLoader);
            // Released in finally so the slot is freed on every outcome, including an Error thrown
            // by the driver.
            _probeInFlight.compareAndSet(token, null);
        }
    }

    /**
     * The outcome of {@code isValid()} is taken at face value. A driver without {@code isValid()} is trusted;
     * other failures count against the connection.
     */
    private boolean verifyWithIsValid(final Connection connection)
    {
        try
        {
            // The driver timeout of 2 s lies below the default deadline of 2500 ms, so a driver
            // that honours it answers before the caller gives up.
            final boolean valid = connection.isValid(VALIDATION_TIMEOUT_SECONDS);
            if (valid) markVerified();
            else
            {
                LOG.info("Connection to {} is no longer alive (idle {} ms) - it will be replaced",
                    _label,
                    idleMillis());
            }
            return valid;
        }
        catch (final SQLFeatureNotSupportedException e)
        {
            LOG.debug("Driver of {} does not implement isValid() - relying on isClosed()", _label, e);
            // Re-arming the idle window stops every later reuse from asking the driver again once
            // the threshold has passed.
            markVerified();
            return true;
        }
        catch (final UnsupportedOperationException e)
        {
            LOG.debug("Driver of {} answers isValid() with UnsupportedOperationException - relying on isClosed()", _label, e);
            markVerified();
            return true;
        }
        catch (final AbstractMethodError e)
        {
            LOG.debug("Driver of {} predates JDBC 4 (no isValid()) - relying on isClosed()", _label, e);
            markVerified();
            return true;
        }
        catch (final SQLException | RuntimeException e)
        {
            // Neither re-arms the idle window nor marks the connection broken, so the next reuse
            // check verifies again.
            LOG.info("Validating the connection to {} failed - it will be replaced", _label, e);
            return false;
        }
    }

    /**
     * Verifies the connection by {@code SELECT n} for a new random {@code n}.
     * <pre>{@code
     * SELECT 424242
     * }</pre>
     *
     * The answer has to be exactly {@code n}; any other value means the driver's message stream is out of step.
     */
    private boolean verifyWithProbeQuery(final Connection connection)
    {
        // Fresh value per call in 1..999_999_999 (the upper bound is exclusive), so an answer left
        // over from an earlier query cannot match. For example "SELECT 424242" must return 424242.
        final int token = ThreadLocalRandom.current().nextInt(1, 1_000_000_000);
        final String sql = PROBE_QUERY_PREFIX + token;
        try (Statement statement = connection.createStatement())
        {
            applyProbeTimeout(statement);
            try (ResultSet resultSet = statement.executeQuery(sql))
            {
                if (!resultSet.next())
                {
                    // A server returning no row to "SELECT <n>" is too broken to keep using anyway.
                    LOG.info("Verification query on {} returned no row - the connection will be replaced", _label);
                    return false;
                }
                // A non-numeric answer may make getInt() throw, which the catch below turns into
                // false.
                final int answer = resultSet.getInt(1);
                if (answer != token)
                {
                    LOG.warn("Verification query on {} answered with {} instead of {} - the message stream is out of step, the connection will be replaced",
                        _label,
                        answer,
                        token);
                    return false;
                }
            }
        }
        catch (final SQLException | RuntimeException e)
        {
            LOG.info("Verification query on {} failed - the connection will be replaced", _label, e);
            return false;
        }
        // Reached only after the result set and statement are closed and the answer matched.
        markVerified();
        return true;
    }

    /**
     * Limits the probe query to {@link #VALIDATION_TIMEOUT_SECONDS} where the driver supports it.
     */
    private void applyProbeTimeout(final Statement statement)
    {
        try
        {
            statement.setQueryTimeout(VALIDATION_TIMEOUT_SECONDS);
        }
        catch (final SQLException | RuntimeException | AbstractMethodError e)
        {
            LOG.debug("Driver of {} does not accept a query timeout for the verification query", _label, e);
        }
    }

    /**
     * Whether the connection is null, closed, or cannot tell whether it is closed.
     */
    public static boolean isKnownClosed(final Connection connection)
    {
        if (connection == null) return true;
        try
        {
            return connection.isClosed();
        }
        catch (final SQLException | RuntimeException e)
        {
            LOG.debug("isClosed() failed - treating the connection as closed", e);
            // A failing isClosed() counts as closed, so callers drop the connection without
            // running a check.
            return true;
        }
    }

    /**
     * Whether the failure describes the physical connection being gone (as opposed to the server rejecting the query).
     *
     * Looks through the cause chain for a {@link SQLNonTransientConnectionException}, an SQL state of class
     * {@code 08} or a known communication failure message.
     */
    public static boolean looksLikeConnectionLoss(final Throwable error)
    {
        Throwable current = error;
        while (current != null)
        {
            if (current instanceof SQLNonTransientConnectionException)
            {
                return true;
            }
            if (current instanceof SQLException)
            {
                final String sqlState = ((SQLException) current).getSQLState();
                // SQL state class 08 is the standard class for connection exceptions.
                if (sqlState != null && sqlState.startsWith("08"))
                {
                    return true;
                }
            }
            final String message = current.getMessage();
            if (message != null && (message.contains("Connection not open")
                || message.contains("Communication link failure")))
            {
                return true;
            }
            // Stops when getCause() returns the exception itself, which would otherwise loop
            // forever.
            if (current.getCause() == current)
            {
                break;
            }
            current = current.getCause();
        }
        return false;
    }
}
