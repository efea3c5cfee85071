/*
 * Offers the manager's Server user as the only remembered name; loading, saving, adding and
 * removing do nothing, and containsUserName always answers false.
 */
package de.velvonia.mgr.cache;

import org.jdesktop.swingx.auth.UserNameStore;

final class CacheUserNameStore extends UserNameStore {
  private CacheMgr      manager;
  
  CacheUserNameStore(final CacheMgr m) {
    super();
    manager=m;
  }
  
  @Override
  public final boolean containsUserName(final String userName) {
    return false;
  }

  @Override
  public final String[] getUserNames() {
    final String[] ret = new String[] {this.manager.server.getUser()};
    return ret;
  }

  @Override
  public final void loadUserNames() {
    // ignore
  }

  @Override
  public final void saveUserNames() {
    // ignore
  }

  @Override
  public final void addUserName(final String userName) {
    // ignore
  }

  @Override
  public final void removeUserName(final String userName) {
    // ignore
  }

  @Override
  public final void setUserNames(final String[] names) {
    // Only the first name is kept; an empty array throws ArrayIndexOutOfBoundsException.
    this.manager.server.setUser(names[0]);
  }
}
