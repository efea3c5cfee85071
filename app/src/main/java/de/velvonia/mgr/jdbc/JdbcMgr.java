/*
 * Manages JDBC connections to one configured server and answers the metadata, namespace and
 * execution-plan requests of the manager interface. Most management operations log their call and
 * then return null or an empty value, or throw a not-supported exception. getConnection is the
 * hub: it reuses the detail cached per server in connmap, or opens a new one through a driver
 * loaded from the configured class loader or through a login dialog, then publishes it atomically.
 * For SQL Server targets that cannot change database on an open connection, extra connections are
 * kept per database in namedConns. setServer and setClassLoader must run before any connect, since
 * the connect paths use server and cl without null checks.
 */
package de.velvonia.mgr.jdbc;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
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
import de.velvonia.mgr.ConnectionSecurityInfo;
import de.velvonia.mgr.ConnectionStringParser;
import de.velvonia.mgr.CloudServiceGuard;
import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.IConnectionDetail;
import de.velvonia.mgr.IDbManager;
import de.velvonia.mgr.IDbManagerMessageListener;
import de.velvonia.mgr.ManagementOperations;
import de.velvonia.mgr.PasswordVault;
import de.velvonia.mgr.SelfClosingQuery;
import de.velvonia.mgr.TlsConnectionOptions;
import de.velvonia.mgr.UnsupportedServerOperationException;
import de.melbedor.cachemonitor.config.Namespace;
import de.melbedor.cachemonitor.config.Server;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.swing.tree.DefaultMutableTreeNode;

import lombok.SneakyThrows;

import org.jdesktop.swingx.JXLoginPane;

import workbench.db.DbMetadata;

public final class JdbcMgr implements IDbManager {
    private static final Log log = Log.get(JdbcMgr.class);

    /**
     * Holds the main connection detail for each server. Lookups use the current server field, and
     * entries are swapped only through putIfAbsent or replace in getConnection so concurrent
     * callers settle on one detail.
     */
    private final Map<Server, JdbcConnectionDetail> connmap = new ConcurrentHashMap<>();
    /**
     * Holds the separate per-database connections, keyed by the trimmed name upper-cased with
     * Locale.ROOT, so " Sales " and "SALES" share the key "SALES". Entries are added only when
     * usesSqlServerSession is true.
     */
    private final Map<String, JdbcConnectionDetail> namedConns = new ConcurrentHashMap<>();
    /**
     * Set by addListener. connectWithLoginDialog takes the parent component of the login dialog
     * from it, so it must be set before any connect that needs a prompt.
     */
    IDbManagerMessageListener ml;
    /**
     * Set by setClassLoader. connectWithDriver loads the driver class by name through it.
     */
    private ClassLoader cl;
    /**
     * Driver locations passed to setClassLoader; getDriverFiles reports the jar entries from this
     * list.
     */
    private List<URL> codeSources;
    Server server;
    /**
     * Starts as the free edition until setServer or setFreeEditionSource replaces it. The field is
     * volatile so a supplier set on one thread is seen by threads that connect.
     */
    private volatile BooleanSupplier freeEditionSource = () -> true;
    /**
     * The type last reported by a connection detail after a connect attempt, successful or not.
     * Each new detail starts from this value, and it is UNKNOWN until the first attempt.
     */
    private volatile IConnectionDetail.DBType dbType;

    public JdbcMgr() {
        this.dbType = IConnectionDetail.DBType.UNKNOWN;
    }

    @Override
    public final void setServer(Server server, boolean free) {
        this.server = server;
        // Freezes the edition flag as a constant supplier and replaces any supplier given earlier
        // through setFreeEditionSource.
        this.freeEditionSource = () -> free;
    }

    @Override
    public final void setFreeEditionSource(BooleanSupplier source) {
        // A null source is ignored, so the previous supplier, or the free-edition default, stays
        // in effect.
        if (source != null) {
            this.freeEditionSource = source;
        }
    }

    /**
     * Reads the edition at call time. If the supplier throws, the result falls back to true, which
     * matches the default state before any source is set.
     */
    private boolean isFreeEdition() {
        try {
            return this.freeEditionSource.getAsBoolean();
        } catch (RuntimeException ex) {
            log.warn("Die Editionsauskunft ist nicht zu bekommen - es gilt die Free Edition", ex);
            return true;
        }
    }

    @Override
    public final void close() {
        // Closes every cached main connection and empties the map, then closes and removes the
        // per-database connections.
        logCall("JdbcMgr.close");
        for (Server usedServer : this.connmap.keySet()) {
            this.connmap.get(usedServer).close();
        }
        this.connmap.clear();
        this.closeNamedConnections();
    }

    private void closeNamedConnections() {
        for (String key : this.namedConns.keySet()) {
            AbstractConnectionDetail connectionDetail;
            // The entry is removed before it is closed. A null result means another thread already
            // took the entry, so this loop closes each detail at most once.
            connectionDetail = this.namedConns.remove(key);
            if (connectionDetail != null) {
                connectionDetail.close();
                continue;
            }
        }
    }

    @Override
    public final ResultSet executeQuery(String sql) throws SQLException {
        logCall("JdbcMgr.executeQuery");
        try {
            return SelfClosingQuery.executeQuery(this.getConnection(this.server.getDefaultNamespace()), sql);
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public final DbMetadata getMetadata(String catalog) throws InterruptedException, SQLException {
        return this.connectionDetailFor(catalog).getMetadata();
    }

    @Override
    public final IConnectionDetail getConnectionDetail(String catalog) throws InterruptedException, SQLException {
        return this.connectionDetailFor(catalog);
    }

    /**
     * A per-database detail wins when one applies. Otherwise getConnection opens or reuses the
     * main connection, switching catalog if needed, and the detail it just cached is returned.
     */
    private JdbcConnectionDetail connectionDetailFor(String catalog) throws InterruptedException, SQLException {
        JdbcConnectionDetail own = this.getCatalogConnectionDetail(catalog);
        if (own != null) {
            return own;
        }
        this.getConnection(catalog);
        return this.connmap.get(this.server);
    }

    /**
     * Returns a per-database connection when getCatalogConnectionDetail supplies one. Otherwise it
     * uses the cached main connection if it is still reusable, or opens a new one and caches it.
     * When the cached detail is stale, cd keeps pointing at it so the later replace swaps out
     * exactly that instance.
     */
    @Override
    public final Connection getConnection(String catalog) throws InterruptedException, SQLException {
        AbstractConnectionDetail cd = this.getCatalogConnectionDetail(catalog);
        if (cd != null) {
            return cd.getConnection();
        }
        if (this.connmap.containsKey(this.server)) {
            cd = this.connmap.get(this.server);
            // A detail without a connection, or one that is no longer reusable, is closed and the
            // code falls through to open a fresh connection.
            if (cd.getConnection() == null) {
                cd.close();
            } else if (cd.isReusable()) {
                JdbcMgr.logCall("[CACHE HIT!] public JdbcMgr.getConnection ");
                // The catalog is changed only when one was requested and the driver reports
                // catalog support. The result of switchCatalog is ignored here.
                if (catalog != null && cd.getMetadata().getDbSettings().supportsCatalogs()) {
                    this.switchCatalog(cd.getConnection(), catalog);
                }
                return cd.getConnection();
            } else {
                log.info("Cached connection to {} is no longer usable - opening a new one", Redact.server(this.server));
                cd.close();
            }
        }
        String jdbcurl = this.server.getJdbcUrl();
        Connection con;
        // The new detail starts with the current edition flag and the last known database type.
        JdbcConnectionDetail newcd = new JdbcConnectionDetail(this.server, this.isFreeEdition(), this.dbType);
        try {
            if (this.needsLoginPrompt()) {
                con = this.connectWithLoginDialog(newcd, jdbcurl, this.server);
            } else {
                con = this.connectWithDriver(newcd, jdbcurl);
            }
            // newcd.getConnection() is non-null here only if the connect path has already stored
            // the connection in the detail, as connectWithDriver does. The switch therefore
            // happens before setConnection below.
            if (catalog != null && newcd.getConnection() != null && newcd.getMetadata().getDbSettings().supportsCatalogs()) {
                this.switchCatalog(con, catalog);
            }
            newcd.setConnection(con);
            this.dbType = newcd.getDBType();
        } catch (Exception ex) {
            this.dbType = newcd.getDBType();
            log.warn("setConnection() nach erfolgreichem Connect fehlgeschlagen fuer {}, schliesse verwaiste Verbindung", Redact.server(this.server), ex);
            newcd.close();
            throw ex;
        }
        // Records the requested catalog, which may be null when the caller asked for none.
        newcd.setCatalog(catalog);
        // Another thread may have cached a detail meanwhile. Then this one is closed and the cached
        // one is used.
        if (cd == null ? this.connmap.putIfAbsent(this.server, newcd) != null : !this.connmap.replace(this.server, (JdbcConnectionDetail)cd, newcd)) {
            newcd.close();
            // The recursive call finds the winning thread's detail in connmap, so it normally
            // returns through the cache-hit branch.
            return this.getConnection(catalog);
        }
        return con;
    }

    private boolean switchCatalog(Connection con, String catalog) throws SQLException {
        String current = con.getCatalog();
        // CatalogSwitchPolicy decides from three inputs: whether the server can change catalog,
        // the current catalog and the requested one. The result is true only when setCatalog was
        // actually called. REJECT becomes an SQLException carrying the policy's message, and any
        // other action returns false.
        CatalogSwitchResult decision = CatalogSwitchPolicy.decideSwitch(CatalogSwitchPolicy.canSwitchCatalog(this.server), current, catalog);
        switch (decision.action()) {
            case SET_CATALOG:
                con.setCatalog(catalog);
                return true;
            case REJECT:
                throw new SQLException(decision.message());
            default:
                return false;
        }
    }

    /**
     * Returns true only when a server is set, the policy says it cannot change catalog, and its
     * URL belongs to the SQL Server family. This condition decides whether separate per-database
     * connections are used.
     */
    private boolean usesSqlServerSession() {
        if (this.server == null) {
            return false;
        }
        if (CatalogSwitchPolicy.canSwitchCatalog(this.server)) {
            return false;
        }
        return TlsConnectionOptions.familyOfJdbcUrl(this.server.getJdbcUrl()) == TlsConnectionOptions.Family.SQL_SERVER;
    }

    // Targets that cannot change the database on an open connection get one separate connection per database.
    private JdbcConnectionDetail getCatalogConnectionDetail(String catalog) throws InterruptedException, SQLException {
        // A null result tells callers to use the main connection. That happens for a missing or
        // blank name and for targets that can switch catalog.
        if (catalog == null || catalog.isBlank() || !this.usesSqlServerSession()) {
            return null;
        }
        String cat = null;
        Connection con;
        // The recursion stops immediately because a null catalog returns at the first check. This
        // reads the database the main connection is currently on.
        if ((con = this.getConnection(null)) != null) {
            cat = con.getCatalog();
        }
        // A request for the database the main connection already uses also returns null. For
        // example, main on "master" and a request for " MASTER " compare equal once trimmed,
        // ignoring case.
        if (cat != null && cat.equalsIgnoreCase(catalog.trim())) {
            return null;
        }
        catalog = catalog.trim();
        String key = catalog.toUpperCase(Locale.ROOT);
        JdbcConnectionDetail cd;
        if ((cd = this.namedConns.get(key)) != null) {
            // A live and reusable detail is returned as it is. A dead one is removed only if the
            // map still holds that instance, so a single thread logs and closes it.
            if (cd.getConnection() != null && cd.isReusable()) {
                return cd;
            }
            if (this.namedConns.remove(key, cd)) {
                log.info("Die eigene Verbindung zur Datenbank '{}' ist nicht mehr benutzbar - sie wird neu aufgebaut.", catalog);
                cd.close();
            }
        }
        // The connection is opened without a lock, so two threads may both open one. The thread
        // that loses putIfAbsent closes its own and returns the winner's.
        JdbcConnectionDetail opened = this.openSeparateConnection(catalog, cat);
        JdbcConnectionDetail existing;
        if ((existing = this.namedConns.putIfAbsent(key, opened)) != null) {
            opened.close();
            return existing;
        }
        return opened;
    }

    private JdbcConnectionDetail openSeparateConnection(String catalog, String currentCatalog) throws InterruptedException, SQLException {
        // An invalid name is refused before any connect, using the policy's message for a target
        // that cannot switch.
        if (!InputSanitizer.isValidDatabaseName(catalog)) {
            throw new SQLException(CatalogSwitchPolicy.decideSwitch(false, currentCatalog, catalog).message());
        }
        // The separate connection reaches its database through a URL rewritten to that database
        // name, not through setCatalog.
        String url = ConnectionStringParser.withDatabaseName(this.server.getJdbcUrl(), catalog);
        JdbcConnectionDetail cd = new JdbcConnectionDetail(this.server, this.isFreeEdition(), this.dbType);
        try {
            log.info("Oeffne eine eigene Verbindung zur Datenbank '{}' auf {} - dieses Ziel kann die Datenbank auf einer bestehenden Verbindung nicht wechseln.", catalog, Redact.server(this.server));
            Connection con;
            Connection connection = (this.needsLoginPrompt() ? this.connectWithLoginDialog(cd, url, this.server) : this.connectWithDriver(cd, url));
            // A null connection from either the dialog or the driver path counts as a failure.
            if ((con = connection) == null) {
                throw new SQLException("connect with url '" + Redact.jdbcUrl(url) + "' throws no error, nevertheless the driver can't create a connection...");
            }
            cd.setConnection(con);
            cd.setCatalog(catalog);
            this.dbType = cd.getDBType();
            return cd;
        } catch (SQLException ex) {
            this.dbType = cd.getDBType();
            cd.close();
            String current = CatalogSwitchPolicy.decideSwitch(false, currentCatalog, catalog).message();
            throw new SQLException(current + " Opening a separate connection to '" + catalog + "' failed as well: " + ex.getMessage(), ex.getSQLState(), ex.getErrorCode(), ex);
        } catch (RuntimeException | InterruptedException ex) {
            this.dbType = cd.getDBType();
            cd.close();
            throw ex;
        }
    }

    @Override
    public final AbstractConnectionDetail createTemporaryDisconnectedConnectionDetail() {
        // Returns a detail holding no connection, built with the current edition flag and database
        // type.
        return new JdbcConnectionDetail(this.server, this.isFreeEdition(), this.dbType);
    }

    /**
     * The steps run in a fixed order. Properties come from the server, plus user and password. The
     * driver is loaded and must accept the URL. TLS options are applied, then the free-edition
     * cloud check, then the cloud properties, and only then does the driver connect.
     */
    Connection connectWithDriver(JdbcConnectionDetail cd, String jdbcurl) throws SQLException {
        try {
            Driver driver;
            Properties props;
            (props = new Properties()).putAll(this.server.getProperties());
            props.put("user", this.server.getUser());
            // A password that cannot be read is sent as an empty string rather than omitted.
            props.put("password", this.server.hasReadablePassword() ? this.server.readPassword() : "");
            driver = (Driver)this.cl.loadClass(this.server.getDriverClassName()).newInstance();
            if (!driver.acceptsURL(jdbcurl)) {
                throw new SQLException("url '" + jdbcurl + "' is not accepted from driver");
            }
            TlsConnectionOptions.applyJdbc(jdbcurl, this.server, props);
            // The refusal happens before driver.connect, so a free edition never opens a network
            // connection to a commercial cloud service.
            if (this.isFreeEdition() && CloudServiceGuard.isCommercialCloudService(this.server)) {
                log.info("Free Edition: Verbindung zu {} wird ohne Verbindungsaufbau abgelehnt ({}).", Redact.server(this.server), CloudServiceGuard.cloudServiceName(this.server));
                throw FreeEditionGuard.rejectCommercialCloudService(CloudServiceGuard.cloudServiceName(this.server));
            }
            CloudServiceGuard.applyConnectionProperties(jdbcurl, this.server, props);
            Connection con;
            try {
                con = driver.connect(jdbcurl, props);
            } catch (SQLException ex) {
                String guidance;
                SQLException enriched;
                guidance = CloudServiceGuard.failureAdvice(this.server, jdbcurl, ex);
                if (guidance == null) {
                    boolean intersystems = TlsConnectionOptions.familyOfJdbcUrl(jdbcurl) == TlsConnectionOptions.Family.INTERSYSTEMS;
                    guidance = TlsConnectionOptions.failureAdvice(this.server, intersystems, ex);
                }
                enriched = guidance == null ? null : new SQLException((ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()) + " -- " + guidance, ex.getSQLState(), ex.getErrorCode(), ex);
                throw enriched == null ? ex : enriched;
            }
            // Under the JDBC Driver contract, connect may return null instead of throwing. Since
            // acceptsURL already passed, null is treated as an error here.
            if (con == null) {
                throw new SQLException("connect with url '" + jdbcurl + "' throws no error, nevertheless the driver can't create a connection...");
            }
            // Storing the connection in the detail lets getConnection detect it before calling
            // setConnection itself.
            cd.setConnection(con);
            return con;
        } catch (Exception ex) {
            // SQLExceptions pass through unchanged. Anything else, such as a failure to load or
            // instantiate the driver class, is wrapped in an SQLException.
            if (ex instanceof SQLException) {
                throw (SQLException)ex;
            }
            throw new SQLException(ex);
        }
    }

    static void logCall(String methodName) {
        log.info(methodName);
    }

    @Override
    public final void disconnect() {
        String methodName = "JdbcMgr.disconnect";
        logCall(methodName);
        if (this.server == null) {
            return;
        }
        // Only the current server's main detail is removed. All per-database connections are
        // closed as well. With no server set, nothing is closed.
        AbstractConnectionDetail cd = this.connmap.remove(this.server);
        this.closeNamedConnections();
        if (cd == null) {
            return;
        }
        cd.close();
    }

    @Override
    public final String getSourceCode(String schema, String routineName) {
        String methodName = "JdbcMgr.getSourceCode";
        logCall(methodName);
        return null;
    }

    @Override
    public final String getSourceCodeForClass(String schema, String className) {
        String methodName = "JdbcMgr.getSourceCodeForClass";
        logCall(methodName);
        return "";
    }

    @Override
    public final String getExecutionPlan(Connection con, String initialCatalog, String sql) {
        logCall("JdbcMgr.getExecutionPlan");
        // A missing connection or blank SQL gives an empty string, not a message.
        if (con == null || sql == null || sql.trim().isEmpty()) {
            return "";
        }
        String product = "";
        try {
            // If the product name cannot be read it stays "", so no branch matches and the "not
            // supported for this database" text is returned.
            product = con.getMetaData().getDatabaseProductName();
        } catch (SQLException ex) {
            log.warn("Could not determine the database product name for the execution plan lookup", ex);
        }
        String productLower = product == null ? "" : product.toLowerCase(Locale.ROOT);
        try {
            // The product is chosen by case-insensitive substring match on the reported name. An
            // SQL error while building the plan is turned into a message string rather than
            // thrown.
            if (productLower.contains("duckdb")) {
                return JdbcMgr.explainDuckDb(con, sql);
            }
            if (productLower.contains("microsoft sql server")) {
                return JdbcMgr.showPlanSqlServer(con, sql);
            }
            if (productLower.contains("postgresql")) {
                return JdbcMgr.explainPostgres(con, sql);
            }
        } catch (SQLException ex) {
            log.warn("Fetching the execution plan for {} failed", product, ex);
            return "The execution plan could not be determined for " + product + ": " + ex.getMessage();
        }
        // For a product named "MySQL" the result is "Execution plan display is not supported for
        // MySQL.".
        return "Execution plan display is not supported for " + (product == null || product.isEmpty() ? "this database" : product) + ".";
    }

    private static String explainDuckDb(Connection con, String sql) throws SQLException {
        StringBuilder plan = new StringBuilder();
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("EXPLAIN " + sql)) {
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String cell;
                int column = 1;
                while (column <= columnCount) {
                    if ((cell = rs.getString(column)) != null && !cell.isEmpty()) {
                        plan.append(cell).append('\n');
                    }
                    ++column;
                }
                plan.append('\n');
            }
        }
        return plan.toString();
    }

    private static String explainPostgres(Connection con, String sql) throws SQLException {
        StringBuilder plan = new StringBuilder();
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery("EXPLAIN " + sql)) {
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String value;
                int column = 1;
                while (column <= columnCount) {
                    if ((value = rs.getString(column)) != null) {
                        if (column > 1) {
                            plan.append('\t');
                        }
                        plan.append(value);
                    }
                    ++column;
                }
                plan.append('\n');
            }
        }
        return plan.toString();
    }

    private static String showPlanSqlServer(Connection con, String sql) throws SQLException {
        StringBuilder plan = new StringBuilder();
        try (Statement stmt = con.createStatement()) {
            // With SHOWPLAN_TEXT on, SQL Server returns the plan as result sets instead of
            // executing the statement.
            stmt.execute("SET SHOWPLAN_TEXT ON");
            try {
                boolean hasResult = stmt.execute(sql);
                // Walks every result of the batch and writes each non-null cell on its own line.
                // Under the JDBC convention, the end comes when there is no result set and the
                // update count is -1.
                while (true) {
                    if (hasResult) {
                        try (ResultSet rs = stmt.getResultSet()) {
                            String cell;
                            int columnCount = rs.getMetaData().getColumnCount();
                            while (rs.next()) {
                                int column = 1;
                                while (column <= columnCount) {
                                    if ((cell = rs.getString(column)) != null) {
                                        plan.append(cell).append('\n');
                                    }
                                    ++column;
                                }
                            }
                        }
                    } else if (stmt.getUpdateCount() == -1) {
                        break;
                    }
                    hasResult = stmt.getMoreResults();
                }
            } finally {
                try {
                    // Runs even if the plan lookup failed, so the caller's connection is not left
                    // returning plans for later statements. A failure here is only logged.
                    stmt.execute("SET SHOWPLAN_TEXT OFF");
                } catch (SQLException ex) {
                    log.warn("Turning SHOWPLAN_TEXT back off failed for the execution plan lookup", ex);
                }
            }
        }
        return plan.toString();
    }

    @Override
    @SneakyThrows(InterruptedException.class)
    public final IConnectionDetail getExclusivConnection(String catalog) throws SQLException {
        JdbcConnectionDetail cd;
        logCall("JdbcMgr.getExclusivConnection");
        String jdbcUrl = this.server.getJdbcUrl();
        // For SQL Server targets with a valid name, the database is chosen through the URL. An
        // invalid name leaves the URL unchanged.
        boolean targetedDatabase = this.usesSqlServerSession() && catalog != null && !catalog.isBlank() && InputSanitizer.isValidDatabaseName(catalog);
        if (targetedDatabase) {
            jdbcUrl = ConnectionStringParser.withDatabaseName(jdbcUrl, catalog.trim());
        }
        cd = new JdbcConnectionDetail(this.server, this.isFreeEdition(), this.dbType);
        try {
            if (this.needsLoginPrompt()) {
                // On the dialog path the returned connection is not used here, and no catalog
                // switch is made.
                this.connectWithLoginDialog(cd, jdbcUrl, this.server);
            } else {
                Connection con = this.connectWithDriver(cd, jdbcUrl);
                // The previous catalog is read before switching so the wrapped connection can be
                // told both the old and the new name.
                String previousCatalog = con.getCatalog();
                if (!targetedDatabase && catalog != null && cd.getMetadata().getDbSettings().supportsCatalogs() && this.switchCatalog(con, catalog)) {
                    cd.getWbConnection().catalogChanged(previousCatalog, catalog);
                }
            }
            this.dbType = cd.getDBType();
        } catch (Exception ex) {
            this.dbType = cd.getDBType();
            cd.close();
            throw ex;
        }
        return cd;
    }

    @Override
    public final String getJobID(IConnectionDetail cd) {
        return "";
    }

    @Override
    public final String getServerInfo() throws InterruptedException, SQLException {
        logCall("JdbcMgr.getServerInfo");
        return this.getConnectionFacts().summary();
    }

    @Override
    public final ConnectionFacts getConnectionFacts() throws InterruptedException, SQLException {
        // Uses the main connection with no catalog, opening it if needed. As a side effect, the
        // product version is stored on the server. The driver's URL is redacted before it is
        // reported.
        Connection con = this.getConnection(null);
        DatabaseMetaData md = con.getMetaData();
        ConnectionSecurityInfo security = ConnectionSecurityInfo.of(this.server.getJdbcUrl(), this.server, this.server.getProperties());
        this.server.setServerversion(md.getDatabaseProductVersion());
        return new ConnectionFacts(this.server.getId(), this.server.getLogicalName(), ConnectionKind.JDBC, this.server.getIP(), this.server.getPort(), null, this.server.getUser(), md.getDriverName(), md.getDriverVersion(), null, md.getDatabaseProductName(), md.getDatabaseProductVersion(), Redact.jdbcUrl(md.getURL()), security, this.server.isReadOnly(), this.dbType, List.of(), Instant.now(), true);
    }

    @Override
    public final List<String> getNamespaceNames() {
        ArrayList<String> result = new ArrayList<String>();
        return result;
    }

    @Override
    public final Namespace[] getNamespaces() throws InterruptedException, SQLException {
        ResultSet rs;
        String methodName = "JdbcMgr.getNamespaces";
        logCall(methodName);
        // For targets that cannot switch catalog, each namespace is a database name instead of a
        // JDBC catalog.
        if (!CatalogSwitchPolicy.canSwitchCatalog(this.server)) {
            Connection con = this.getConnection(null);
            String currentCatalog = con.getCatalog();
            boolean singleDatabaseService = CloudServiceGuard.isSingleDatabaseService(this.server);
            // only a connection to master lists all databases of the server
            CatalogScope scope = !singleDatabaseService && currentCatalog != null && "master".equalsIgnoreCase(currentCatalog.trim())
                    ? CatalogScope.SERVER_DATABASES : CatalogScope.CONNECTED_DATABASE;
            List<String> databases = List.of();
            if (scope == CatalogScope.SERVER_DATABASES) {
                databases = this.listSqlServerDatabases(con);
            }
            // When listing is skipped or yields nothing, one namespace for the connected database
            // is returned, or "*default*" when that is unknown. For example, a connection to
            // "Sales" yields the single namespace "Sales".
            if (databases.isEmpty()) {
                databases = List.of(currentCatalog != null ? currentCatalog : "*default*");
            }
            ArrayList<Namespace> namespaces = new ArrayList<Namespace>(databases.size());
            for (String database : databases) {
                Namespace name = new Namespace();
                name.setAvailable(true);
                name.setNamespaceName(database);
                namespaces.add(name);
            }
            return namespaces.toArray(new Namespace[0]);
        }
        ArrayList<Namespace> result = new ArrayList<Namespace>();
        // A null result, meaning no connection, no metadata or a failing getCatalogs, gives one
        // namespace named "default". An empty catalog list gives "*default*" instead.
        if ((rs = this.fetchCatalogs()) == null) {
            Namespace name = new Namespace();
            name.setAvailable(true);
            name.setNamespaceName("default");
            result.add(name);
        } else {
            while (rs.next()) {
                // Column 1 of DatabaseMetaData.getCatalogs is the catalog name.
                String catlogName = rs.getString(1);
                Namespace name = new Namespace();
                name.setAvailable(true);
                name.setNamespaceName(catlogName);
                result.add(name);
            }
            rs.close();
            if (result.size() == 0) {
                Namespace name = new Namespace();
                name.setAvailable(true);
                name.setNamespaceName("*default*");
                result.add(name);
            }
        }
        return result.toArray(new Namespace[result.size()]);
    }

    @Override
    public final Map<String, DBDatabaseFile> getDatabaseList() {
        return null;
    }

    private List<String> listSqlServerDatabases(Connection con) {
        if (con == null) {
            return List.of();
        }
        ArrayList<String> names = new ArrayList<String>();
        try (Statement stmt = con.createStatement();){
            // Limits the listing query to 15 seconds. Blank or null names are skipped.
            stmt.setQueryTimeout(15);
            try (ResultSet rs = stmt.executeQuery("SELECT name FROM sys.databases WHERE state = 0 ORDER BY name");){
                String name;
                while (rs.next()) {
                    if ((name = rs.getString(1)) == null || name.isBlank()) continue;
                    names.add(name);
                }
            }
        } catch (SQLException ex) {
            log.info("Die Datenbankliste von {} liess sich nicht lesen - der Navigator zeigt nur die verbundene Datenbank.", Redact.server(this.server), ex);
            // A failure gives an empty list, which makes getNamespaces fall back to the connected
            // database.
            return List.of();
        }
        log.info("{} Datenbank(en) am Server {} gefunden.", names.size(), Redact.server(this.server));
        return names;
    }

    /**
     * Returns null instead of throwing when there is no connection, no metadata, or getCatalogs
     * fails, and getNamespaces turns that into a "default" namespace. The caller closes the
     * returned result set.
     */
    private ResultSet fetchCatalogs() throws InterruptedException, SQLException {
        Connection con = this.getConnection(null);
        if (con == null) {
            return null;
        }
        DatabaseMetaData md = con.getMetaData();
        if (md == null) {
            return null;
        }
        try {
            return md.getCatalogs();
        } catch (Exception e) {
            log.debug("Could not retrieve catalogs from JDBC metadata: {}", e.toString());
            return null;
        }
    }

    @Override
    public final ResultSet getSourceOfSQLView(String catalog, DBTable table) throws SQLException {
        // Schema and view name are embedded as string literals with single quotes doubled, so a
        // name like O'Brien becomes O''Brien.
        String sql = "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = '" + escapeLiteral(table.getSchema()) + "' AND TABLE_NAME = '" + escapeLiteral(table.getName()) + "'";
        try {
            return SelfClosingQuery.executeQuery(this.getConnection(catalog), sql);
        } catch (Exception ex) {
            throw new SQLException(ex);
        }
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public final ResultSet getIntersystemsTableColumn(String catalog, String schema, String table) {
        return null;
    }

    @Override
    public final void doBulkLoadTableDetails(Namespace namespace) throws InterruptedException, SQLException {
        // Resolves the namespace through getConnectionDetail, which may open a separate
        // per-database connection, then lets every table of every schema fill its own details from
        // that detail.
        IConnectionDetail cd = this.getConnectionDetail(namespace.getNamespaceName());
        DbMetadata md = cd.getWbConnection().getMetadata();
        DatabaseMetaData dbMetaData = md.getJdbcMetaData();
        for (DBSchema schema : namespace.getSchemas()) {
            List<DBTable> tables = schema.getTables();
            for (DBTable table : tables) {
                table.fillJDBCDetailData(cd);
            }
        }
    }

    @Override
    public final ResultSet getIntersystemsIndexes(String catalog, String schema, String table) {
        return null;
    }

    @Override
    public final ResultSet getFieldSelectivity_Saved(String catalog, String schema, String table) {
        return null;
    }

    @Override
    public final ResultSet getFieldSelectivity_Calculate(String catalog, String schema, String table) {
        return null;
    }

    @Override
    public final List<DBSourceItem> getRoutineList(String catalog, String schema) {
        return null;
    }

    @Override
    public final ResultSet getCachedQueryInfo(String namespace) {
        String methodName = "JdbcMgr.getCachedQueryInfo";
        logCall(methodName);
        return null;
    }

    @Override
    public final List<String> getSQLSchemas(String catalog) throws InterruptedException, SQLException {
        String methodName = "JdbcMgr.getSQLSchemas";
        logCall(methodName);
        // Returns the schema names in the order DBSchema.getSchemaList supplies them for the
        // catalog's connection.
        Connection con = this.getConnection(catalog);
        List<DBSchema> sl = DBSchema.getSchemaList(this.server, con, catalog);
        List<String> result = new ArrayList<String>();
        for (DBSchema schema : sl) {
            result.add(schema.getName());
        }
        return result;
    }

    @Override
    public final ResultSet getTriggers(String catalog, String schema, String table) {
        String methodName = "JdbcMgr.getTriggers";
        logCall(methodName);
        return null;
    }

    @Override
    public final ResultSet getProcessList() {
        String methodName = "JdbcMgr.getProcessList";
        logCall(methodName);
        return null;
    }

    @Override
    public final ResultSet getProcessVariables(String tableName) {
        String methodName = "JdbcMgr.getProcessVariables";
        logCall(methodName);
        return null;
    }

    @Override
    public final Object getConstraints(String namespace, String object, String type) {
        String methodName = "JdbcMgr.getConstraints";
        logCall(methodName);
        return null;
    }

    @Override
    public final String tuneTable(String namespace, String tableName, String command) {
        String methodName = "JdbcMgr.tuneTable";
        logCall(methodName);
        return null;
    }

    @Override
    public final String queryToTable(String namespace, String table, String query) {
        String methodName = "JdbcMgr.queryToTable";
        logCall(methodName);
        return null;
    }

    @Override
    public final String delCachedQueries(String namespace, String tableName) {
        String methodName = "JdbcMgr.purgeForTable";
        logCall(methodName);
        return null;
    }

    @Override
    public final String delCachedQuery(String namespace, String queryName) {
        String methodName = "JdbcMgr.purgeForRoutine";
        logCall(methodName);
        return null;
    }

    @Override
    public final String dropTable(String namespace, String tableName) throws InterruptedException, SQLException {
        String methodName = "JdbcMgr.dropTable";
        logCall(methodName);
        Connection con = this.getConnection(namespace);
        try (Statement st = con.createStatement();){
            // The table name is appended to the statement exactly as given, so any quoting or
            // schema qualification must already be part of it. Success returns null, and a failure
            // surfaces as an SQLException.
            st.executeUpdate("DROP TABLE " + tableName);
        }
        return null;
    }

    @Override
    public final String getCachedQueryInfoDetail(String namespace, String queryname) {
        String methodName = "JdbcMgr.getCachedQueryInfoDetail";
        logCall(methodName);
        return null;
    }

    @Override
    public final Object rebuildIndices(String namespace, String indexName) {
        String methodName = "JdbcMgr.rebuildIndices";
        logCall(methodName);
        return null;
    }

    @Override
    public final String terminateProcess(String pid) throws UnsupportedServerOperationException {
        String methodName = "JdbcMgr.terminateProcess: not supported for generic JDBC servers";
        logCall(methodName);
        // Always throws; the exception is built by ManagementOperations for this server and names
        // the operation.
        throw ManagementOperations.notSupported(this.server, "Terminate Process");
    }

    @Override
    public final ResultSet getClassList(String namespace) {
        String methodName = "JdbcMgr.getClassList";
        logCall(methodName);
        return null;
    }

    @Override
    public final DBTrigger getDBTrigger(Connection con, String namespace, String triggerName, String type) {
        String methodName = "JdbcMgr.getDBTrigger";
        logCall(methodName);
        return null;
    }

    @Override
    public final String exportClass(File file, String namespace, String className) {
        String methodName = "JdbcMgr.exportClass";
        logCall(methodName);
        return null;
    }

    @Override
    public final void importClass(File file, String namespace) {
        String methodName = "JdbcMgr.importClass";
        logCall(methodName);
    }

    @Override
    public final void compileClasses(String namespace, String targetDir) {
        String methodName = "JdbcMgr.importClass";
        logCall(methodName);
    }

    @Override
    public final void createMappedTable(Connection con, String sql, String tableName) {
        String methodName = "JdbcMgr.createMappedTable";
        logCall(methodName);
    }

    @Override
    public final void updateTableDesc(Connection con, DBTable table, String newDesc) {
        String methodName = "JdbcMgr.updateTableDesc";
        logCall(methodName);
    }

    @Override
    public final void updateTableColumnDesc(Connection con, DBTable table, String columnName, String newDesc) {
        String methodName = "JdbcMgr.updateTableColumnDesc";
        logCall(methodName);
    }

    @Override
    public final void getStorageInfo(String namespace, DBTable table) {
    }

    @Override
    public final ResultSet getGlobalInfo(String namespace, String wildCard, String pieceFilters) {
        String methodName = "JdbcMgr.getGlobalInfo";
        logCall(methodName);
        return null;
    }

    @Override
    public final List<String> getPiecesFromListBuild(String listBuildString) {
        return null;
    }

    @Override
    public final ResultSet getGlobalList(String namespace) {
        String methodName = "JdbcMgr.getGlobalList";
        logCall(methodName);
        return null;
    }

    @Override
    public final ResultSet getLocks() {
        String methodName = "JdbcMgr.getLocks";
        logCall(methodName);
        return null;
    }

    @Override
    public final ResultSet getLockDetail(String lockString) {
        String methodName = "JdbcMgr.getLockDetail";
        logCall(methodName);
        return null;
    }

    @Override
    public final boolean deleteOneLock(String lockString) throws UnsupportedServerOperationException {
        String methodName = "JdbcMgr.deleteOneLock: not supported for generic JDBC servers";
        logCall(methodName);
        // Always throws the not-supported exception for "Terminate Lock".
        throw ManagementOperations.notSupported(this.server, "Terminate Lock");
    }

    @Override
    public final ResultSet getPStats(String pidString) {
        String methodName = "JdbcMgr.getPStats";
        logCall(methodName);
        return null;
    }

    @Override
    public final void enablePTools() {
        String methodName = "JdbcMgr.enablePTools";
        logCall(methodName);
    }

    @Override
    public final void clearPStats() {
        String methodName = "JdbcMgr.clearPStats";
        logCall(methodName);
    }

    @Override
    public final void disablePTools() {
        String methodName = "JdbcMgr.disablePTools";
        logCall(methodName);
    }

    @Override
    public final void fillClassInformation(String namespace, DefaultMutableTreeNode node) {
        String methodName = "JdbcMgr.fillClassInformation";
        logCall(methodName);
    }

    @Override
    public final void connectToServer() throws InterruptedException, SQLException {
        String methodName = "JdbcMgr.connectToServer";
        logCall(methodName);
        // Opens the main connection, or reuses it, with no catalog, so a connect or login failure
        // surfaces right away.
        this.getConnection(null);
    }

    @Override
    public final void addListener(IDbManagerMessageListener l) {
        // Only one listener is kept; each call replaces the previous one.
        this.ml = l;
    }

    @Override
    public final void setClassLoader(ClassLoader classLoader, List<URL> driverPaths) {
        this.cl = classLoader;
        this.codeSources = driverPaths;
    }

    @Override
    public final void deleteClass(String namespace, String pathString) {
    }

    @Override
    public final InputStream loadCpfFile() {
        return null;
    }

    @Override
    public final InputStream loadRemoteFileFromMgrDir(String file) {
        return null;
    }

    @Override
    public final String getInstallDirectory() {
        return null;
    }

    @Override
    public final boolean checkFileExits(String remoteFilePath) {
        return false;
    }

    @Override
    public final String getClassSchemaURL(String namespace, String schemaName) {
        return null;
    }

    @Override
    public final void setConfigProperties(Properties properties) {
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
        // Keeps the string forms of the driver URLs that end in "jar", in their original order.
        // codeSources must have been set through setClassLoader first.
        ArrayList<String> files = new ArrayList<String>();
        for (int i = 0; i < this.codeSources.size(); ++i) {
            String fileName;
            if (!(fileName = this.codeSources.get(i).toString()).endsWith("jar")) continue;
            files.add(fileName);
        }
        return files;
    }

    @Override
    public final String getSeparator() {
        return "";
    }

    /**
     * Embedded and file-based URL prefixes, and SQL Server with integrated security, never prompt.
     * Any other URL prompts unless the user name is non-blank and a readable password is stored.
     * For example, a jdbc:postgresql URL with user "app" and no readable password returns true.
     */
    private boolean needsLoginPrompt() {
        String url = this.server.getJdbcUrl().toLowerCase();
        if (url.startsWith("jdbc:sqlserver")) {
            if (url.contains("integratedsecurity=true")) {
                return false;
            }
        } else if (url.startsWith("jdbc:ucanaccess")) {
            return false;
        }
        if (url.startsWith("jdbc:sqlite")) {
            return false;
        }
        if (url.startsWith("jdbc:h2:file")) {
            return false;
        }
        if (url.startsWith("jdbc:xls:file")) {
            return false;
        }
        if (url.startsWith("jdbc:relique:csv")) {
            return false;
        }
        if (url.startsWith("jdbc:duckdb")) {
            return false;
        }
        // This also covers SQL Server URLs without integratedsecurity=true, which fall through to
        // here.
        if (this.server.getUser() != null && !this.server.getUser().trim().isEmpty()) {
            if (!this.server.hasReadablePassword()) {
                return true;
            }
            return false;
        }
        return true;
    }

    private Connection connectWithLoginDialog(JdbcConnectionDetail cd, String jdbcurl, Server server) throws InterruptedException {
        // The dirty flag is saved because the dialog's user and password stores may change the
        // server. If the server was clean before, it is reset afterwards so the dialog alone does
        // not mark it changed.
        boolean dirty = server.isDirty();
        LoginServiceAdapter loginService = new LoginServiceAdapter(this, cd, jdbcurl, server);
        JXLoginPane loginPane = new JXLoginPane(loginService, new JdbcPasswordStore(this), new JdbcUserNameStore(this));
        loginPane.setMessage(PasswordVault.promptExplanation(server.getLogicalName(), server.isPasswordUnreadable(), server.isNeverSavePassword()));
        if (server.isNeverSavePassword()) {
            // When the server must never save its password, the pane offers no saving.
            loginPane.setSaveMode(JXLoginPane.SaveMode.NONE);
        }
        JXLoginPane.showLoginDialog(this.ml.getParentComp(), loginPane);
        if (!dirty) {
            server.resetDirty();
        }
        // A closed dialog without a connection counts as a cancel. The resulting
        // InterruptedException makes the connect paths close their detail and rethrow.
        if (loginService.connection == null) {
            throw new InterruptedException("user canceled");
        }
        return loginService.connection;
    }

}
