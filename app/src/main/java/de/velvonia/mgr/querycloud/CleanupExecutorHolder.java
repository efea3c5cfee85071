package de.velvonia.mgr.querycloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared cached pool of daemon threads that cancel statements and abort connections (see {@link ConnectionPool}).
 */
final class CleanupExecutorHolder {

    /**
     * A cached pool has no thread limit, so one hung driver call never delays aborts on other
     * sources. Daemon threads do not keep the JVM alive.
     */
    static final ExecutorService cleanupPool = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "sdl-qc-cleanup");
        thread.setDaemon(true);
        return thread;
    });
}
