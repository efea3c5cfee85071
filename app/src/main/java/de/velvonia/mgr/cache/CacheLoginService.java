/*
 * Backs the login dialog: authenticate writes the typed user and password onto the Server, asks
 * the manager to open a driver connection for the namespace fixed at construction, and keeps that
 * connection in a field for the caller to read.
 */
package de.velvonia.mgr.cache;

import de.melbedor.cachemonitor.config.Server;

import java.sql.Connection;

import org.jdesktop.swingx.auth.LoginService;

final class CacheLoginService extends LoginService {
  private CacheMgr manager=null;
  private String namespace=null;
  private Server server=null;
  private boolean cancelled=false;
  Connection connection = null;
  
  CacheLoginService(final CacheMgr manager, final String namespace, final Server server) {
    super();
    this.manager = manager;
    this.namespace = namespace;
    this.server = server;
  }
  
  @Override
  public final void cancelAuthentication() {
    super.cancelAuthentication();
    this.cancelled=true;
  }
  
  @Override
  public final boolean authenticate(final String user, final char[] password, final String server) {
    try {
      this.server.setUser(user);
      this.server.storePassword(new String(password));
      
      connection = this.manager.openDriverConnection(this.namespace);
      return true;
    } catch( final Exception ex ) {
      // Failures are passed to the manager's listener rather than thrown, and returning false
      // rejects the attempt; the connection field keeps whatever it held before.
      this.manager.messageListener.handle(ex);
      return false;
    }
  }
}
