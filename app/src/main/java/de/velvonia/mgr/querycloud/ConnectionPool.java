package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.mgr.FreeEditionGuard;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A small, lazy JDBC connection pool for one query cloud source.
 *
 * <p>The pool opens at most {@code maxSize} physical connections; a caller that asks for a connection while
 * the limit is reached waits up to the acquire timeout instead of opening another one. Connections are opened
 * lazily, reused, and closed after a configurable idle window.</p>
 *
 * <p>Every connection the pool opens is switched to auto-commit and read-only; a driver that does not accept
 * either setting is tolerated.</p>
 *
 * <p>{@link #abortBorrowed()} and {@link #close()} abort borrowed connections on the cleanup pool and wait a
 * bounded time for the aborts to finish. See {@link #abortQuietly(Connection)}.</p>
 */
public final class ConnectionPool implements AutoCloseable {

    private static final Log log = Log.get(ConnectionPool.class);

    private final String sourceName;
    private final ServerReference server;
    /** The namespace the connections are opened in; may be {@code null}. */
    private final String namespace;
    private final ConnectionBridge connectionProvider;

    private final int maxSize;
    /** How long a caller waits for a free connection when the pool is exhausted, in nanoseconds. */
    private final long acquireTimeoutNanos;
    /**
     * The idle window in nanoseconds - how long a returned connection may sit unused before it is closed.
     * Zero means no eviction.
     */
    private final long idleTimeoutNanos;

    /**
     * Guards idleConnections, borrowed, openCount and closed. No driver call (open, validate,
     * close, abort) is made while it is held, so a slow or hung server never blocks the other
     * borrowers of this pool.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled whenever a connection is parked or a slot is freed. A woken borrower always
     * re-checks the pool state, so a spurious or stolen wake-up only costs another loop.
     */
    private final Condition available = lock.newCondition();
    /**
     * Returns are appended at the tail and borrowers take from the tail, so the deque stays
     * ordered by return time with the oldest at the head. evictIdle relies on that order to stop
     * at the first entry still inside its window.
     */
    private final Deque<IdleConnection> idleConnections = new ArrayDeque<>();
    /** The future of the per-pool idle-eviction task, or {@code null} when no eviction is scheduled. */
    private volatile ScheduledFuture<?> reaperTask;
    /**
     * The leases handed out and not yet returned. Tracked so {@link #close()} and {@link #abortBorrowed()} can
     * reach a query that is running right now.
     */
    private final Set<SourceConnectionLease> borrowed = new LinkedHashSet<>();
    /**
     * Physical connections currently counted against {@link #maxSize}: the idle set plus the borrowed set,
     * plus any slot reserved by a thread that is about to open a connection outside the lock.
     */
    private int openCount;
    /**
     * Never cleared once set: borrowing then fails, and returned connections are closed instead of
     * parked.
     */
    private boolean closed;

    /** Number of physical logins issued over the pool's lifetime - exposed for tests and diagnostics. */
    private final AtomicInteger loginCount = new AtomicInteger();

    /**
     * Creates a pool for a source; no connection is opened until a query first asks for one.
     *
     * @param namespace    the namespace to open every connection in; may be {@code null}
     * @param maxSize      the per-source driver-connection limit (4 if not positive)
     * @param idleTimeoutS how long a returned connection may stay unused before it is closed, in seconds
     */
    public ConnectionPool(final String sourceName, final ServerReference server, final String namespace,
            final ConnectionBridge connectionProvider,
            final int maxSize, final int acquireTimeoutS, final int idleTimeoutS) {
        if (connectionProvider == null) {
            throw new IllegalArgumentException("ISourceConnectionProvider is required");
        }
        this.sourceName = sourceName == null || sourceName.isEmpty() ? "?" : sourceName;
        this.server = server == null ? ServerReference.normalize(null) : server;
        this.namespace = namespace;
        this.connectionProvider = connectionProvider;
        // A non-positive limit falls back to 4 connections.
        this.maxSize = maxSize <= 0 ? 4 : maxSize;
        // A negative acquire timeout falls back to 30 seconds. Zero is kept and makes an exhausted
        // pool fail without waiting.
        final int acquireS = acquireTimeoutS < 0 ? 30 : acquireTimeoutS;
        // Multiplied as long so large values do not overflow int: 30 s gives 30_000_000_000 ns.
        this.acquireTimeoutNanos = acquireS * 1_000_000_000L;
        // Zero (or below) means no eviction - a returned connection then stays idle until the pool closes.
        this.idleTimeoutNanos = idleTimeoutS <= 0 ? 0L : TimeUnit.SECONDS.toNanos(idleTimeoutS);

        // Eviction is active rather than lazy: a returned connection is closed at the end of its idle window
        // even if nothing ever borrows this source again.
        if (idleTimeoutS > 0) {
            // Sweeps run at a quarter of the idle window and at least once a second. A 60 s window
            // sweeps every 15 s, so a returned connection is closed between 60 and 75 s after its
            // return. A 3 s window gives 3 / 4 = 0, which is raised to 1 s.
            final long intervalS = Math.max(1, idleTimeoutS / 4);
            final ConnectionPool self = this;
            // The scheduled task keeps this pool reachable until close() cancels it.
            reaperTask = ReaperExecutorHolder.reaper.scheduleWithFixedDelay(() -> self.evictIdle(),
                    intervalS, intervalS, TimeUnit.SECONDS);
        }
    }

    /** Returns the source this pool serves. */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Borrows a connection for a short-lived work unit.
     *
     * @param purpose why the connection is wanted; a schema build that runs out of slots gets its own error
     *                message
     * @throws QueryCloudException {@code SOURCE_OFFLINE} or a license error if a connection can not be opened,
     *         {@code RESOURCE_EXHAUSTED} if the limit stays reached for the whole acquire timeout or the pool
     *         is closed
     */
    public SourceConnectionLease borrow(final StatementPurpose purpose) throws QueryCloudException {
        // The acquire timeout is one deadline for the whole loop: every retry after a broken candidate
        // spends out of the same budget instead of restarting the clock.
        return borrowUntil(System.nanoTime() + acquireTimeoutNanos, purpose);
    }

    /**
     * Borrows a connection against a fixed deadline (see {@link #borrow(StatementPurpose)}).
     *
     * <p>When an idle connection turns out to be broken (or idle past the window) it is closed, its slot is
     * freed, and the loop goes round again.</p>
     *
     * @param deadlineNanos    the acquire deadline in {@link System#nanoTime()}
     * @param purpose          why the connection is wanted (see {@link #borrow(StatementPurpose)})
     * @throws QueryCloudException {@code SOURCE_OFFLINE} or a license error if a connection can not be opened,
     *         {@code RESOURCE_EXHAUSTED} if the limit stays reached until the deadline or the pool is closed
     */
    private SourceConnectionLease borrowUntil(final long deadlineNanos, final StatementPurpose purpose)
            throws QueryCloudException {
        while (true) {
            final Connection candidate;
            // idle connections past their window are discarded and the loop reaches for another one
            final boolean idleExpired;
            boolean reserved = false;     // a slot was reserved for opening a fresh connection
            lock.lock();
            try {
                if (closed) {
                    throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, sourceName,
                            "Die Quelle " + sourceName + " steht nicht mehr zur Verfuegung (die Query Cloud wurde geschlossen).", null);
                }
                // Prefer the most recently returned idle connection; one idle past its window is discarded.
                final IdleConnection popped = idleConnections.pollLast();
                candidate = popped == null ? null : popped.connection();
                idleExpired = candidate != null && idleTimeoutNanos > 0
                        && System.nanoTime() - popped.idleSince() >= idleTimeoutNanos;
                if (candidate == null) {
                    // openCount counts reserved slots too, so concurrent borrowers can never open
                    // more than maxSize connections between them.
                    if (openCount < maxSize) {
                        // Reserve a slot whose physical connection is opened outside the pool lock further down.
                        openCount++;
                        reserved = true;
                    } else {
                        // At the limit with nothing idle and no slot free: the caller waits here rather than
                        // opening another connection. A returned connection - or a freed slot - signals the
                        // condition.
                        final long waitNanos = deadlineNanos - System.nanoTime();
                        if (waitNanos <= 0) {
                            throw exhaustedError(purpose);
                        }
                        try {
                            // awaitNanos may return early or spuriously. The continue below
                            // recomputes the remaining time from the same deadline.
                            available.awaitNanos(waitNanos);
                        } catch (final InterruptedException e) {
                            // Restores the interrupt flag for the caller before failing.
                            Thread.currentThread().interrupt();
                            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, sourceName,
                                    "Der Zugriff auf die Quelle " + sourceName + " wurde abgebrochen.", e);
                        }
                        // Woken: re-check the pool - closed, a returned connection, or a free slot.
                        continue;
                    }
                }
            } finally {
                lock.unlock();
            }

            if (reserved) {
                // The reserved slot belongs to this thread until lend registers the lease.
                // openConnection frees it on failure and lend frees it if the pool closed
                // meanwhile, so no path leaks a slot.
                return lend(openConnection());  // opened without the pool lock
            }
            // An idle-expired connection is closed and its slot freed before trying again.
            if (idleExpired) {
                log.debug("Discarding an idle-expired pooled connection for query cloud source {}", sourceName);
                // The popped candidate still holds its slot in openCount; the slot is only given
                // back after the close.
                closeQuietly(candidate);
                releaseSlot();
                continue;
            }
            // A returned connection may have been closed server-side while idle: validate it, else discard
            // it and take the next candidate.
            if (isUsable(candidate)) {
                return lend(candidate);
            }
            log.debug("Discarding a stale pooled connection for query cloud source {}", sourceName);
            closeQuietly(candidate);
            releaseSlot();
        }
    }

    /**
     * Builds the exhaustion error for a caller that did not get a slot, including the pool's current numbers.
     */
    private QueryCloudException exhaustedError(final StatementPurpose purpose) {
        // The counts come from a separate lock round taken after the failed check, so they can
        // differ from the state that caused the failure. open - borrowed - idle is the number of
        // slots reserved by threads still opening a connection: limit 4 with 2 borrowed, 1 idle
        // and openCount 4 gives 1 in progress.
        final int borrowedNow;
        final int idle;
        final int open;
        lock.lock();
        try {
            borrowedNow = borrowed.size();
            idle = idleConnections.size();
            open = openCount;
        } finally {
            lock.unlock();
        }
        // Clamped at zero so the message never shows a negative count.
        final int connecting = Math.max(0, open - borrowedNow - idle);
        final String detail = "maximal " + maxSize + ", davon " + borrowedNow + " in Benutzung, " + idle + " frei, "
                + connecting + " im Aufbau";
        final String message;
        // A schema build needs only one connection per source, so its message points at whatever
        // else holds the slots.
        if (purpose == StatementPurpose.SCHEMA_BUILD) {
            message = "Die Quelle " + sourceName + " war beim Aufbau des Query-Cloud-Schemas nicht zu bekommen"
                    + " (" + detail + "). Der Aufbau braucht nur eine einzige Verbindung je Quelle - es haelt"
                    + " sie also etwas anderes fest (eine noch laufende Abfrage oder ein haengender Verbindungsaufbau).";
        } else {
            message = "Zu viele gleichzeitige Zugriffe auf Quelle " + sourceName + " (" + detail + "). "
                    + "Bitte die Abfrage vereinfachen oder das Limit in den Query-Cloud-Einstellungen erhoehen.";
        }
        log.warn("Query cloud source {} is exhausted ({}), purpose={}", sourceName, detail, purpose);
        return new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, sourceName, message, null);
    }

    /**
     * Opens a physical connection and switches it to auto-commit and read-only. Called without the pool lock
     * by the thread that reserved its slot.
     */
    private Connection openConnection() throws QueryCloudException {
        // The caller has already reserved a slot. Every exception path below closes any
        // half-opened connection and frees that slot exactly once, so callers must not free it
        // again.
        Connection connection = null;
        try {
            connection = connectionProvider.openConnection(server, namespace);
            if (connection == null) {
                throw new QueryCloudException(ErrorCode.SOURCE_OFFLINE, sourceName,
                        "Quelle " + sourceName + " ist nicht erreichbar: der Server-Eintrag " + server.describe()
                                + " liefert keine Verbindung.", null);
            }
            // Auto-commit and read-only are requested; a driver that refuses either is tolerated.
            try {
                if (!connection.getAutoCommit()) {
                    connection.setAutoCommit(true);
                }
            } catch (final SQLException | RuntimeException e) {
                log.debug("Source {} does not accept setAutoCommit(true) - continuing", sourceName, e);
            }
            try {
                connection.setReadOnly(true);
            } catch (final SQLException | RuntimeException e) {
                log.debug("Source {} does not support read-only connections - continuing", sourceName, e);
            }
            // Counts only logins that produced a connection with the settings applied; failed
            // opens are not counted.
            final int loginNumber = loginCount.incrementAndGet();
            log.debug("Opened physical connection #{} for query cloud source {} (server={}, namespace={})",
                    loginNumber, sourceName, server.describe(), namespace);
            return connection;
        } catch (final QueryCloudException e) {
            closeQuietly(connection);
            releaseSlot();
            // A license block reported under another error code is turned into a license error.
            if (e.getErrorCode() != ErrorCode.LICENSE_BLOCKED && QueryCloudLicense.isLicenseBlocked(e)) {
                throw licenseError(e);
            }
            // A LICENSE_BLOCKED error whose cause is a free-edition rejection is rebuilt from that
            // cause. Any other LICENSE_BLOCKED error is rethrown unchanged.
            final boolean licenseInside = e.getErrorCode() == ErrorCode.LICENSE_BLOCKED
                    && FreeEditionGuard.isFreeEditionRejection(e.getCause());
            if (licenseInside) {
                // the license error is built from the free-edition rejection itself
                throw licenseError(e.getCause());
            }
            throw e;
        } catch (final SQLException | RuntimeException e) {
            closeQuietly(connection);
            releaseSlot();
            // A rejection by the free-edition enforcement is reported as a license error, not as an offline source.
            if (QueryCloudLicense.isLicenseBlocked(e)) {
                throw licenseError(e);
            }
            log.error("Opening a connection for query cloud source {} (server={}) failed",
                    sourceName, server.describe(), e);
            final String message = "Quelle " + sourceName + " ist nicht erreichbar ("
                    + Redact.scrub(String.valueOf(e.getMessage())) + "). Die uebrigen Quellen bleiben nutzbar.";
            throw new QueryCloudException(ErrorCode.SOURCE_OFFLINE, sourceName, message, e);
        }
    }

    /**
     * Builds the license-block error for this source (see {@link QueryCloudLicense}).
     */
    private QueryCloudException licenseError(final Throwable cause) {
        log.warn("Query cloud source {} (server={}) was rejected by the free edition enforcement",
                sourceName, server.describe(), cause);
        return QueryCloudLicense.licenseBlockedError(sourceName, getServerName(), cause);
    }

    /** The server name for the free-edition notice; tolerant against a missing reference. */
    private String getServerName() {
        return server == null ? null : server.getName();
    }

    /**
     * Wraps a physical connection into a lease and registers it as borrowed. If the pool was closed meanwhile,
     * the connection is closed and its slot freed instead.
     */
    private SourceConnectionLease lend(final Connection connection)
            throws QueryCloudException {
        // Built before taking the lock, so the lock is held only for the bookkeeping.
        final SourceConnectionLease lease = new SourceConnectionLease(this, connection, sourceName);
        lock.lock();
        final boolean poolClosed;
        try {
            poolClosed = closed;
            if (poolClosed) {
                // The pool was closed while this connection was being obtained: its slot goes back to the
                // accounting, and the caller gets the closed error.
                openCount--;
                available.signal();
            } else {
                borrowed.add(lease);
            }
        } finally {
            lock.unlock();
        }
        if (poolClosed) {
            closeQuietly(connection);
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, sourceName,
                    "Die Quelle " + sourceName + " steht nicht mehr zur Verfuegung (die Query Cloud wurde geschlossen).", null);
        }
        final QueryScope scope = QueryScope.current();
        // Without a current query scope the lease is returned unregistered. A registered lease is
        // unregistered again in release or abortStatements.
        if (scope != null && !scope.register(lease)) {
            // The current query scope no longer accepts the lease: abort it and fail.
            lease.detach();
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, sourceName,
                    "Die Abfrage wurde abgebrochen; auf die Quelle " + sourceName + " wird nicht mehr zugegriffen.", null);
        }
        return lease;
    }

    /**
     * Returns a lease: parks its connection in the idle set, or closes it when the pool is closed or when
     * {@code reusable} is set and the connection is already closed. Called by {@link SourceConnectionLease}.
     */
    final void release(final SourceConnectionLease lease, final boolean reusable) {
        // Unregister from the query scope before the connection can be handed out again.
        final QueryScope scope = lease.getReleaseHandle();
        if (scope != null) {
            scope.unregister(lease);
        }
        final Connection connection = lease.getPhysical();
        final boolean pooledReusable = !(reusable && isDead(connection));
        lock.lock();
        final boolean discard;
        try {
            borrowed.remove(lease);
            // Close the connection when the pool is gone or when it is unusable; otherwise it parks in the
            // idle set, stamped with its return time (its window starts now, not at its first open).
            discard = closed || !pooledReusable;
            if (discard) {
                openCount--;
            } else {
                idleConnections.addLast(new IdleConnection(connection, System.nanoTime()));
            }
            // One signal suffices because a return frees exactly one parked connection or one
            // slot.
            available.signal();
        } finally {
            lock.unlock();
        }
        if (discard) {
            // Closed only after the lock is released.
            closeQuietly(connection);
        }
    }

    /**
     * Removes an aborted lease from the pool, then cancels its statements and aborts its physical connection
     * on the cleanup pool.
     *
     * @return a future that completes once the statements are cancelled (best-effort) and the connection is
     *     aborted or closed; failures are logged
     */
    final Future<?> abortStatements(final SourceConnectionLease lease, final List<Statement> statements) {
        final QueryScope scope = lease.getReleaseHandle();
        if (scope != null) {
            scope.unregister(lease);
        }
        lock.lock();
        try {
            // openCount only drops while the lease is still registered, so a lease already
            // released or aborted never frees a second slot. The aborted connection never returns
            // to the idle set.
            if (borrowed.remove(lease)) {
                openCount--;
            }
            // wake a waiting borrower: a slot may be free again
            available.signal();
        } finally {
            lock.unlock();
        }
        final Connection connection = lease.getPhysical();
        // Cancel the statements first (best-effort), then abort the connection; the future completes after
        // the abort.
        return CleanupExecutorHolder.cleanupPool.submit(() -> {
            try {
                for (final Statement statement : statements) {
                    try {
                        statement.cancel();
                    } catch (final SQLFeatureNotSupportedException e) {
                        log.debug("Driver of source {} does not support Statement.cancel() - relying on close()", sourceName, e);
                    } catch (final AbstractMethodError e) {
                        log.debug("Driver of source {} predates JDBC 4 (no Statement.cancel()) - relying on close()", sourceName, e);
                    } catch (final SQLException | RuntimeException e) {
                        log.debug("Statement.cancel() failed for source {} - relying on close()", sourceName, e);
                    }
                }
            } finally {
                // The abort runs even if a cancel throws something not caught above.
                abortQuietly(connection);
            }
        });
    }

    /**
     * Waits - at most two seconds in total - until a batch of aborts is done. Aborts still running after that
     * continue in the background.
     */
    static void awaitAborts(final Collection<Future<?>> drains) {
        if (drains.isEmpty()) {
            return;
        }
        // One two-second budget is shared by all futures, not granted to each. If the first drain
        // takes 1.5 s, the second gets 0.5 s; once the budget is spent, the rest are not waited
        // for.
        final long deadline = System.nanoTime() + 2000000000L;
        for (final Future<?> drain : drains) {
            final long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                log.warn("Der Abbruch der Quellverbindungen brauchte laenger als {} ms - er laeuft im Hintergrund weiter", 2000L);
                return;
            }
            try {
                drain.get(remaining, TimeUnit.NANOSECONDS);
            } catch (final TimeoutException e) {
                log.warn("Der Abbruch einer Quellverbindung ist nach {} ms noch nicht durch - er laeuft im Hintergrund weiter", 2000L, e);
                return;
            } catch (final InterruptedException e) {
                log.debug("Das Warten auf den Abbruch der Quellverbindungen wurde unterbrochen", e);
                // The flag is restored and waiting stops; the aborts themselves keep running.
                Thread.currentThread().interrupt();
                return;
            } catch (final ExecutionException | CancellationException e) {
                // drains swallow their own failures - defensive only
                log.debug("Das Beenden einer Quellverbindung endete unerwartet", e);
            }
        }
    }

    /**
     * Aborts every connection currently handed out (cancel plus abort) so a query running against this
     * source unblocks and stops, and waits a bounded time for the aborts to finish.
     *
     * @return the number of connections it aborted
     */
    public int abortBorrowed() {
        final List<SourceConnectionLease> leases;
        lock.lock();
        try {
            // Copied under the lock because each detached lease removes itself from borrowed, and
            // iterating the live set would fail. The copy also fixes the count returned.
            leases = new ArrayList<>(borrowed);
        } finally {
            lock.unlock();
        }
        final List<Future<?>> drains = new ArrayList<>(leases.size());
        for (final SourceConnectionLease lease : leases) {
            drains.add(lease.detach());
        }
        awaitAborts(drains);
        if (!leases.isEmpty()) {
            log.info("Aborted {} borrowed connection(s) of query cloud source {}", leases.size(), sourceName);
        }
        return leases.size();
    }

    @Override
    public void close() {
        final List<IdleConnection> idle;
        final List<SourceConnectionLease> leased;
        lock.lock();
        try {
            // A second close returns at once; only the first call does the cleanup.
            if (closed) {
                return;
            }
            closed = true;
            idle = new ArrayList<>(idleConnections);
            idleConnections.clear();
            // Only the idle slots are given back here. Borrowed slots are freed as their leases
            // are aborted or released.
            openCount -= idle.size();
            leased = new ArrayList<>(borrowed);
            // the waiters wake up and find the pool closed
            available.signalAll();
        } finally {
            lock.unlock();
        }
        ScheduledFuture<?> reaper;
        if ((reaper = reaperTask) != null) {
            reaperTask = null;
            reaper.cancel(false);      // a running sweep sees closed and stops too
        }
        // Idle connections have no running query: they are closed synchronously.
        for (IdleConnection idleEntry : idle) {
            // Closed outside the lock, after closed is set, so no borrower can pick them up again.
            closeQuietly(idleEntry.connection());
        }
        // Borrowed connections may carry a running query: they are aborted on the cleanup pool, and the wait
        // for the aborts is bounded.
        final List<Future<?>> drains = new ArrayList<>(leased.size());
        for (SourceConnectionLease lease : leased) {
            drains.add(lease.detach());
        }
        awaitAborts(drains);
        log.debug("Closed connection pool of query cloud source {} ({} idle, {} borrowed, {} logins in total)",
                sourceName, idle.size(), leased.size(), loginCount.get());
    }

    /** {@code true} if the connection is {@code null}, closed, or its state can not be read. */
    private boolean isDead(final Connection connection) {
        // Null counts as dead, and so does a connection whose state cannot be read.
        if (connection == null) {
            return true;
        }
        try {
            return connection.isClosed();
        } catch (final SQLException | RuntimeException e) {
            log.debug("isClosed() failed for a pooled connection of {} - discarding it", sourceName, e);
            return true;
        }
    }

    public int getBorrowedCount() {
        lock.lock();
        try {
            return borrowed.size();
        } finally {
            lock.unlock();
        }
    }

    public int getIdleCount() {
        lock.lock();
        try {
            return idleConnections.size();
        } finally {
            lock.unlock();
        }
    }

    /** Physical connections currently counted against the limit (idle + borrowed, plus reserved-for-open). */
    public int getOpenCount() {
        lock.lock();
        try {
            return openCount;
        } finally {
            lock.unlock();
        }
    }

    public boolean isClosed() {
        lock.lock();
        try {
            return closed;
        } finally {
            lock.unlock();
        }
    }

    /** Frees one physical connection slot and wakes a waiter. */
    private void releaseSlot() {
        // Call this only when holding a counted slot (a reserved one or a popped idle candidate).
        // An unmatched call drives openCount below the real number of connections and lets the
        // pool open too many.
        lock.lock();
        try {
            openCount--;
            available.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns {@code true} if a connection can be reused: it is open and answers a validation within two
     * seconds. If the driver does not implement {@code isValid}, only the {@code isClosed} result is trusted.
     */
    private boolean isUsable(final Connection connection) {
        if (isDead(connection)) {
            return false;
        }
        try {
            // The argument is a timeout in seconds.
            return connection.isValid(2);
        } catch (final SQLFeatureNotSupportedException e) {
            log.debug("Driver of source {} does not implement isValid() - relying on isClosed()", sourceName, e);
            // An open connection stays in use, so a dead server only shows up on the next query.
            return true;
        } catch (final AbstractMethodError e) {
            log.debug("Driver of source {} predates JDBC 4 (no isValid()) - relying on isClosed()", sourceName, e);
            return true;
        } catch (final SQLException | RuntimeException e) {
            log.debug("Validation failed for a pooled connection of {} - discarding it", sourceName, e);
            return false;
        }
    }

    /**
     * Failures are logged and never thrown, so a cleanup path cannot replace the exception it is
     * already reporting.
     */
    private void closeQuietly(final Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (final SQLException | RuntimeException e) {
            log.debug("Closing a connection of query cloud source {} failed", sourceName, e);
        }
    }

    /**
     * Aborts the connection with {@link Connection#abort} on the cleanup pool; falls back to an ordinary
     * close when the driver does not support it or the abort fails.
     */
    private void abortQuietly(final Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            // The driver may run the remaining abort work on the cleanup pool, so this call does
            // not wait for the server to answer.
            connection.abort(CleanupExecutorHolder.cleanupPool);
            return;
        } catch (final SQLFeatureNotSupportedException e) {
            log.debug("Driver of source {} does not support Connection.abort() - falling back to close()", sourceName, e);
        } catch (final AbstractMethodError e) {
            log.debug("Driver of source {} predates JDBC 4.1 (no abort()) - falling back to close()", sourceName, e);
        } catch (final SQLException | RuntimeException e) {
            log.debug("Connection.abort() failed for source {} - falling back to close()", sourceName, e);
        }
        closeQuietly(connection);
    }

    static ExecutorService cleanupExecutor() {
        return CleanupExecutorHolder.cleanupPool;
    }

    /**
     * Closes the idle connections that sat unused for {@link #idleTimeoutNanos} or longer. Runs on the shared
     * scheduler thread.
     */
    private void evictIdle() {
        final List<Connection> evicted = new ArrayList<>();
        // One time stamp for the whole sweep.
        final long now = System.nanoTime();
        lock.lock();
        try {
            // A closed pool has already closed its idle connections in #close().
            if (closed) {
                return;
            }
            // The oldest idle connections sit at the head of the queue.
            for (IdleConnection idle; (idle = idleConnections.peekFirst()) != null
                    && now - idle.idleSince() >= idleTimeoutNanos; ) {
                idleConnections.pollFirst();
                openCount--;
                evicted.add(idle.connection());
            }
            if (!evicted.isEmpty()) {
                // signalAll because one sweep can free several slots at once.
                available.signalAll();
            }
        } finally {
            lock.unlock();
        }
        // Closing is done outside the lock.
        for (Connection connection : evicted) {
            closeQuietly(connection);
        }
        if (!evicted.isEmpty()) {
            log.info("Query cloud source {}: {} idle connection(s) closed after being unused for {} s or longer",
                    sourceName, evicted.size(), TimeUnit.NANOSECONDS.toSeconds(idleTimeoutNanos));
        }
    }

    /** A parked connection and the {@link System#nanoTime()} at which it was returned. */
    private record IdleConnection(Connection connection, long idleSince) {
    }
}
