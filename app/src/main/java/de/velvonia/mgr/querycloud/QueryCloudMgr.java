package de.velvonia.mgr.querycloud;

import de.velvonia.log.Log;
import de.velvonia.metaengine.schema.DBDatabaseFile;
import de.velvonia.metaengine.schema.DBRole;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.ConnectionFacts;
import de.velvonia.mgr.ConnectionKind;
import de.velvonia.mgr.IConnectionDetail;
import de.velvonia.mgr.IDbManager;
import de.velvonia.mgr.IDbManagerMessageListener;
import de.velvonia.mgr.ManagementOperations;
import de.velvonia.mgr.SelfClosingQuery;
import de.velvonia.mgr.UnsupportedServerOperationException;
import de.velvonia.mgr.querycloud.model.QcSource;
import de.velvonia.mgr.querycloud.model.QueryCloudModel;
import de.velvonia.mgr.querycloud.model.QueryCloudModelStore;
import de.melbedor.cachemonitor.config.Namespace;
import de.melbedor.cachemonitor.config.Server;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.calcite.jdbc.Driver;

import workbench.db.DbMetadata;

/**
 * Federation engine for the Query Cloud server type: it serves the sources and views of the
 * query cloud model as one read-only SQL database through Apache Calcite.
 */
public final class QueryCloudMgr implements IDbManager {

    /**
     * Class log messages are German and carry the "Query Cloud V2" prefix, so they can be told
     * apart from other server types in a shared log.
     */
    private static final Log log = Log.get(QueryCloudMgr.class);

    /**
     * Connection bridge used by all engine instances that have no own provider
     * (see {@link #setConnectionProvider}).
     */
    private static volatile ConnectionBridge defaultConnectionProvider;

    /**
     * All live engine instances, weakly referenced; used by {@link #invalidateModels}.
     */
    private static final Set<QueryCloudMgr> instances =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** The server this engine was set up for. */
    private Server server;

    /** Edition source when none is set: the free edition applies. */
    private volatile BooleanSupplier freeEditionSource = () -> true;

    /**
     * Edition source delivering the current edition. Until it is set (or if the supplier delivers no
     * value) the edition is resolved from the free edition flag.
     */
    private volatile Supplier<Edition> editionSource;

    /** Message listener (status messages to the statusbar), set via {@link #addListener}. */
    private volatile IDbManagerMessageListener messageListener;

    /** Config properties set by the host. */
    private Properties configProperties;

    /** The connection bridge of this instance - {@code null} = fall back to the default one. */
    private volatile ConnectionBridge connectionProvider;

    /** Model store of the query cloud; created on the first build if none was set. */
    private volatile QueryCloudModelStore modelStore;

    /**
     * Current stage. On a model change a new stage is built and the old one is retired;
     * a retired stage is closed once all its connections have been returned
     * ({@link QueryCloudSession#allClosed()}).
     */
    private volatile QueryCloudSession currentStage;

    /**
     * A copy-on-write list, so it can be iterated without the lock while other threads add or
     * remove stages. Each loop walks a snapshot, which makes removing entries during iteration
     * legal.
     */
    private final List<QueryCloudSession> retiredStages = new CopyOnWriteArrayList<>();

    /** Set by {@link #invalidateModel}: the next connection rebuilds the stage.*/
    private volatile boolean modelChanged;

    /** Set by {@link #close()}: no further connections are opened.*/
    private volatile boolean closed;

    /** Shared connection for the global helpers. */
    private volatile ConnectionHandle sharedConnection;

    /**
     * Names of the sources and views that were unavailable at the last check.
     * The user is told once per change.
     */
    private volatile Set<String> unavailableNames = Set.of();

    /**
     * Guards the swap of currentStage, the publication of sharedConnection and the registration of
     * connections on a stage. Slow work such as opening source connections is kept outside it.
     */
    private final Object lock = new Object();

    public QueryCloudMgr() {

        // Registered here and removed only in close(); otherwise the weak set drops the engine
        // once it becomes unreachable.
        instances.add(this);
    }

    /**
     * Installs the connection bridge for all engine instances which do not have their own.
     *
     * @param bridge the connection bridge, or {@code null} to withdraw it
     */
    public static void setDefaultConnectionProvider(ConnectionBridge bridge) {

        // Only stages built afterwards pick up the new bridge, because buildStage reads it at
        // build time. A stage that already exists keeps the bridge it was built with.
        defaultConnectionProvider = bridge;
        log.info("Query Cloud V2: Verbindungsbruecke registriert ({})",
                bridge == null ? "keine" : bridge.getClass().getName());
    }

    public final void setConnectionProvider(ConnectionBridge connectionProvider) {

        this.connectionProvider = connectionProvider;
    }

    public final void setModelStore(QueryCloudModelStore modelStore) {

        this.modelStore = modelStore;
    }

    /** Model of the current stage, or {@code null} without a stage. */
    public final QueryCloudModel getModel() {

        QueryCloudSession stage = currentStage;

        return stage == null ? null : stage.getModel();
    }

    /** Unreachable sources of the current stage (name: cause); empty without a stage. */
    public final Map<String, String> getOfflineSources() {

        QueryCloudSession stage = currentStage;

        return stage == null ? Map.of() : stage.getConnectionDetail().getSourceErrors();
    }

    /**
     * Unreachable views of the current stage (name: cause) - same as
     * {@link #getOfflineSources()}, but for views.
     */
    public final Map<String, String> getOfflineViews() {

        QueryCloudSession stage = currentStage;

        return stage == null ? Map.of() : stage.getConnectionDetail().getViewErrors();
    }

    /** Connection pools of the current stage; empty without a stage. */
    public final Collection<ConnectionPool> getSourcePools() {

        QueryCloudSession stage = currentStage;

        return stage == null ? List.of() : stage.getConnectionDetail().getSources();
    }

    /**
     * Checks the connectivity of the sources of the current stage and returns the offline ones.
     */
    public final Map<String, String> checkSourceConnectivity() {

        // Logs but does not throw, so the check proceeds even on the EDT.
        warnIfOnEventThread("checkSourceConnectivity");

        QueryCloudSession stage = currentStage;

        if (stage == null) {
            return Map.of();
        }

        QueryCloudEngine engine = stage.getConnectionDetail();

        // Tries the sources that are still unconnected, so a source that came back since the stage
        // was built is picked up here.
        engine.connectPendingSources();
        reportUnavailable(engine);

        return engine.getSourceErrors();
    }

    /**
     * Aborts the statements of the current and the retired stages.
     *
     * @return the summed count over all stages
     */
    public final int abortAll() {

        int count = 0;

        QueryCloudSession currentStage = this.currentStage;

        if (currentStage != null) {
            count += currentStage.getConnectionDetail().abortBorrowed();
        }

        for (QueryCloudSession stage : this.retiredStages) {
            count += stage.getConnectionDetail().abortBorrowed();
        }

        return count;
    }

    /**
     * Signals to all live engine instances that the model has changed.
     *
     * @param reason short description of the change for the log
     * @return count of live instances
     */
    public static int invalidateModels(String reason) {

        List<QueryCloudMgr> live;

        // The copy is taken under the set's monitor, and invalidateModel runs on the copy outside
        // it, so no engine work happens while the set is locked.
        synchronized (instances) {
            live = new ArrayList<>(instances);
        }

        for (QueryCloudMgr mgr : live) {
            mgr.invalidateModel(reason);
        }

        return live.size();
    }

    /**
     * Signals a model change: the root tree is rebuilt from the model store
     * at the next connection establishment.
     */
    public final void invalidateModel(String reason) {

        // A flag only: nothing is rebuilt until the next currentOrNewStage call. Calling this
        // twice before that has the same effect as calling it once.
        this.modelChanged = true;
        log.debug("Query Cloud V2: Modellaenderung angemeldet ({}) - der naechste Verbindungsaufbau baut den Wurzelbaum neu auf", reason);
    }

    /**
     * Reloads the model from the store and rebuilds the root tree immediately
     * - in contrast to {@link #invalidateModel} not deferred to the next connection.
     *
     * @return {@code true} if a rebuild was performed, {@code false} if no stage was built yet
     *         (the model is then marked as changed)
     * @throws QueryCloudException if the rebuild fails
     */
    public final boolean reloadModel() throws QueryCloudException {

        synchronized (lock) {
            // Without a stage there is nothing to rebuild. The flag makes sure the first build
            // still counts as a change, e.g. for the log reason.
            if (this.currentStage == null) {
                this.modelChanged = true;
                return false;
            }
            rebuildModel("Refresh");
        }

        // Rebuilding the shared connection opens source connections, so it runs after the lock is
        // released. rebuildModel already closed the old shared connection.
        getSharedConnection();

        return true;
    }

    /** Builds a new stage from the model store and retires the previous one.
     * The shared connection is closed; the old stage's own connections stay open
     * until they are returned.*/
    private void rebuildModel(String reason) throws QueryCloudException {

        // The new stage is built before anything is swapped. If buildStage throws, currentStage
        // and the shared connection stay as they were.
        QueryCloudSession stale = this.currentStage;
        QueryCloudSession stage = buildStage();

        this.currentStage = stage;

        // The shared connection belongs to the stale stage, so it is closed after the swap. The
        // next getSharedConnection then builds one on the new stage.
        closeSharedConnection();

        if (stale != null) {
            // The stale stage is not closed here, because tabs and bulk connections may still be
            // using it. It waits in retiredStages until allClosed() holds.
            this.retiredStages.add(stale);
        }

        log.info("Query Cloud V2: Wurzelbaum neu aufgebaut ({}) - {} Quellen, {} Views", reason, stage.getModel().getSources().size(), stage.getModel().getViews().size());
        closeRetiredStages();
    }

    /** Releases all retired stages whose last connection has been returned. */
    private void closeRetiredStages() {

        for (QueryCloudSession stage : this.retiredStages) {
            // remove() returns true for exactly one caller, so a stage is closed only once even
            // when several threads sweep at the same time.
            if (stage.allClosed() && this.retiredStages.remove(stage)) {
                stage.getConnectionDetail().close();
                log.info("Query Cloud V2: ausrangierte Ausbaustufe geschlossen, ihre letzte Verbindung ist zurueckgegeben");
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Konfiguration & Lifecycle
    // ------------------------------------------------------------------------------------

    @Override
    public final void setServer(Server server, boolean freeEdition) {

        this.server = server;
        // This replaces any supplier set earlier by setFreeEditionSource with a fixed value.
        this.freeEditionSource = () -> freeEdition;
    }

    @Override
    public final void setFreeEditionSource(BooleanSupplier freeEdition) {

        // A null supplier is ignored, and the previous source stays in effect.
        if (freeEdition != null) {
            this.freeEditionSource = freeEdition;
        }
    }

    /** Whether the running edition is the free edition (source read per call; on failure the free edition applies). */
    public final boolean isRunningFreeEdition() {

        try {
            return this.freeEditionSource.getAsBoolean();
        } catch (RuntimeException e) {
            log.warn("Die Editionsauskunft ist nicht zu bekommen - es gilt die Free Edition", e);
            // Any runtime failure of the source counts as the free edition, so errors end up in
            // the more restricted edition.
            return true;
        }
    }

    public final void setEditionSource(Supplier<Edition> editionSource) {

        this.editionSource = editionSource;
    }

    /** The edition in effect: the value of the edition source, otherwise resolved from the
     * free edition flag - read per call.*/
    public final Edition getEdition() {

        Supplier<Edition> editionSource = this.editionSource;
        Edition edition;

        // A supplier that returns null falls back to the free edition flag, just like a missing
        // supplier.
        if (editionSource != null && (edition = editionSource.get()) != null) {
            return edition;
        }

        return Edition.resolve(isRunningFreeEdition());
    }

    @Override
    public final void addListener(IDbManagerMessageListener messageListener) {

        this.messageListener = messageListener;
    }

    @Override
    public final void setClassLoader(ClassLoader classLoader, List<URL> classpath) {

        // Calcite liegt im App-Classpath; ein eigener Treiber-Classloader wird nicht benutzt.
        log.debug("Query Cloud V2 benutzt keinen eigenen Treiber-Classloader (Calcite liegt im App-Classpath)");
    }

    @Override
    public final void setConfigProperties(Properties properties) {

        this.configProperties = properties;
    }

    @Override
    public final void connectToServer() throws QueryCloudException {

        // Baut die erste Ausbaustufe und die geteilte Verbindung auf.
        getSharedConnection();
    }

    @Override
    public final void disconnect() {

        // Connections are closed but the stage and its model are kept. The next connection reuses
        // the stage unless it has become stale.
        releaseStages();
    }

    @Override
    public final void close() {

        // Set first, so any currentOrNewStage call from this point on throws instead of building a
        // new stage.
        this.closed = true;
        instances.remove(this);

        // releaseStages only closes connections. The stages themselves are detached below under
        // the lock and closed outside it.
        releaseStages();

        List<QueryCloudSession> orphaned = new ArrayList<>();

        synchronized (this.lock) {
            if (this.currentStage != null) {
                orphaned.add(this.currentStage);
                this.currentStage = null;
            }

            for (QueryCloudSession stage : this.retiredStages) {
                // remove() guards against a concurrent closeRetiredStages that might close the
                // same stage a second time.
                if (this.retiredStages.remove(stage)) {
                    orphaned.add(stage);
                }
            }
        }

        for (QueryCloudSession stage : orphaned) {
            stage.getConnectionDetail().close();
        }
    }

    /** Closes all connections of the current and the retired stages - the model is preserved. */
    private void releaseStages() {

        closeSharedConnection();

        QueryCloudSession currentStage = this.currentStage;

        if (currentStage != null) {
            currentStage.closeAll();
        }

        for (QueryCloudSession stage : this.retiredStages) {
            stage.closeAll();
        }

        // Ausrangierte Stages ohne offene Verbindung werden jetzt geschlossen.
        closeRetiredStages();
    }

    private void closeSharedConnection() {

        ConnectionHandle shared = this.sharedConnection;
        // The field is cleared before close, so a caller that reads it afterwards builds a new
        // connection rather than receiving the one being closed.
        this.sharedConnection = null;

        if (shared != null) {
            shared.close();
        }
    }

    // ------------------------------------------------------------------------------------
    // Verbindungen
    // ------------------------------------------------------------------------------------

    @Override
    public final Connection getConnection(String backend) throws QueryCloudException {

        // The backend argument is ignored: every backend shares the single shared connection.
        return getSharedConnection().getConnection();
    }

    @Override
    public final IConnectionDetail getConnectionDetail(String backend) throws QueryCloudException {

        return getSharedConnection();
    }

    @Override
    public final DbMetadata getMetadata(String backend) throws QueryCloudException {

        return getSharedConnection().getMetadata();
    }

    /**
     * Front tab: its own JDBC connection on the current stage.
     */
    @Override
    public final IConnectionDetail getExclusivConnection(String backend) throws QueryCloudException {

        // -1 keeps the handle's own fetch size. Only values above zero are applied.
        return openConnection("tab", ConnectionMode.INTERACTIVE, -1);
    }

    /**
     * Bulk connection for the Data Pumper, with a default fetch size of 1000.
     */
    public final IConnectionDetail getBulkConnection(String backend) throws QueryCloudException {

        return openConnection("datapump", ConnectionMode.BULK, 1000);
    }

    /** Opens an own connection on the current stage, retrying if the stage is replaced during the build.*/
    private ConnectionHandle openConnection(String scope, ConnectionMode mode, int defaultFetchSize) throws QueryCloudException {

        // The scope names the caller in the EDT warning, and is also passed on to
        // ConnectionHelper.configure.
        warnIfOnEventThread(scope);

        final int ATTEMPTS = 3;

        for (int attempt = 1; ; attempt++) {
            QueryCloudSession stage;

            synchronized (this.lock) {
                // Only the stage lookup or build happens under the lock. The physical connection
                // is opened outside it because the sources may be slow.
                stage = currentOrNewStage();
            }

            QueryCloudEngine engine = stage.getConnectionDetail();
            ConnectionHandle handle = new ConnectionHandle(this.server);

            if (defaultFetchSize > 0) {
                handle.setDefaultFetchSize(defaultFetchSize);
            }

            Connection raw = openRawConnection(engine);

            handle.setConnection(ConnectionHelper.configure(raw, engine.getModel().getSettings(), scope, mode, collectAliases(stage.getModel())));

            boolean committed;

            synchronized (this.lock) {
                // A stage that was retired during the build still counts, since isCurrent also
                // accepts registered retired stages. Only a stage that has already been released
                // forces a retry.
                committed = isCurrent(stage);
                if (committed) {
                    stage.addConnection(handle);
                }
            }

            if (committed) {
                // Adding a connection may have been the last step a retired stage was waiting on,
                // so this is a good point to sweep.
                closeRetiredStages();
                reportUnavailable(engine);
                return handle;
            }

            // Die Stage wurde waehrend des Aufbaus geschlossen: Verbindung verwerfen und erneut versuchen.
            handle.close();

            // After 3 failed attempts the loop ends and RESOURCE_EXHAUSTED is thrown. The model
            // must have been replaced three times during one connection build for that to happen.
            if (attempt >= ATTEMPTS) {
                break;
            }
            log.info("Query Cloud V2: die Ausbaustufe wurde waehrend des Aufbaus abgeloest - Anlauf {} von {}", attempt + 1, ATTEMPTS);
        }

        throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                "Das Query-Cloud-Modell wird gerade fortlaufend geaendert - die Verbindung liess sich in "
                        + ATTEMPTS + " Anlaeufen nicht auf einem stabilen Stand aufbauen. Bitte den Vorgang wiederholen.");
    }

    /** Opens a physical connection of the stage, showing the progress on the statusbar. */
    private Connection openRawConnection(QueryCloudEngine engine) {

        // The listener is installed only for this connect and cleared in finally, so the engine
        // does not keep calling this manager's statusbar afterwards.
        engine.setProgressListener(this::setStatus);

        try {
            return engine.connect();
        } finally {
            engine.setProgressListener(null);
        }
    }

    /**
     * @return {@code true} if the stage is the current one or a still registered retired one,
     *         {@code false} if it has been released in the meantime.
     */
    private boolean isCurrent(QueryCloudSession stage) {

        // A stage released by closeRetiredStages or close() is in neither place, so a connection
        // built on it must not be registered.
        return stage == this.currentStage || this.retiredStages.contains(stage);
    }

    /** Shows a status message on the statusbar and logs it. */
    private void setStatus(String message) {

        IDbManagerMessageListener listener = this.messageListener;

        if (listener != null) {
            listener.setStatusMsg(message);
        }

        log.debug("{}", message);
    }

    /**
     * Logs an error when called on the EDT: the connection build opens the source connections
     * and would freeze the UI.
     */
    private static void warnIfOnEventThread(String scope) {

        if (SwingUtilities.isEventDispatchThread()) {
            log.error("Query Cloud V2: '{}' wurde auf dem Event Dispatch Thread aufgerufen - der Aufbau oeffnet "
                    + "Quellverbindungen und friert damit die Oberflaeche ein",
                    scope, new IllegalStateException("Query Cloud connect on EDT"));
        }
    }

    /**
     * Notifies the user about sources/views that are not available.
     * One message per detected change: repeated connection builds with the same
     * unavailable names stay quiet. The names are also logged.
     */
    private void reportUnavailable(QueryCloudEngine engine) {

        Map<String, String> sources = engine.getSourceErrors();
        Map<String, String> views = engine.getViewErrors();

        if (sources.isEmpty() && views.isEmpty()) {
            // Resetting to empty means that if the same names fail again later, the user is told
            // again.
            this.unavailableNames = Set.of();
            return;
        }

        Set<String> current = new LinkedHashSet<>(sources.keySet());
        current.addAll(views.keySet());

        // Set equality compares contents only, so a different order of the same names stays quiet.
        if (current.equals(this.unavailableNames)) {
            return;
        }

        // Updated before the listener check. Without a listener this change is logged only, and is
        // not shown again once a listener is attached.
        this.unavailableNames = Set.copyOf(current);
        log.warn("Query Cloud V2: {} Quelle(n) und {} View(s) sind nicht verfuegbar: {}",
                sources.size(), views.size(), current);

        IDbManagerMessageListener listener = this.messageListener;

        if (listener == null) {
            return;
        }

        // Erst der Hinweis, dann je Quelle/View eine Zeile mit der Ursache.
        StringBuilder message = new StringBuilder("Die Query Cloud ist verbunden, aber nicht vollstaendig:\n");

        sources.forEach((source, cause) -> message.append("\nQuelle ").append(source).append(": ").append(cause));
        views.forEach((view, cause) -> message.append("\nView ").append(view).append(": ").append(cause));

        message.append("\n\nAbfragen auf die uebrigen Quellen funktionieren unveraendert.");

        listener.handle(new QueryCloudException(ErrorCode.SOURCE_OFFLINE, null, message.toString(), null));
    }

    /**
     * Empty connection entry without a connection.
     */
    @Override
    public final AbstractConnectionDetail createTemporaryDisconnectedConnectionDetail() {

        return new ConnectionHandle(this.server);
    }

    /**
     * Shared connection for the global helpers, built on the current stage; rebuilt when
     * it has been closed.
     */
    private ConnectionHandle getSharedConnection() throws QueryCloudException {

        warnIfOnEventThread("shared");

        final int ATTEMPTS = 3;

        for (int attempt = 1; ; attempt++) {
            QueryCloudSession stage;

            synchronized (this.lock) {
                stage = currentOrNewStage();

                // A shared connection that is still open is returned at once, so the common case
                // never opens a source.
                if (this.sharedConnection != null && !this.sharedConnection.isClosed()) {
                    return this.sharedConnection;
                }
                // A shared connection that was closed from outside is released and dropped here,
                // so it is rebuilt below.
                if (this.sharedConnection != null) {
                    this.sharedConnection.close();
                    this.sharedConnection = null;
                }
            }

            QueryCloudEngine engine = stage.getConnectionDetail();
            ConnectionHandle connection = new ConnectionHandle(this.server);

            connection.setConnection(
                    ConnectionHelper.configure(openRawConnection(engine), engine.getModel().getSettings(), "shared", ConnectionMode.INTERACTIVE, collectAliases(stage.getModel())));

            ConnectionHandle winner;

            synchronized (this.lock) {
                // A stage that was retired in the meantime is still accepted. Only a released
                // stage forces another attempt.
                if (!isCurrent(stage)) {
                    // The stage was released mid-build: retry on the current one.
                    winner = null;
                } else if (this.sharedConnection != null && !this.sharedConnection.isClosed()) {
                    // A concurrent caller was faster: use its connection.
                    winner = this.sharedConnection;
                } else {
                    this.sharedConnection = connection;
                    winner = connection;
                }
            }

            if (winner == connection) {
                reportUnavailable(engine);
                return connection;
            }

            // Closed both when another caller won and when the stage was released. In the first
            // case the winner is returned, in the second the loop retries.
            connection.close();

            if (winner != null) {
                return winner;
            }
            if (attempt >= ATTEMPTS) {
                break;
            }
        }

        throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                "Das Query-Cloud-Modell wird gerade fortlaufend geaendert - die geteilte Verbindung liess sich in "
                        + ATTEMPTS + " Anlaeufen nicht auf einem stabilen Stand aufbauen. Bitte den Vorgang wiederholen.");
    }

    /**
     * Returns the current stage, building or rebuilding it as needed. Must be called under {@link #lock}.
     */
    private QueryCloudSession currentOrNewStage() throws QueryCloudException {

        if (this.closed) {
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED, "Die Verbindung zur Query Cloud wurde getrennt.");
        }

        QueryCloudSession stage = this.currentStage;

        if (stage == null) {
            // A first build is not reported as a rebuild and does not retire anything.
            this.currentStage = buildStage();
            return this.currentStage;
        }

        if (isStale(stage)) {
            // The reason string checks the same conditions in the same order as isStale, so the
            // log names the condition that actually made the stage stale.
            rebuildModel(this.modelChanged ? "Modellaenderung angemeldet"
                : stage.getEdition() != getEdition() ? "Edition gewechselt: " + stage.getEdition() + " -> " + getEdition()
                    : "Modelldatei wurde geaendert");
            return this.currentStage;
        }

        return stage;
    }

    /** Whether the stage is outdated - a change was signaled, the edition differs or the model file was modified. */
    private boolean isStale(QueryCloudSession stage) {

        if (this.modelChanged) {
            return true;
        }
        if (stage.getEdition() != getEdition()) {
            return true;
        }
        QueryCloudModelStore store = this.modelStore;

        // Without a store the file check is skipped. Otherwise the stage's scope name is compared
        // with the store's current fingerprint.
        return store != null && !stage.getScopeName().equals(store.fingerprint());
    }

    /** Loads the model and builds a new stage on the connection bridge. */
    private QueryCloudSession buildStage() throws QueryCloudException {

        // The instance bridge wins over the default bridge. Without either one, no stage can be
        // built.
        ConnectionBridge bridge = this.connectionProvider != null
                ? this.connectionProvider : defaultConnectionProvider;

        if (bridge == null) {
            throw new QueryCloudException(ErrorCode.RESOURCE_EXHAUSTED,
                    "Die Query Cloud ist noch nicht einsatzbereit: es ist keine Verbindungsbruecke zu den Quellen registriert.");
        }

        if (this.modelStore == null) {
            this.modelStore = new QueryCloudModelStore();
        }

        // Cleared before loading, so an invalidateModel that arrives during the load sets the flag
        // again and triggers another rebuild.
        this.modelChanged = false;

        // The fingerprint is read before the load. If the file changes in between, the stage
        // carries the older fingerprint and the next isStale call rebuilds it.
        String fingerprint = this.modelStore.fingerprint();
        QueryCloudModel model = this.modelStore.load();
        QueryCloudModelStore.Binding binding = QueryCloudModelStore.bindSources(model, bridge::findSource);

        if (binding.changed()) {
            // After the engine's own save the fingerprint is read again; without this the saved
            // bindings would make the stage look stale at once.
            fingerprint = persistBindings(model, fingerprint);
        }

        Edition edition = getEdition();

        log.info("Query Cloud V2: Modell geladen ({} Quellen, {} Views, Edition {})",
                model.getSources().size(), model.getViews().size(), edition);

        // The engine gets the edition as a supplier and reads it live, while the stage keeps the
        // edition from build time, which isStale compares against.
        return new QueryCloudSession(
                model, new QueryCloudEngine(model, bridge, this::getEdition), fingerprint, edition);
    }

    /**
     * Speichert die soeben nachgetragenen Zuordnungen zurueck ins Modell - best-effort:
     * ein schreibgeschuetztes Modell oder ein Fehler beim Speichern wird nur gemeldet.
     *
     * @return the new fingerprint of the model when saved, otherwise the given value
     */
    private String persistBindings(QueryCloudModel model, String freshFingerprint) {

        // A read-only model keeps its bindings in memory only. They are recomputed on every load.
        if (model.isReadOnly()) {
            log.info("Query Cloud V2: die Zuordnung der Quellen wurde nachgetragen, das Modell stammt aber "
                    + "aus einer neueren Programmfassung und wird nicht zurueckgeschrieben.");
            return freshFingerprint;
        }

        try {
            this.modelStore.save(model);
            log.info("Query Cloud V2: stabile Verbindungs-IDs im Modell nachgetragen (Issue #319) - beim "
                    + "naechsten Laden ueberleben die Quellen Umbenennen und Verschieben ohne weiteren Eingriff.");
            return this.modelStore.fingerprint();
        } catch (QueryCloudException e) {
            log.warn("Query Cloud V2: die nachgetragene Zuordnung der Quellen konnte nicht gespeichert werden "
                    + "- sie gilt fuer diese Sitzung und wird beim naechsten Laden erneut hergestellt.", e);
            return freshFingerprint;
        }
    }

    // ------------------------------------------------------------------------------------
    // Abfragen
    // ------------------------------------------------------------------------------------

    @Override
    public final ResultSet executeQuery(String sql) throws SQLException {

        Connection connection = getConnection(null);

        return SelfClosingQuery.executeQuery(connection, sql);
    }

    @Override
    public final String getExecutionPlan(Connection conn, String backend, String sql) throws SQLException {

        // Null or blank SQL returns an empty plan, and no connection is opened.
        if (sql == null || sql.isBlank()) {
            return "";
        }

        // Anweisungen, die nicht schon mit EXPLAIN beginnen, bekommen EXPLAIN PLAN FOR vorangestellt.
        String statement = ConnectionHelper.normalizeSql(sql);
        // The prefix check ignores case under Locale.ROOT. For example, "select 1" becomes
        // "EXPLAIN PLAN FOR select 1", while "explain plan for select 1" is sent unchanged.
        String explain = statement.toUpperCase(Locale.ROOT).startsWith("EXPLAIN") ? statement : "EXPLAIN PLAN FOR " + statement;

        Connection source = conn != null ? conn : getConnection(backend);
        StringBuilder plan = new StringBuilder();

        try (Statement st = source.createStatement(); ResultSet rs = st.executeQuery(explain)) {
            while (rs.next()) {
                // Each result row becomes one line, joined by '\n' without a trailing newline.
                if (plan.length() > 0) {
                    plan.append('\n');
                }
                plan.append(rs.getString(1));
            }
        }

        return plan.toString();
    }

    /** Warning for the plan of a query, or {@code null} if there is none. */
    public final String getPlanWarning(Connection conn, String backend, String sql) throws SQLException {

        // Only queries that span sources get a plan. Others return null without running EXPLAIN.
        if (sql == null || sql.isBlank() || !PlanWarnings.spansSources(sql, collectAliases(getModel()))) {
            return null;
        }

        QueryCloudModel model = getModel();

        // Without a model, 0 is passed as the row limit.
        return PlanWarnings.warningFor(getExecutionPlan(conn, backend, sql),
                model == null ? 0 : model.getSettings().getMaxFederationRows());
    }

    // ------------------------------------------------------------------------------------
    // Metadaten
    // ------------------------------------------------------------------------------------

    @Override
    public final String getServerInfo() throws SQLException {

        DatabaseMetaData meta = getConnection(null).getMetaData();
        StringBuilder info = new StringBuilder();

        info.append("Query Cloud (Apache Calcite)\n");
        info.append("Engine: ").append(meta.getDatabaseProductName()).append(' ')
            .append(meta.getDatabaseProductVersion()).append('\n');
        info.append("Sources: ").append(collectAliases(getModel())).append('\n');

        Map<String, String> offline = getOfflineSources();

        if (!offline.isEmpty()) {
            info.append("Offline: ").append(offline.keySet());
        }

        return info.toString();
    }

    /** Facts of the shared connection: the engine's product and driver, the server entry and the source aliases. */
    @Override
    public final ConnectionFacts getConnectionFacts() throws SQLException {

        DatabaseMetaData meta = getConnection(null).getMetaData();

        return new ConnectionFacts(this.server.getId(), this.server.getLogicalName(), ConnectionKind.QUERY_CLOUD, null, null,
                null, null, meta.getDriverName(), meta.getDriverVersion(), null, meta.getDatabaseProductName(),
                meta.getDatabaseProductVersion(), meta.getURL(), null, true, null,
                List.of("Sources: " + collectAliases(getModel())), Instant.now(), true);
    }

    @Override
    public final List<String> getSQLSchemas(String backend) throws SQLException {

        // A LinkedHashSet keeps Calcite's order and drops aliases that Calcite already lists.
        Set<String> names = new LinkedHashSet<>();

        try (ResultSet rs = getConnection(backend).getMetaData().getSchemas()) {
            while (rs.next()) {
                String name = rs.getString(1);

                // Null and empty schema names are skipped.
                if (name != null && !name.isEmpty()) {
                    names.add(name);
                }
            }
        }

        // Die Aliase aller Quellen kommen hinzu, auch wenn Calcite sie nicht listet.
        names.addAll(collectAliases(getModel()));

        return new ArrayList<>(names);
    }

    /** The aliases of all declared sources of the model. */
    private static List<String> collectAliases(QueryCloudModel model) {

        List<String> aliases = new ArrayList<>();

        // A null model yields an empty list, and sources with a null alias are left out.
        if (model != null) {
            for (QcSource source : model.getSources())
            {
                QcSource qcSource = source;
                if (qcSource.getAlias() != null) {
                    aliases.add(qcSource.getAlias());
                }
            }
        }

        return aliases;
    }

    @Override
    public final Namespace[] getNamespaces() {

        // Es gibt genau einen Namensraum.
        Namespace namespace = new Namespace();

        namespace.setAvailable(true);
        namespace.setNamespaceName("*default*");

        // A new array is created on each call, so callers can change it without affecting later
        // calls.
        return new Namespace[] { namespace };
    }

    @Override
    public final List<String> getNamespaceNames() {

        return List.of("*default*");
    }

    @Override
    public final void doBulkLoadTableDetails(Namespace ns) throws QueryCloudException {

        // The namespace name is passed as the backend, which getConnectionDetail ignores, so all
        // tables load over the shared connection.
        IConnectionDetail connection = getConnectionDetail(ns.getNamespaceName());

        for (DBSchema schema : ns.getSchemas()) {
            for (DBTable table : schema.getTables())
            {
                DBTable dbTable = table;

                dbTable.fillJDBCDetailData(connection);
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Nicht unterstuetzte Verwaltungsoperationen
    // ------------------------------------------------------------------------------------

    /**
     * The Query Cloud is read-only: results cannot be written back into a table.
     */
    @Override
    public final String queryToTable(String sql, String backend, String tablename) {

        // This throws instead of returning null, so the caller sees the message that points to the
        // Data Pumper.
        throw new UnsupportedOperationException(
                "The Query Cloud is read-only: results cannot be written back into a table from here.\n\n"
                        + "Use the Data Pumper (Tools > Data Pumper) to copy data between servers - "
                        + "it streams the rows directly from the source connection to the target and does not "
                        + "materialize them locally.");
    }

    @Override
    public final String getSourceCode(String name, String backend) {

        return null;
    }

    @Override
    public final String getSourceCodeForClass(String name, String backend) {

        return "";
    }

    @Override
    public final String getJobID(IConnectionDetail detail) {

        return "";
    }

    @Override
    public final ResultSet getSourceOfSQLView(String table, DBTable dbTable) {

        return null;
    }

    @Override
    public final ResultSet getIntersystemsTableColumn(String backend, String column, String table) {

        return null;
    }

    @Override
    public final ResultSet getIntersystemsIndexes(String backend, String table, String index) {

        return null;
    }

    @Override
    public final ResultSet getFieldSelectivity_Saved(String backend, String bv2, String table) {

        return null;
    }

    @Override
    public final ResultSet getFieldSelectivity_Calculate(String backend, String table, String column) {

        return null;
    }

    @Override
    public final List<DBSourceItem> getRoutineList(String ns, String backend) {

        return null;
    }

    @Override
    public final ResultSet getCachedQueryInfo(String backend) {

        return null;
    }

    @Override
    public final ResultSet getTriggers(String backend, String namespace, String usr) {

        return null;
    }

    @Override
    public final ResultSet getProcessList() {

        return null;
    }

    @Override
    public final ResultSet getProcessVariables(String pid) {

        return null;
    }

    @Override
    public final Object getConstraints(String namespace, String schema, String table) {

        return null;
    }

    @Override
    public final String tuneTable(String table, String backend, String usr) {

        return null;
    }

    @Override
    public final String delCachedQueries(String ns, String sql) {

        return null;
    }

    @Override
    public final String delCachedQuery(String query, String backend) {

        return null;
    }

    @Override
    public final String dropTable(String tablename, String backend) {

        // This throws because the Query Cloud is read-only, as the message tells the user.
        throw new UnsupportedOperationException(
                "The Query Cloud is read-only: drop the table on the source server instead.");
    }

    @Override
    public final String getCachedQueryInfoDetail(String qid, String qc) {

        return null;
    }

    @Override
    public final Object rebuildIndices(String table, String backend) {

        return null;
    }

    @Override
    public final String terminateProcess(String prozessID) throws UnsupportedServerOperationException {

        throw ManagementOperations.notSupported(this.server, "Terminate Process");
    }

    @Override
    public final boolean deleteOneLock(String lock) throws UnsupportedServerOperationException {

        throw ManagementOperations.notSupported(this.server, "Terminate Lock");
    }

    @Override
    public final ResultSet getClassList(String namespace) {

        return null;
    }

    @Override
    public final DBTrigger getDBTrigger(Connection con, String catalog, String schemaPattern, String tableNamePattern) {

        return null;
    }

    @Override
    public final void createMappedTable(Connection con, String packageName, String cls) {

    }

    @Override
    public final void updateTableDesc(Connection con, DBTable table, String orig) {

    }

    @Override
    public final void updateTableColumnDesc(Connection con, DBTable table, String col, String orig) {

    }

    @Override
    public final ResultSet getGlobalList(String pattern) {

        return null;
    }

    @Override
    public final ResultSet getLocks() {

        return null;
    }

    @Override
    public final ResultSet getLockDetail(String sql) {

        return null;
    }

    @Override
    public final void getStorageInfo(String namespace, DBTable table) {

    }

    @Override
    public final ResultSet getGlobalInfo(String query, String params, String param) {

        return null;
    }

    @Override
    public final List<String> getPiecesFromListBuild(String lb) {

        return null;
    }

    @Override
    public final ResultSet getPStats(String namespace) {

        return null;
    }

    @Override
    public final void enablePTools() {

    }

    @Override
    public final void clearPStats() {

    }

    @Override
    public final void disablePTools() {

    }

    @Override
    public final void fillClassInformation(String namespace, DefaultMutableTreeNode parent) {

    }

    @Override
    public final void deleteClass(String namespace, String class_) {

    }

    @Override
    public final String getClassSchemaURL(String className, String detail) {

        return null;
    }

    @Override
    public final InputStream loadCpfFile() {

        return null;
    }

    @Override
    public final Map<String, DBDatabaseFile> getDatabaseList() {

        return null;
    }

    @Override
    public final String exportClass(File exportdir, String namespace, String Class) {

        return null;
    }

    @Override
    public final void importClass(File arg0, String arg1) {

    }

    @Override
    public final void compileClasses(String classlist, String namespace) {

    }

    @Override
    public final InputStream loadRemoteFileFromMgrDir(String filename) {

        return null;
    }

    @Override
    public final String getInstallDirectory() {

        return null;
    }

    @Override
    public final boolean checkFileExits(String filename) {

        return false;
    }

    @Override
    public final List<DBUser> getUsers() {

        return null;
    }

    @Override
    public final List<DBRole> getRoles() {

        return null;
    }

    @Override
    public final ResultSet getSQLGatewayConnections() {

        return null;
    }

    @Override
    public final List<String> getDriverFiles() {

        // Lists the jars in the folder of Calcite's driver jar.
        List<String> driverfiles = new ArrayList<>();

        try {
            CodeSource cs = Driver.class.getProtectionDomain().getCodeSource();

            if (cs == null || cs.getLocation() == null) {
                return driverfiles;
            }

            // A code source with a non-file URL makes toURI or new File throw. The catch below
            // then returns whatever the list holds so far.
            File jar = new File(cs.getLocation().toURI());
            File folder = jar.getParentFile();

            // When the folder cannot be listed, the driver jar itself is returned as the only
            // entry.
            if (folder == null || !folder.isDirectory()) {
                driverfiles.add(jar.getAbsolutePath());
                return driverfiles;
            }

            File[] entries = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));

            // listFiles returns null on an I/O error, and the same single-jar fallback applies.
            if (entries == null) {
                driverfiles.add(jar.getAbsolutePath());
                return driverfiles;
            }

            for (File entry : entries) {
                driverfiles.add(entry.getAbsolutePath());
            }
        } catch (Exception e) {
            log.debug("Die JAR-Liste der Federation-Engine liess sich nicht bestimmen", e);
        }

        return driverfiles;
    }

    @Override
    public final String getSeparator() {

        return "";
    }
}
