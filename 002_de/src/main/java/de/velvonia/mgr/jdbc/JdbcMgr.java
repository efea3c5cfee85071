/*
 * Opens, caches and closes JDBC connections to one configured Server and implements the database
 * manager interface for generic JDBC databases; most server-specific operations only log and
 * return null, empty or false. getConnection keeps one connection detail per Server in a
 * concurrent map and reuses it while it is reusable. Otherwise it opens a new connection, either
 * through a login dialog or directly through the driver class loaded from the class loader given
 * to setClassLoader, and getExclusivConnection opens one that is never cached. setServer and
 * setClassLoader must run before connecting, since nearly every method reads the server and the
 * driver is loaded through that class loader. The database type found by the last connect attempt
 * is kept and handed to each later connection detail, and execution plans are fetched per database
 * product.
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
import de.velvonia.mgr.AzureConnectionSupport;
import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.IConnectionDetail;
import de.velvonia.mgr.IConnectionDetail.DBType;
import de.velvonia.mgr.IDbManager;
import de.velvonia.mgr.IDbManagerMessageListener;
import de.velvonia.mgr.ManagementOperations;
import de.velvonia.mgr.PasswordVault;
import de.velvonia.mgr.SelfClosingQuery;
import de.velvonia.mgr.TlsConnectionOptions;
import de.velvonia.mgr.TlsConnectionOptions.Family;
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
import java.util.ArrayList;
import java.util.Iterator;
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
   private static final Log LOG = Log.get(JdbcMgr.class);
   /**
    * Cached connection details keyed by Server; getConnection and disconnect only touch the entry
    * of the current server, while close drains every entry.
    */
   private final Map<Server, JdbcConnectionDetail> connections = new ConcurrentHashMap<>();
   /**
    * Set by addListener; its parent component hosts the login dialog, so openWithLoginPrompt needs
    * it to be set.
    */
   IDbManagerMessageListener messageListener;
   /**
    * Loads the driver class in openViaDriver; null until setClassLoader is called.
    */
   private ClassLoader classLoader;
   /**
    * Class path entries given with the class loader; getDriverFiles filters them for jar files.
    */
   private List<URL> classPathUrls;
   /**
    * Target of every connection and query; replaced by setServer and read by almost all methods.
    */
   Server server;
   /**
    * Reports free edition until setServer or setFreeEditionSource replaces it, so edition checks
    * fail towards the free edition.
    */
   private volatile BooleanSupplier freeEditionSource = () -> true;
   /**
    * Starts as UNKNOWN and is overwritten after each connect attempt, successful or failed, from
    * the detail that tried it; volatile because it is read and written from connecting code.
    */
   private volatile DBType dbType;

   public JdbcMgr() {
      this.dbType = DBType.UNKNOWN;
   }

   @Override
   public void setServer(Server server, boolean onprem) {
      this.server = server;
      // The onprem flag is captured as a constant supplier, so isFreeEdition answers with that
      // flag from now on.
      this.freeEditionSource = () -> onprem;
   }

   @Override
   public void setFreeEditionSource(BooleanSupplier freeEditionSource) {
      // A null source is ignored and the previous source stays in place.
      if (freeEditionSource != null) {
         this.freeEditionSource = freeEditionSource;
      }
   }

   private boolean isFreeEdition() {
      // A supplier that throws counts as free edition, so the cloud rejection in openViaDriver
      // still applies.
      try {
         return this.freeEditionSource.getAsBoolean();
      } catch (RuntimeException e) {
         LOG.warn("Die Editionsauskunft ist nicht zu bekommen - es gilt die Free Edition", e);
         return true;
      }
   }

   @Override
   public void close() {
      logOperation("JdbcMgr.close");

      // Closes the detail of every server in the map, not only the current one, and then empties
      // the map so the next getConnection opens a fresh connection.
      for (Server server : this.connections.keySet()) {
         JdbcConnectionDetail connectionDetail = this.connections.get(server);
         connectionDetail.close();
      }

      this.connections.clear();
   }

   @Override
   public ResultSet executeQuery(String sqlCommand) throws SQLException {
      logOperation("JdbcMgr.executeQuery");
      Connection connection = null;

      try {
         // The server's default namespace is used as the catalog. Any failure, including one while
         // connecting, reaches the caller wrapped in an SQLException.
         connection = this.getConnection(this.server.getDefaultNamespace());
         return SelfClosingQuery.executeQuery(connection, sqlCommand);
      } catch (Exception e) {
         throw new SQLException(e);
      }
   }

   @Override
   public DbMetadata getMetadata(String defaultNamespace) throws SQLException {
      // Called for its side effect of making sure a cached, catalog-switched connection exists;
      // the detail is then read back from the map.
      this.getConnection(defaultNamespace);
      JdbcConnectionDetail connection = this.connections.get(this.server);
      return connection.getMetadata();
   }

   @Override
   public IConnectionDetail getConnectionDetail(String defaultNamespace) throws SQLException {
      // Same pattern as getMetadata: connect or reuse first, then return the cached detail of the
      // current server.
      this.getConnection(defaultNamespace);
      return this.connections.get(this.server);
   }

   @Override
   public Connection getConnection(String toCatalog) throws SQLException {
      // Cache path: a detail that still holds a reusable connection is returned after an optional
      // catalog switch; any other cached detail is closed and replaced below.
      if (this.connections.containsKey(this.server)) {
         JdbcConnectionDetail existing = this.connections.get(this.server);
         if (existing.getConnection() != null) {
            if (existing.isReusable()) {
               logOperation("[CACHE HIT!] public JdbcMgr.getConnection ");
               // The catalog is only switched when a catalog is asked for and the database
               // settings report catalog support; otherwise the connection keeps its current
               // catalog.
               if (toCatalog != null && existing.getMetadata().getDbSettings().supportsCatalogs()) {
                  this.switchCatalog(existing.getConnection(), toCatalog);
               }

               return existing.getConnection();
            }

            LOG.info("Cached connection to {} is no longer usable - opening a new one", Redact.server(this.server));
         }

         // Reached when the cached detail holds no connection or its connection is not reusable;
         // it is closed before a new detail takes its place in the map.
         existing.close();
      }

      String jdbcUrl = this.server.getJdbcUrl();
      // New detail built with the current edition flag and the database type of the previous
      // attempt.
      JdbcConnectionDetail connectionDetail = new JdbcConnectionDetail(this.server, this.isFreeEdition(), this.dbType);

      Connection result;
      try {
         Connection connection;
         // isLoginPromptNeeded decides between the dialog and a direct driver connect using the
         // stored user and password.
         if (this.isLoginPromptNeeded()) {
            connection = openWithLoginPrompt(connectionDetail, jdbcUrl, this.server);
         } else {
            connection = openViaDriver(connectionDetail, jdbcUrl);
         }

         // The switch is only tried when the detail already holds the connection, which
         // openViaDriver arranges by setting it on the detail itself.
         if (toCatalog != null && connectionDetail.getConnection() != null && connectionDetail.getMetadata().getDbSettings().supportsCatalogs()) {
            switchCatalog(connection, toCatalog);
         }

         // The detail is given the connection here as well, so both the dialog path and the driver
         // path end with it set before the type is read.
         connectionDetail.setConnection(connection);
         // The type is read after setConnection so later details start from the type of this
         // connection.
         this.dbType = connectionDetail.getDBType();
         result = connection;
      } catch (Exception e) {
         this.dbType = connectionDetail.getDBType();
         LOG.warn("setConnection() nach erfolgreichem Connect fehlgeschlagen fuer {}, schliesse verwaiste Verbindung", Redact.server(this.server), e);
         connectionDetail.close();
         throw e;
      }

      // The catalog is recorded and the detail cached only after a successful connect.
      connectionDetail.setCatalog(toCatalog);
      this.connections.put(this.server, connectionDetail);
      return result;
   }

   /**
    * Der Namespace-Parameter der Interface-Methoden entspricht bei JDBC dem Catalog.
    *
    * @return true wenn aktiv gewechselt wurde, false wenn nicht-noetig.
    * @throws SQLException wenn der Wechsel abgelehnt wird.
    */
    private boolean switchCatalog(Connection connection, String targetCatalog) throws SQLException {
      // CatalogSwitchRules decides from the cloud target's permission and the current and target
      // catalogs. SET_CATALOG switches and returns true, REJECT throws with the rule's message,
      // and any other action leaves the catalog as it is and returns false.
      String currentCatalog = connection.getCatalog();
      CatalogDecision decision = CatalogSwitchRules.resolveSwitch(
            this.server.getCloudTarget().allowsCatalogSwitch(), currentCatalog, targetCatalog);
      switch (decision.action()) {
         case SET_CATALOG:
            connection.setCatalog(targetCatalog);
            return true;
         case REJECT:
            throw new SQLException(decision.message());
         default:
            return false;
      }
   }

   @Override
   public AbstractConnectionDetail createTemporaryDisconnectedConnectionDetail() {
      // Detail without an open connection, built with the same edition flag and type as a
      // connecting one.
      return new JdbcConnectionDetail(this.server, this.isFreeEdition(), this.dbType);
   }

   private Connection openViaDriver(JdbcConnectionDetail connectionDetail, String jdbcUrl) throws SQLException {
      try {
         // Server properties go in first, so the user and password set next overwrite keys of the
         // same name; an unreadable password becomes an empty string.
         Properties properties = new Properties();
         properties.putAll(this.server.getProperties());
         properties.put("user", this.server.getUser());
         properties.put("password", this.server.hasReadablePassword() ? this.server.readPassword() : "");
         // The driver comes from the class loader set through setClassLoader, so the driver jars
         // only need to be on that loader.
         Class<?> driverClass = this.classLoader.loadClass(this.server.getDriverClassName());
         Driver driver = (Driver)driverClass.newInstance();
         // A driver that refuses the URL ends the attempt before any TLS, edition or
         // authentication step runs.
         if (!driver.acceptsURL(jdbcUrl)) {
            throw new SQLException("url '" + jdbcUrl + "' is not accepted from driver");
         } else {
            // Order matters: TLS options are applied first, then the free edition check, then
            // cloud authentication properties, and only then driver.connect. The edition check
            // therefore rejects before any network connection is made.
            TlsConnectionOptions.applyJdbc(jdbcUrl, this.server, properties);
            // Free Edition: kommerzielle Cloud-Dienste ohne Verbindungsaufbau ablehnen.
            if (this.isFreeEdition() && AzureConnectionSupport.isAzureDatabase(this.server)) {
               LOG.info("Free Edition: Verbindung zu {} wird ohne Verbindungsaufbau abgelehnt ({}).",
                     Redact.server(this.server), AzureConnectionSupport.describeCloudService(this.server));
               throw FreeEditionGuard.rejectCommercialCloudService(AzureConnectionSupport.describeCloudService(this.server));
            }
            AzureConnectionSupport.applyAuthProperties(jdbcUrl, this.server, properties);

            final Connection jdbcConnection;
            try {
               jdbcConnection = driver.connect(jdbcUrl, properties);
            } catch (SQLException e) {
               // Cloud-Verbindungsfehler in eine Diagnose uebersetzen; sonst die generische TLS-Diagnose.
               String guided = AzureConnectionSupport.explainConnectionFailure(this.server, jdbcUrl, e);
               if (guided == null) {
                  guided = TlsConnectionOptions.failureAdvice(this.server,
                        TlsConnectionOptions.familyOfJdbcUrl(jdbcUrl) == Family.INTERSYSTEMS, e);
               }
               // With advice the message becomes the original message, or the exception class name
               // when the message is null, followed by " -- " and the advice, with SQL state,
               // error code and cause kept; without advice the original exception is rethrown
               // unchanged.
               SQLException enriched = guided != null
                     ? new SQLException((e.getMessage() == null ? e.getClass().getName() : e.getMessage()) + " -- " + guided,
                           e.getSQLState(), e.getErrorCode(), e)
                     : null;
               throw enriched != null ? enriched : e;
            }

            // Under the JDBC contract Driver.connect returns null instead of throwing when it does
            // not handle the URL, so a null is turned into an error here.
            if (jdbcConnection == null) {
               throw new SQLException("connect with url '" + jdbcUrl + "' throws no error, nevertheless the driver can't create a connection...");
            } else {
               // The connection is stored on the detail before it is returned, which lets
               // getConnection see it when deciding on the catalog switch.
               connectionDetail.setConnection(jdbcConnection);
               return jdbcConnection;
            }
         }
      } catch (Exception e) {
         // SQLExceptions pass through unchanged; any other exception, such as a failed class load
         // or instantiation, is wrapped in an SQLException.
         if (e instanceof SQLException) {
            throw (SQLException)e;
         } else {
            throw new SQLException(e);
         }
      }
   }

   /**
    * Shared by every operation of the class to write an info-level log entry with the operation's
    * name.
    */
   static void logOperation(String operation) {
      LOG.info(operation);
   }

   @Override
   public void disconnect() {
      logOperation("JdbcMgr.disconnect");
      // Without a server or a cached detail there is nothing to close. The detail is removed from
      // the map before it is closed, so a later getConnection opens a new connection.
      if (this.server == null) {
         return;
      }

      JdbcConnectionDetail removed = this.connections.remove(this.server);
      if (removed == null) {
         return;
      }

      removed.close();
   }

   @Override
   public String getSourceCode(String filename, String type) {
      logOperation("JdbcMgr.getSourceCode");
      return null;
   }

   @Override
   public String getSourceCodeForClass(String className, String debug) {
      logOperation("JdbcMgr.getSourceCodeForClass");
      return "";
   }

   @Override
   public String getExecutionPlan(Connection pConnection, String prefix, String pQuery) {
      logOperation("JdbcMgr.getExecutionPlan");
      // A null connection or a null or blank query yields an empty string without touching the
      // database.
      if (pConnection == null || pQuery == null || pQuery.trim().isEmpty()) {
         return "";
      }

      // If the product name cannot be read it stays empty, matches no branch below and leads to
      // the "this database" message.
      String product = "";
      try {
         product = pConnection.getMetaData().getDatabaseProductName();
      } catch (SQLException e) {
         LOG.warn("Could not determine the database product name for the execution plan lookup", e);
      }

      // Lowercased with the root locale so the substring matches do not depend on the default
      // locale; for example "PostgreSQL" becomes "postgresql" and selects explainPostgres.
      String identifier = product == null ? "" : product.toLowerCase(Locale.ROOT);

      // Errors from the plan queries are returned as text containing the product and the error
      // message rather than thrown.
      try {
         if (identifier.contains("duckdb")) {
            return explainDuckDb(pConnection, pQuery);
         }

         if (identifier.contains("microsoft sql server")) {
            return showPlanSqlServer(pConnection, pQuery);
         }

         if (identifier.contains("postgresql")) {
            return explainPostgres(pConnection, pQuery);
         }
      } catch (SQLException e) {
         LOG.warn("Fetching the execution plan for {} failed", product, e);
         return "The execution plan could not be determined for " + product + ": " + e.getMessage();
      }

      // For example a product named "MySQL" gives "Execution plan display is not supported for
      // MySQL.", and an empty product name gives "this database" instead.
      return "Execution plan display is not supported for "
         + (product != null && !product.isEmpty() ? product : "this database")
         + ".";
   }

   private static String explainDuckDb(Connection pConnection, String pQuery) throws SQLException {
      StringBuilder plan = new StringBuilder();

      // The query is prefixed with EXPLAIN. Each non-empty column value goes on its own line, and
      // every row is followed by a blank line.
      try (Statement statement = pConnection.createStatement(); ResultSet resultSet = statement.executeQuery("EXPLAIN " + pQuery)) {
         int fields = resultSet.getMetaData().getColumnCount();

         while (resultSet.next()) {
            for (int index = 1; index <= fields; index++) {
               String value = resultSet.getString(index);
               if (value != null && !value.isEmpty()) {
                  plan.append(value).append('\n');
               }
            }

            plan.append('\n');
         }
      }

      return plan.toString();
   }

   private static String explainPostgres(Connection pConnection, String pQuery) throws SQLException {
      StringBuilder plan = new StringBuilder();

      // Columns of a row are joined with tabs, with a tab written before every column after the
      // first that is not null; each row ends with one newline.
      try (Statement statement = pConnection.createStatement(); ResultSet resultSet = statement.executeQuery("EXPLAIN " + pQuery)) {
         int fields = resultSet.getMetaData().getColumnCount();

         while (resultSet.next()) {
            for (int index = 1; index <= fields; index++) {
               String value = resultSet.getString(index);
               if (value != null) {
                  if (index > 1) {
                     plan.append('\t');
                  }

                  plan.append(value);
               }
            }

            plan.append('\n');
         }
      }

      return plan.toString();
   }

   private static String showPlanSqlServer(Connection pConnection, String pQuery) throws SQLException {
      StringBuilder plan = new StringBuilder();

      try (Statement statement = pConnection.createStatement()) {
         // With SHOWPLAN_TEXT on, SQL Server returns the plan as result sets instead of running
         // the submitted query.
         statement.execute("SET SHOWPLAN_TEXT ON");

         try {
            // Every result of the batch is walked: result sets are appended, update counts are
            // skipped, and the loop ends when there is no result set and the update count is -1,
            // which JDBC uses to signal that no results remain.
            boolean hasResultSet = statement.execute(pQuery);

            while (true) {
               if (hasResultSet) {
                  try (ResultSet resultSet = statement.getResultSet()) {
                     int fields = resultSet.getMetaData().getColumnCount();

                     while (resultSet.next()) {
                        for (int index = 1; index <= fields; index++) {
                           String value = resultSet.getString(index);
                           if (value != null) {
                              plan.append(value).append('\n');
                           }
                        }
                     }
                  }
               } else if (statement.getUpdateCount() == -1) {
                  break;
               }

               hasResultSet = statement.getMoreResults();
            }
         } finally {
            try {
               statement.execute("SET SHOWPLAN_TEXT OFF");
            } catch (SQLException e) {
               LOG.warn("Turning SHOWPLAN_TEXT back off failed for the execution plan lookup", e);
            }
         }
      }

      return plan.toString();
   }

   @Override
   public IConnectionDetail getExclusivConnection(String toCatalog) throws SQLException {
      // Always opens a new connection that is never put into the map, so the caller owns the
      // returned detail and must close it.
      logOperation("JdbcMgr.getExclusivConnection");
      String jdbcUrl = this.server.getJdbcUrl();
      JdbcConnectionDetail connectionDetail = new JdbcConnectionDetail(this.server, this.isFreeEdition(), this.dbType);

      IConnectionDetail result;
      try {
         Connection connection;
         if (this.isLoginPromptNeeded()) {
            connection = openWithLoginPrompt(connectionDetail, jdbcUrl, this.server);
         } else {
            connection = openViaDriver(connectionDetail, jdbcUrl);
            // The catalog switch happens only on the driver path, and only when the database
            // supports catalogs.
            if (toCatalog != null && connectionDetail.getMetadata().getDbSettings().supportsCatalogs()) {
               String previousCatalog = connection.getCatalog();
               // The workbench connection is told about the previous and the new catalog only when
               // a switch actually happened.
               if (this.switchCatalog(connection, toCatalog)) {
                  connectionDetail.getWbConnection().catalogChanged(previousCatalog, toCatalog);
               }
            }
         }

         // As in getConnection, the type is remembered after both success and failure, and a
         // failed detail is closed before the exception is rethrown.
         this.dbType = connectionDetail.getDBType();
         result = connectionDetail;
      } catch (Exception e) {
         this.dbType = connectionDetail.getDBType();
         connectionDetail.close();
         throw e;
      }

      return result;
   }

   @Override
   public String getJobID(IConnectionDetail connection) {
      return "";
   }

   @Override
   public String getServerInfo() throws SQLException {
      logOperation("JdbcMgr.getServerInfo");
      // Uses the cached connection without a catalog switch and also stores the product version on
      // the server as a side effect.
      Connection connection = this.getConnection(null);
      DatabaseMetaData metaData = connection.getMetaData();
      StringBuilder sb = new StringBuilder();
      sb.append("Database: ").append(metaData.getDatabaseProductName()).append('\n');
      sb.append("DB Version: ").append(metaData.getDatabaseProductVersion()).append('\n');
      sb.append("DriverName: ").append(metaData.getDriverName()).append("  (Version: ").append(metaData.getDriverVersion()).append(")\n");
      sb.append("URL: ").append(metaData.getURL());
      this.server.setServerversion(metaData.getDatabaseProductVersion());
      return sb.toString();
   }

   @Override
   public List<String> getNamespaceNames() {
      return new ArrayList<>();
   }

   @Override
   public Namespace[] getNamespaces() throws SQLException {
      logOperation("JdbcMgr.getNamespaces");
      // When the cloud target forbids catalog switching only the current catalog is listed, with
      // "*default*" standing in for a null catalog.
      if (!this.server.getCloudTarget().allowsCatalogSwitch()) {
         Namespace currentNamespace = null;
         String catalog = this.getConnection(null).getCatalog();
         currentNamespace = new Namespace();
         currentNamespace.setAvailable(true);
         currentNamespace.setNamespaceName(catalog != null ? catalog : "*default*");
         return new Namespace[]{currentNamespace};
      } else {
         // A null result from getCatalogs yields a single namespace named "default".
         ResultSet rs = this.getCatalogs();
         List<Namespace> list = new ArrayList<>();
         if (rs == null) {
            Namespace defaultNamespace = new Namespace();
            defaultNamespace.setAvailable(true);
            defaultNamespace.setNamespaceName("default");
            list.add(defaultNamespace);
         } else {
            // The catalog name comes from the first column of each row; the result set is closed
            // once read, and an empty list gets a single "*default*" entry.
            while (rs.next()) {
               String catalog = rs.getString(1);
               Namespace namespace = new Namespace();
               namespace.setAvailable(true);
               namespace.setNamespaceName(catalog);
               list.add(namespace);
            }

            rs.close();
            if (list.size() == 0) {
               Namespace fallbackNamespace = new Namespace();
               fallbackNamespace.setAvailable(true);
               fallbackNamespace.setNamespaceName("*default*");
               list.add(fallbackNamespace);
            }
         }

         return list.toArray(new Namespace[list.size()]);
      }
   }

   @Override
   public Map<String, DBDatabaseFile> getDatabaseList() {
      return null;
   }

   /**
    * Returns null when there is no connection, no metadata or the catalog query fails; the failure
    * is only logged at debug level so getNamespaces can fall back.
    */
   private ResultSet getCatalogs() throws SQLException {
      Connection connection = this.getConnection(null);
      if (connection == null) {
         return null;
      } else {
         DatabaseMetaData metaData = connection.getMetaData();
         if (metaData == null) {
            return null;
         } else {
            try {
               return metaData.getCatalogs();
            } catch (Exception e) {
               LOG.debug("Could not retrieve catalogs from JDBC metadata: {}", e.toString());
               return null;
            }
         }
      }
   }

   @Override
   public ResultSet getSourceOfSQLView(String namespace, DBTable table) throws SQLException {
      // Schema and table name are both passed through escapeLiteral before being placed into the
      // string literals of the INFORMATION_SCHEMA query.
      String sqlString = "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = '" + escapeLiteral(table.getSchema()) + "' AND TABLE_NAME = '" + escapeLiteral(table.getName()) + "'";

      try {
         Connection connection = this.getConnection(namespace);
         return SelfClosingQuery.executeQuery(connection, sqlString);
      } catch (Exception e) {
         throw new SQLException(e);
      }
   }

   /** Doubles single quotes so the value can be embedded in an SQL string literal. */
   private static String escapeLiteral(Object value) {
      // For example O'Brien becomes O''Brien; String.valueOf turns a null value into the text
      // "null".
      return String.valueOf(value).replace("'", "''");
   }

   @Override
   public ResultSet getIntersystemsTableColumn(String namespace, String catalog, String table) {
      return null;
   }

   @Override
   public void doBulkLoadTableDetails(Namespace pNamespace) throws SQLException {
      // The namespace name selects the catalog of the cached connection, and every table of every
      // schema then fills its JDBC details through that one connection detail.
      IConnectionDetail connection = this.getConnectionDetail(pNamespace.getNamespaceName());
      connection.getWbConnection().getMetadata().getJdbcMetaData();
      List<DBSchema> schemas = pNamespace.getSchemas();
      Iterator schemaIterator = schemas.iterator();

      while (schemaIterator.hasNext()) {
         DBSchema schema = (DBSchema)schemaIterator.next();
         Iterator tableIterator = schema.getTables().iterator();

         while (tableIterator.hasNext()) {
            DBTable table = (DBTable)tableIterator.next();
            table.fillJDBCDetailData(connection);
         }
      }
   }

   @Override
   public ResultSet getIntersystemsIndexes(String namespace, String catalog, String table) {
      return null;
   }

   @Override
   public ResultSet getFieldSelectivity_Saved(String namespace, String table, String field) {
      return null;
   }

   @Override
   public ResultSet getFieldSelectivity_Calculate(String namespace, String table, String field) {
      return null;
   }

   @Override
   public List<DBSourceItem> getRoutineList(String namespace, String schema) {
      return null;
   }

   @Override
   public ResultSet getCachedQueryInfo(String str) {
      logOperation("JdbcMgr.getCachedQueryInfo");
      return null;
   }

   @Override
   public List<String> getSQLSchemas(String namespace) throws SQLException {
      logOperation("JdbcMgr.getSQLSchemas");
      Connection connection = this.getConnection(namespace);
      // Schemas are looked up through the connection switched to the namespace, and only their
      // names are returned, in the order of the schema list.
      List<DBSchema> schemaList = DBSchema.getSchemaList(this.server, connection, namespace);
      List<String> result = new ArrayList<>();
      Iterator schemaIterator = schemaList.iterator();

      while (schemaIterator.hasNext()) {
         DBSchema schema = (DBSchema)schemaIterator.next();
         result.add(schema.getName());
      }

      return result;
   }

   @Override
   public ResultSet getTriggers(String namespace, String schema, String filter) {
      logOperation("JdbcMgr.getTriggers");
      return null;
   }

   @Override
   public ResultSet getProcessList() {
      logOperation("JdbcMgr.getProcessList");
      return null;
   }

   @Override
   public ResultSet getProcessVariables(String line) {
      logOperation("JdbcMgr.getProcessVariables");
      return null;
   }

   @Override
   public Object getConstraints(String namespace, String schema, String filter) {
      logOperation("JdbcMgr.getConstraints");
      return null;
   }

   @Override
   public String tuneTable(String namespace, String schema, String filter) {
      logOperation("JdbcMgr.tuneTable");
      return null;
   }

   @Override
   public String queryToTable(String namespace, String schema, String str) {
      logOperation("JdbcMgr.queryToTable");
      return null;
   }

   @Override
   public String delCachedQueries(String str1, String str2) {
      logOperation("JdbcMgr.purgeForTable");
      return null;
   }

   @Override
   public String delCachedQuery(String str1, String str2) {
      logOperation("JdbcMgr.purgeForRoutine");
      return null;
   }

   /**
    * Droppt die angegebene Tabelle ueber die Verbindung des Namespace.
    */
   @Override
   public String dropTable(String namespace, String tableName) throws SQLException {
      logOperation("JdbcMgr.dropTable");
      // The table name goes into the DROP TABLE statement as given. The statement is closed by
      // try-with-resources, and database errors reach the caller while success returns null.
      Connection connection = this.getConnection(namespace);
      try (Statement statement = connection.createStatement()) {
         statement.executeUpdate("DROP TABLE " + tableName);
      }
      return null;
   }

   @Override
   public String getCachedQueryInfoDetail(String namspace, String backend) {
      logOperation("JdbcMgr.getCachedQueryInfoDetail");
      return null;
   }

   @Override
   public Object rebuildIndices(String namespace, String schema) {
      logOperation("JdbcMgr.rebuildIndices");
      return null;
   }

   @Override
   public String terminateProcess(String line) throws UnsupportedServerOperationException {
      logOperation("JdbcMgr.terminateProcess: not supported for generic JDBC servers");
      // Generic JDBC servers have no process termination, so this always throws the not-supported
      // exception for the current server.
      throw ManagementOperations.notSupported(this.server, "Terminate Process");
   }

   @Override
   public ResultSet getClassList(String namespace) {
      logOperation("JdbcMgr.getClassList");
      return null;
   }

   @Override
   public DBTrigger getDBTrigger(Connection connection, String namespace, String schema, String tablename) {
      logOperation("JdbcMgr.getDBTrigger");
      return null;
   }

   @Override
   public String exportClass(File localdir, String filename, String namespace) {
      logOperation("JdbcMgr.exportClass");
      return null;
   }

   @Override
   public void importClass(File stringBuffer, String message) {
      logOperation("JdbcMgr.importClass");
   }

   @Override
   public void compileClasses(String classname, String fullFilename) {
      logOperation("JdbcMgr.importClass");
   }

   @Override
   public void createMappedTable(Connection conn, String schemaname, String tablename) {
      logOperation("JdbcMgr.createMappedTable");
   }

   @Override
   public void updateTableDesc(Connection conn, DBTable table, String tableDesc) {
      logOperation("JdbcMgr.updateTableDesc");
   }

   @Override
   public void updateTableColumnDesc(Connection conn, DBTable table, String columnName, String columnDesc) {
      logOperation("JdbcMgr.updateTableColumnDesc");
   }

   @Override
   public void getStorageInfo(String namespace, DBTable table) {
   }

   @Override
   public ResultSet getGlobalInfo(String namespace, String dir, String global) {
      logOperation("JdbcMgr.getGlobalInfo");
      return null;
   }

   @Override
   public List<String> getPiecesFromListBuild(String in) {
      return null;
   }

   @Override
   public ResultSet getGlobalList(String globalDir) {
      logOperation("JdbcMgr.getGlobalList");
      return null;
   }

   @Override
   public ResultSet getLocks() {
      logOperation("JdbcMgr.getLocks");
      return null;
   }

   @Override
   public ResultSet getLockDetail(String lock) {
      logOperation("JdbcMgr.getLockDetail");
      return null;
   }

   @Override
   public boolean deleteOneLock(String lock) throws UnsupportedServerOperationException {
      logOperation("JdbcMgr.deleteOneLock: not supported for generic JDBC servers");
      // Lock removal is likewise unsupported here and always throws instead of returning a result.
      throw ManagementOperations.notSupported(this.server, "Terminate Lock");
   }

   @Override
   public ResultSet getPStats(String classesStr) {
      logOperation("JdbcMgr.getPStats");
      return null;
   }

   @Override
   public void enablePTools() {
      logOperation("JdbcMgr.enablePTools");
   }

   @Override
   public void clearPStats() {
      logOperation("JdbcMgr.clearPStats");
   }

   @Override
   public void disablePTools() {
      logOperation("JdbcMgr.disablePTools");
   }

   @Override
   public void fillClassInformation(String sql, DefaultMutableTreeNode cfq2) {
      logOperation("JdbcMgr.fillClassInformation");
   }

   @Override
   public void connectToServer() throws SQLException {
      logOperation("JdbcMgr.connectToServer");
      // Connecting means opening or reusing the cached connection of the current server without a
      // catalog switch.
      this.getConnection(null);
   }

   @Override
   public void addListener(IDbManagerMessageListener listener) {
      // Only one listener is kept; a later call replaces the earlier one.
      this.messageListener = listener;
   }

   @Override
   public void setClassLoader(ClassLoader classLoader, List<URL> urls) {
      this.classLoader = classLoader;
      this.classPathUrls = urls;
   }

   @Override
   public void deleteClass(String targetDir, String importedClass) {
   }

   @Override
   public InputStream loadCpfFile() {
      return null;
   }

   @Override
   public InputStream loadRemoteFileFromMgrDir(String localDir) {
      return null;
   }

   @Override
   public String getInstallDirectory() {
      return null;
   }

   @Override
   public boolean checkFileExits(String fullImportname) {
      return false;
   }

   @Override
   public String getClassSchemaURL(String fileLocalFilename, String fileLocal) {
      return null;
   }

   @Override
   public void setConfigProperties(Properties configProperties) {
   }

   @Override
   public List<DBUser> getUsers() {
      return null;
   }

   @Override
   public List<DBRole> getRoles() {
      return null;
   }

   @Override
   public ResultSet getSQLGatewayConnections() {
      return null;
   }

   @Override
   public List<String> getDriverFiles() {
      List<String> result = new ArrayList<>();

      // Needs setClassLoader to have supplied the URLs. Only entries whose text ends in "jar" are
      // kept, so "file:/lib/driver.jar" is listed and "file:/lib/classes/" is not.
      for (int i = 0; i < this.classPathUrls.size(); i++) {
         String actClassPath = this.classPathUrls.get(i).toString();
         if (actClassPath.endsWith("jar")) {
            result.add(actClassPath);
         }
      }

      return result;
   }

   @Override
   public String getSeparator() {
      return "";
   }

   /** Integrated security and file-based drivers connect without a login dialog. */
   private boolean isLoginPromptNeeded() {
      // The URL is lowercased, so a prefix such as "JDBC:SQLITE" also matches. SQL Server skips
      // the prompt only with integrated security; file-based and embedded drivers never prompt.
      String url = this.server.getJdbcUrl().toLowerCase();
      if (url.startsWith("jdbc:sqlserver")) {
         if (url.contains("integratedsecurity=true")) {
            return false;
         }
      } else if (url.startsWith("jdbc:ucanaccess")) {
         return false;
      } else if (url.startsWith("jdbc:sqlite")) {
         return false;
      } else if (url.startsWith("jdbc:h2:file")) {
         return false;
      } else if (url.startsWith("jdbc:xls:file")) {
         return false;
      } else if (url.startsWith("jdbc:relique:csv")) {
         return false;
      } else if (url.startsWith("jdbc:duckdb")) {
         return false;
      }

      // Other URLs prompt when the user is missing or blank, or when the stored password cannot be
      // read; for example a user "app" with a readable password connects without a dialog.
      if (this.server.getUser() != null && !this.server.getUser().trim().isEmpty()) {
         return !this.server.hasReadablePassword();
      } else {
         return true;
      }
   }

   @SneakyThrows
   private Connection openWithLoginPrompt(JdbcConnectionDetail connectionDetail, String jdbcUrl, Server server) {
      Connection connection = null;

      // The dirty flag is remembered so that a server that was clean before the dialog is reset to
      // clean once the dialog has closed.
      boolean oldDirty = server.isDirty();
      LoginService2 ls = new LoginService2(this, connectionDetail, jdbcUrl, server);
      JXLoginPane pane = new JXLoginPane(ls, new JdbcPasswordStore(this), new JdbcUserNameStore(this));
      pane.setMessage(PasswordVault.promptExplanation(server.getLogicalName(),
            server.isPasswordUnreadable(), server.isNeverSavePassword()));
      // When the password must never be saved, the dialog offers no save option.
      if (server.isNeverSavePassword()) {
         pane.setSaveMode(JXLoginPane.SaveMode.NONE);
      }

      JXLoginPane.showLoginDialog(this.messageListener.getParentComp(), pane);
      if (!oldDirty) {
         server.resetDirty();
      }

      // LoginService2 holds the connection it opened during the dialog; null after the dialog
      // means no successful login, which is treated as a cancel.
      connection = ls.connection;
      if (connection == null) {
         throw new InterruptedException("user canceled");
      } else {
         return connection;
      }
   }
}
