package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Scopes the source-database connection leases taken while one query runs and
 * releases the ones still held when the scope is closed.
 *
 * The scope is bound to the calling thread through a ThreadLocal: {@link #open}
 * binds a new scope, {@link #current} returns the innermost live one,
 * {@link #enter} binds an existing scope temporarily. Leases are added with
 * {@link #register}, detached with {@link #unregister}, released on
 * {@link #close} and aborted on {@link #abort}.
 */
public final class QueryScope implements AutoCloseable {
    private static final Log LOG = Log.get(QueryScope.class);
    /**
     * Holds the innermost scope per thread. Each scope links to its enclosing one through parent.
     */
    private static final ThreadLocal<QueryScope> CURRENT = new ThreadLocal<>();

    private final Object lock = new Object();
    // Insertion-ordered.
    private final Set<SourceConnectionLease> leases = new LinkedHashSet<>();
    private final String label;
    private final QueryScope parent;
    private final AtomicLong reclaimedCount = new AtomicLong();
    /**
     * closed and aborted are read and written only under lock.
     */
    private boolean closed;
    private boolean aborted;
    /** System.nanoTime() of the last progress, see {@link #trigger}. */
    private volatile long lastProgress = System.nanoTime();

    /**
     * A scope bound to no thread; {@link ConnectionHelper} creates one per execution and
     * {@link #enter}s it around each call.
     */
    QueryScope(final String label, final QueryScope parent) {
        // A null or empty label becomes "query", for log output.
        this.label = label != null && !label.isEmpty() ? label : "query";
        this.parent = parent;
    }

    /**
     * Opens a scope and binds it to the calling thread until {@link #close}. Nested
     * opens stack: {@link #current} returns the innermost and each {@link #close}
     * restores its enclosing scope.
     */
    public static QueryScope open(final String label) {
        // current() skips closed scopes, so a new scope is never chained directly to a closed one.
        final QueryScope scope = new QueryScope(label, current());
        CURRENT.set(scope);
        return scope;
    }

    /**
     * The innermost scope still bound to the calling thread, or null when there is
     * none. A closed scope is never returned: one left bound resolves to its
     * nearest live ancestor instead, and the thread's binding is updated on the way.
     */
    public static QueryScope current() {
        QueryScope scope = CURRENT.get();
        QueryScope live = scope;
        // Walks up through scopes closed, possibly on another thread, without restoring this
        // thread's binding. Example: with A enclosing B and B closed, current() returns A and
        // rebinds the thread to A.
        while (live != null && live.isClosed()) {
            live = live.parent;
        }
        if (live != scope) {
            if (live == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(live);
            }
        }
        return live;
    }

    /**
     * Makes this scope current for the calling thread until the returned handle is
     * closed; closing the handle restores the previous binding.
     */
    public final AutoCloseable enter() {
        // Restores exactly what was bound before, even if that scope has since closed. current()
        // skips it then. Nested handles must be closed innermost first, because each one restores
        // the binding it saw.
        QueryScope previous = CURRENT.get();
        CURRENT.set(this);
        return () -> {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        };
    }

    /**
     * Registers a lease and hands it this scope as its release handle; false when
     * the scope is already closed or aborted.
     */
    final boolean register(final SourceConnectionLease lease) {
        synchronized (this.lock) {
            if (this.closed || this.aborted) {
                return false;
            }
            this.leases.add(lease);
        }
        // Called outside the lock, so the lease's own code never runs while this scope's lock is
        // held.
        lease.setReleaseHandle(this);
        return true;
    }

    /**
     * Stops tracking a lease without releasing it.
     */
    final void unregister(final SourceConnectionLease lease) {
        synchronized (this.lock) {
            // The lease is no longer released by close() or abort(). Whoever unregisters it must
            // release it.
            this.leases.remove(lease);
        }
    }

    /** Distinct source names whose leases are presently tracked, for diagnostics. */
    final List<String> sourceLabels() {
        // Keeps first-registration order, skips null names and lists each name once.
        List<String> names = new ArrayList<>();
        synchronized (this.lock) {
            for (SourceConnectionLease lease : this.leases) {
                String name = lease.getSourceName();
                if (name != null && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** Records progress now, for the stall watchdog of {@link ConnectionHelper}. */
    final void trigger() {
        this.lastProgress = System.nanoTime();
    }

    /** System.nanoTime() of the last {@link #trigger}, or of the creation. */
    final long getLastProgress() {
        return this.lastProgress;
    }

    final long getReclaimedCount() {
        return this.reclaimedCount.get();
    }

    final void recordReclaim() {
        // Atomic and outside the lock, because it is independent of lease tracking.
        this.reclaimedCount.incrementAndGet();
    }

    public final boolean isClosed() {
        synchronized (this.lock) {
            return this.closed;
        }
    }

    /**
     * Aborts every source connection this scope still holds and returns how many
     * there were. Afterwards no further lease can be registered.
     */
    public final int abort() {
        List<SourceConnectionLease> toAbort;
        synchronized (this.lock) {
            // Sets only aborted, not closed. isClosed() stays false, current() can still return
            // this scope, and a later close() still restores the binding.
            this.aborted = true;
            toAbort = new ArrayList<>(this.leases);
            this.leases.clear();
        }
        List aborting = new ArrayList<>(toAbort.size());
        for (SourceConnectionLease lease : toAbort) {
            // Detaching happens outside the lock on the snapshot taken above. A second abort finds
            // no leases and returns 0.
            aborting.add(lease.detach());
        }
        ConnectionPool.awaitAborts(aborting);
        if (!toAbort.isEmpty()) {
            LOG.info("Query scope {} aborted {} source connection(s)", this.label, toAbort.size());
        }
        return toAbort.size();
    }

    /**
     * Releases every lease still held and restores the enclosing binding if this
     * scope is bound to the calling thread. Idempotent.
     */
    @Override
    public final void close() {
        List<SourceConnectionLease> toClose;
        synchronized (this.lock) {
            // The closed flag is tested and set under the lock, so only one caller ever releases
            // the leases.
            if (this.closed) {
                return;
            }
            this.closed = true;
            toClose = new ArrayList<>(this.leases);
            this.leases.clear();
        }
        // Only the calling thread's binding is restored. Closing from another thread leaves that
        // thread's binding for current() to skip later.
        if (CURRENT.get() == this) {
            if (this.parent == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(this.parent);
            }
        }
        for (SourceConnectionLease lease : toClose) {
            // Released outside the lock from the snapshot, so lease code cannot re-enter register
            // or unregister while the lock is held.
            lease.release();
        }
        // Any lease still held here was never unregistered, which is why it is logged as
        // reclaimed.
        if (!toClose.isEmpty() && LOG.isDebugEnabled()) {
            LOG.debug("Query scope {} reclaimed {} lease(s) that were never returned by Calcite", this.label,
                    toClose.size());
        }
    }

    @Override
    public final String toString() {
        return "QueryScope[" + this.label + "]";
    }
}
