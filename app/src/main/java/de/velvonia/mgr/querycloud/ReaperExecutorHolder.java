package de.velvonia.mgr.querycloud;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A single process-wide scheduler shared by all pools for the idle-connection eviction.
 */
final class ReaperExecutorHolder {

    static final ScheduledExecutorService reaper;

    static {
        // One daemon thread runs the sweeps of every pool, so the sweeps run one after another.
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            final Thread thread = new Thread(runnable, "sdl-qc-idle-reaper");
            thread.setDaemon(true);
            return thread;
        });
        // A cancelled sweep leaves the delay queue at once.
        executor.setRemoveOnCancelPolicy(true);
        reaper = executor;
    }
}
