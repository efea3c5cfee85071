package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schließt eine JDBC-Verbindung, ohne den Aufrufer unbegrenzt zu blockieren:
 * das echte {@code close()} läuft auf einem Daemon-Thread, der Aufrufer
 * wartet nur mit einem Timeout darauf.
 */
public final class ConnectionCloser {
    private static final Log LOG = Log.get(ConnectionCloser.class);

    /**
     * Maximale Wartezeit fuer ein normales close() in Millisekunden.
     */
    private static final long CLOSE_TIMEOUT_MS = 5000;

    /**
     * Daemon-Threads fuer close() und abort(). Bleibt ein solcher Thread haengen, verhindert das das Programmende nicht.
     */
    private static final ExecutorService closeExecutor;

    static {
        AtomicInteger threadCounter;
        ThreadFactory threadFactory;
        threadCounter = new AtomicInteger();
        // Daemon threads: a close() stuck on a server that does not answer never keeps the JVM
        // from exiting. The counter gives each thread its own name.
        threadFactory = runnable -> {
            Thread thread;

            thread = new Thread(runnable, "sdl-con-close-" + threadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // Zero core threads, no thread limit and a SynchronousQueue mean every task gets an idle
        // or new thread at once. Nothing waits in a queue behind a hung close(), and idle threads
        // end after 60 s.
        closeExecutor = new ThreadPoolExecutor(
            0,
            Integer.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            threadFactory
        );
    }

    private ConnectionCloser() {

        /* hide public constructor */
    }

    /**
     * Schließt {@code connection}. Wartet höchstens {@value CLOSE_TIMEOUT_MS} ms; kommt das {@code close()} nicht
     * rechtzeitig zurück (Server antwortet nicht), wird die Verbindung mit {@code abort()} abgebrochen.
     *
     * @param connection   zu schließende JDBC Verbindung, {@code null} wird ignoriert
     * @param connectionId Bezeichnung fuer Logmeldungen (z.B. Serverbezeichner)
     *
     * @return was getan wurde
     */
    public static CloseResult close(Connection connection, String connectionId) {
        return closeWithTimeout(connection, connectionId, CLOSE_TIMEOUT_MS);
    }

    private static CloseResult closeWithTimeout(Connection connection, String connectionId, long timeoutMs) {
        Future<Boolean> closeFuture;

        if (connection == null) {
            return CloseResult.NOTHING_TO_DO;
        }
        // This check goes only by the thread-name prefix and only logs; the close goes ahead
        // either way.
        if (Thread.currentThread().getName().startsWith("AWT-EventQueue")) {
            LOG.warn("Closing the connection to {} on the event dispatch thread - this belongs on a worker thread (design/threading-model.md, T1)", connectionId);
        }
        closeFuture = closeExecutor.submit(() -> closeConnection(connection, connectionId));
        try {
            Boolean closed;

            // The timeout is never negative. Any result other than TRUE counts as nothing to do.
            closed = closeFuture.get(Math.max(0L, CLOSE_TIMEOUT_MS), TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(closed)) {
                return CloseResult.CLOSED;
            }
            else {
                return CloseResult.NOTHING_TO_DO;
            }
        }
        catch (TimeoutException e) {
            LOG.warn("The connection to {} did not close within {} ms - the server is not answering. Aborting the connection instead.", connectionId, CLOSE_TIMEOUT_MS);
            // After a timeout the close task keeps running on its pool thread. abort() is handed
            // to another pool thread, so the caller waits for neither.
            abortConnection(connection, connectionId);
            return CloseResult.ABORT_REQUESTED;
        }
        catch (ExecutionException e) {
            // Logs the exception close() threw rather than its ExecutionException wrapper, when
            // there is one.
            LOG.warn("Could not close the connection to {}", connectionId, e.getCause() == null ? e : e.getCause());
            return CloseResult.FAILED;
        }
        catch (InterruptedException e) {
            // The interrupt flag is set again so code further up the stack still sees the
            // interrupt.
            Thread.currentThread()
                  .interrupt();
            LOG.warn("Interrupted while closing the connection to {} - aborting it instead", connectionId);
            abortConnection(connection, connectionId);
            return CloseResult.ABORT_REQUESTED;
        }
    }

    /**
     * Schliesst die Verbindung mit dem ClassLoader der Verbindung als Context-ClassLoader, damit der Treiber seine
     * eigenen Klassen findet.
     *
     * @return {@code false}, wenn die Verbindung bereits geschlossen war
     */
    private static boolean closeConnection(Connection connection, String connectionId) throws SQLException {
        Thread currentThread;
        ClassLoader previousClassLoader;

        currentThread = Thread.currentThread();
        previousClassLoader = currentThread.getContextClassLoader();
        try {
            // The driver sees its own classloader as context loader. The finally block restores
            // the previous one because pool threads are reused for other tasks.
            currentThread.setContextClassLoader(connection.getClass()
                                                          .getClassLoader());
            // An already closed connection yields false, which close() reports as NOTHING_TO_DO
            // rather than CLOSED.
            if (connection.isClosed()) {
                return false;
            }
            connection.close();
            LOG.debug("Closed the connection to {}", connectionId);
            return true;
        }
        finally {
            currentThread.setContextClassLoader(previousClassLoader);
        }
    }

    private static void abortConnection(Connection connection, String connectionId) {
        closeExecutor.execute(() -> {
            Thread currentThread;
            ClassLoader previousClassLoader;

            currentThread = Thread.currentThread();
            previousClassLoader = currentThread.getContextClassLoader();
            try {
                currentThread.setContextClassLoader(connection.getClass()
                                                              .getClassLoader());
                // abort() gets the same executor for its own work. No one waits on this task, so
                // failures are only logged.
                connection.abort(closeExecutor);
                LOG.info("Aborted the connection to {}", connectionId);
            }
            catch (SQLFeatureNotSupportedException e) {
                LOG.warn("The driver for {} does not support Connection.abort() - the connection is abandoned and the server will reclaim it on its own timeout", connectionId, e);
            }
            catch (Exception e) {
                LOG.warn("Could not abort the connection to {} - the connection is abandoned and the server will reclaim it on its own timeout", connectionId, e);
            }
            finally {
                currentThread.setContextClassLoader(previousClassLoader);
            }
        });
    }
}
