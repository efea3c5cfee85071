/*
 * Declares the contract of a database server back end. A server is set, listeners are added and a
 * connection is opened; callers then ask for namespace-scoped connections, metadata, tuning data,
 * processes and locks, classes, globals and SQL statistics. Most queries take namespace, schema
 * and table names as plain strings and hand back raw ResultSets or message strings, leaving
 * interpretation to the caller. Operations that only some server kinds support declare
 * UnsupportedServerOperationException, and four default methods return null, so an implementation
 * may leave those features out.
 */
package de.velvonia.mgr;

import de.velvonia.metaengine.plan.ExecutionPlan;
import de.velvonia.metaengine.schema.DBDatabaseFile;
import de.velvonia.metaengine.schema.DBRole;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import de.velvonia.mgr.iris.ClassIndex;
import de.velvonia.mgr.iris.IrisCompileException;
import de.velvonia.mgr.iris.IrisServerException;
import de.melbedor.cachemonitor.config.Namespace;
import de.melbedor.cachemonitor.config.Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.tree.DefaultMutableTreeNode;

import workbench.db.DbMetadata;

public interface IDbManager {

   /* General */
   /*
    * Connection initialization
    */
   void setServer(Server currentServer, boolean freeEdition);
   /**
    * The interface declares no way to remove a listener once added.
    */
   void addListener(IDbManagerMessageListener msgListener);
   /* Live SQL queries */
   ResultSet executeQuery(String sql) throws SQLException;
   /* Connection */
   void connectToServer() throws InterruptedException, SQLException;
   /**
    * Declares no checked exception, unlike connectToServer, so implementations must deal with
    * close failures themselves.
    */
   void disconnect();
   /**
    * Both InterruptedException and SQLException may escape, so callers on interruptible threads
    * need to restore or propagate the interrupt.
    */
   Connection getConnection(String namespace) throws InterruptedException, SQLException;


   /*
    * MetaData-Apis
    */
   IConnectionDetail getConnectionDetail(String namespace) throws InterruptedException, SQLException;
   ConnectionFacts getConnectionFacts() throws InterruptedException, SQLException;
   String getJobID(IConnectionDetail cDetail);
   String getServerInfo() throws InterruptedException, SQLException;
   /**
    * Takes a caller-supplied connection and returns the plan as text; findExecutionPlan below is
    * the structured variant and returns null by default.
    */
   String getExecutionPlan(Connection con, String namespace, String sql) throws SQLException;

   DbMetadata getMetadata(String namespace) throws InterruptedException, SQLException;

   /* Exculsiv connection */
   IConnectionDetail getExclusivConnection(String namespace) throws SQLException;

   /*
    * Namespaces
    */
   Namespace[] getNamespaces() throws Exception;
   List<String> getNamespaceNames() throws SQLException;


   /*
    * TUNING
    */
   ResultSet getSourceOfSQLView(String namespace, DBTable table) throws SQLException;
   ResultSet getIntersystemsTableColumn(String namespace, String schema, String table) throws SQLException;
   /**
    * Unlike the neighbouring lookups, it takes a Namespace object rather than a name string and
    * returns nothing.
    */
   void doBulkLoadTableDetails(Namespace currentNamespace) throws InterruptedException, SQLException;
   ResultSet getIntersystemsIndexes(String namespace, String schema, String table) throws SQLException;
   ResultSet getFieldSelectivity_Saved(String namespace, String schema, String table) throws SQLException;
   ResultSet getFieldSelectivity_Calculate(String namespace, String schema, String table) throws SQLException;
   List<DBSourceItem> getRoutineList(String namespace, String table) throws SQLException;
   ResultSet getCachedQueryInfo(String cachedQueryHash) throws SQLException;


   List<String> getSQLSchemas(String namespace) throws InterruptedException, SQLException;
   ResultSet getTriggers(String namespace, String schema, String table) throws SQLException;

   /*
    * Screens
    */
   Object getConstraints(String namespace, String schema, String tablename) throws SQLException;
   /**
    * Like delCachedQueries and delCachedQuery below, reports its outcome as a String and declares
    * no checked exception, whereas dropTable declares SQLException.
    */
   String tuneTable(String namespace, String schema, String table);
   String queryToTable(String namespace, String schema, String table) throws SQLException;
   String delCachedQueries(String namespace, String schema);
   String delCachedQuery(String namespace, String tablename);
   String dropTable(String namespace, String schema) throws InterruptedException, SQLException;
   ResultSet getClassList(String namespace) throws SQLException;
   String getCachedQueryInfoDetail(String namespace, String queryHash);
   Object rebuildIndices(String namespace, String table) throws SQLException;

   /*
    * IRIS Processes and Locks
    */
   ResultSet getProcessList() throws SQLException;

   ResultSet getProcessVariables(String pid) throws SQLException;
   /**
    * Callers can ask ManagementOperations.supportsTerminateProcess first to disable the action;
    * ManagementOperations.notSupported builds an exception of this declared type with the shared
    * reason text.
    */
   String terminateProcess(String pid) throws UnsupportedServerOperationException;
   void getStorageInfo(String namespace, DBTable table);
   ResultSet getLockDetail(String description) throws SQLException;
   /**
    * Gated like terminateProcess, through ManagementOperations.supportsDeleteLock; the outcome is
    * reported as a boolean.
    */
   boolean deleteOneLock(String description) throws UnsupportedServerOperationException;

   /*
    * Trigger
    */
   DBTrigger getDBTrigger(Connection con, String namespace, String schema, String tableName) throws UnsupportedServerOperationException;
   /**
    * Like the trigger lookup above and the description updates below, it works on a connection the
    * caller supplies, so the caller chooses which connection is used.
    */
   void createMappedTable(Connection con, String namespaceUpp, String tableUpp) throws UnsupportedServerOperationException;

   /*
    * Update Tabellenkommentar
    */
   void updateTableDesc(Connection con, DBTable table, String desc) throws UnsupportedServerOperationException;
   void updateTableColumnDesc(Connection con, DBTable table, String column, String commentColumn) throws UnsupportedServerOperationException;

   ResultSet getGlobalList(String namespace) throws SQLException;
   ResultSet getGlobalInfo(String namespace, String globalName, String subscript) throws SQLException;
   ResultSet getLocks() throws SQLException;
   /**
    * Takes only the buffer string and declares no exception, unlike the ResultSet queries around
    * it.
    */
   List<String> getPiecesFromListBuild(String bufferString);
   ResultSet getPStats(String namespace) throws SQLException;

   /*
    * Sql Statement Cache
    */
   void enablePTools() throws SQLException;

   /**
    * Sits between enablePTools and disablePTools; all three declare SQLException.
    */
   void clearPStats() throws SQLException;

   void disablePTools() throws SQLException;

   /*
    * Klassen
    */
   void fillClassInformation(String sql, DefaultMutableTreeNode tNode) throws SQLException;

   /**
    * Class operations report server-side failures as IrisServerException; compileClasses adds
    * IrisCompileException, and exportClass and importClass also declare IOException for the local
    * file.
    */
   void deleteClass(String namespace, String className) throws IrisServerException;


   String getSourceCode(String namespace, String nodeSQL) throws IrisServerException;

   String getClassSchemaURL(String managerURL, String className) throws UnsupportedServerOperationException;

   /**
    * Returns a stream for the caller to read and declares no checked exception, like
    * loadRemoteFileFromMgrDir.
    */
   InputStream loadCpfFile();

   Map<String, DBDatabaseFile> getDatabaseList() throws SQLException;

   String exportClass(File dir, String namespace, String className) throws IrisServerException, IOException;

   void importClass(File file, String namespace) throws IrisServerException, IOException;

   void compileClasses(String namespace, String selectedResources) throws IrisServerException, IrisCompileException;

   InputStream loadRemoteFileFromMgrDir(String remoteFileName);

   String getInstallDirectory();

   boolean checkFileExits(String fileName);

   void setConfigProperties(Properties properties);

   List<DBUser> getUsers() throws SQLException;

   List<DBRole> getRoles() throws SQLException;

   ResultSet getSQLGatewayConnections() throws SQLException;

   List<String> getDriverFiles();

   String getSeparator();

   /**
    * Returns an AbstractConnectionDetail rather than the IConnectionDetail used by the other
    * methods.
    */
   AbstractConnectionDetail createTemporaryDisconnectedConnectionDetail();

   /**
    * Free-edition state can come either from the flag passed to setServer or from this supplier.
    */
   void setFreeEditionSource(BooleanSupplier supplier);

   /**
    * Separate from disconnect; neither declares a checked exception.
    */
   void close();

   String getSourceCodeForClass(String namespace, String className) throws IrisServerException;

   /** Sets the class loader and the jars it loads from. */
   void setClassLoader(ClassLoader newClassLoader, List<URL> jars);

   /**
    * Reads a snapshot of the SQL statement statistics.
    *
    * @return the counter snapshot, or {@code null} if not available
    */
   default SqlStatsSnapshot readSqlStatsSnapshot(IConnectionDetail cDetail) {
      // Default for back ends without statement statistics; callers must treat null as not
      // available rather than as empty counters.
      return null;
   }

   /**
    * Looks up the cached query class for the given name.
    *
    * @return the qualified class name, or {@code null} if not found
    */
   default String findCachedQueryClass(IConnectionDetail cDetail, String className) throws SQLException {
      // The default lookup finds nothing and never throws, even though SQLException is declared.
      return null;
   }

   /**
    * Fetches the structured execution plan for a SQL statement.
    *
    * @param sql the query
    * @return the structured execution plan, or {@code null} if not available
    * @throws SQLException if the plan cannot be read
    */
   default ExecutionPlan findExecutionPlan(IConnectionDetail cDetail, String sql) throws SQLException {
      // The default yields no structured plan; the text form from getExecutionPlan does not depend
      // on it.
      return null;
   }

   /**
    * Reads the structured class index of a class.
    *
    * @param namespace the namespace
    * @param className the qualified class name
    * @return the structured class index, or {@code null} if not available
    * @throws IrisServerException if the server query fails
    */
   default ClassIndex getClassIndex(String namespace, String className) throws IrisServerException {
      // The default yields no class index, so callers must be ready for null even from a back end
      // that answers getSourceCode.
      return null;
   }


}
