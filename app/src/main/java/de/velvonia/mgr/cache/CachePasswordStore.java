/*
 * Adapts the login dialog's password store to the manager's Server: set, get and
 * removeUserPassword all work on the single password stored there and ignore the user name and
 * realm.
 */
package de.velvonia.mgr.cache;

import de.velvonia.mgr.PasswordUnreadableException;

import org.jdesktop.swingx.auth.PasswordStore;

final class CachePasswordStore extends PasswordStore {
  private CacheMgr      manager;
  
  CachePasswordStore(final CacheMgr m) {
    super();
    manager=m;
  }
  
  @Override
  public final boolean set(final String userName, final String realm, final char[] password) {
    this.manager.server.storePassword(new String(password));
    return true;
  }

  @Override
  public final char[] get(final String userName, final String realm) {
    String ret;
    try {
      ret = this.manager.server.readPassword();
    } catch(final PasswordUnreadableException p) {
      CacheMgr.logInfo("stored password is not readable on this machine/account: "+p.getMessage());
      // An unreadable or absent password gives an empty array, never null, so callers get a blank
      // password instead of an exception.
      return new char[0];
    }
    if(ret==null) return new char[0];
    return ret.toCharArray();
  }

  @Override
  public final void removeUserPassword(final String userName) {
    this.manager.server.clearPassword();
  }
}
