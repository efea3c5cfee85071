package de.velvonia.mgr.cache;

import com.intersys.cache.jbind.JBindDatabase;
import com.intersys.objects.Database;

import de.velvonia.mgr.AbstractConnectionDetail;
import de.velvonia.mgr.FreeEditionGuard;
import de.velvonia.mgr.IConnectionDetail;
import de.velvonia.mgr.IConnectionDetail.DBType;
import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

import lombok.SneakyThrows;

/**
 * Cache connection detail that also lazily holds the low-level object database built on the JDBC
 * connection.
 */
final class CacheConnectionDetail extends AbstractConnectionDetail {
  Database database=null;
  
  public CacheConnectionDetail(final Server _currentServer, final boolean _runningFreeEdition, final DBType dbType) {
    super(_currentServer, true);
    // The default namespace is appended directly, so the server URL must already end where the
    // namespace follows.
    this._url=_currentServer.getUrl()+_currentServer.getDefaultNamespace();
    this._runningFreeEdition = _runningFreeEdition;
    this._dbType = dbType;
  }

  @Override
  @SneakyThrows
  public final void setConnection(final Connection con) {
    super.setConnection(con);
    if(this._runningFreeEdition) {
      if(_dbType==DBType.UNKNOWN) {
        // override unknown type to be compatible with below check if anything is running
        _dbType = IConnectionDetail.DBType.COMMERCIAL;
        
        // now determine the real type
        this._dbType = FreeEditionGuard.enforceCacheFreeEdition(con,new DatabaseReset(this));
      }
      
      // bail out and reject commercial caches
      if(_dbType==DBType.COMMERCIAL) {
        // a known commercial DB while running the free edition, so reject now
        throw FreeEditionGuard.rejectKnownCommercial(con,new CommercialRejectionReset(this));
      }
    }
  }
  
  /**
   * Built on first use from the current connection and cached until a reset or close clears it.
   */
  final Database       getDatabase() {
    if(database==null) {
      database = JBindDatabase.getDatabase(getConnection());
    }
    return database;
  }

  /**
   * The field is cleared only after a clean close. If closing throws, the warning is logged and
   * the JDBC connection is still closed below.
   */
  @Override
  public final void close() {
    // close the low-level connection as well
    if(database!=null) {
      try {
        // as long as the low-level connection is still open we close it
        if(!database.isLowLevelConnectionClosed()) {
          database.close();
        }
        database = null;
      } catch(Exception ex) {
        CacheMgr.log.warn("Could not close Cache low-level database connection cleanly",ex);
      }
    }
    super.close();
  }
}
