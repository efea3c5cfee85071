/*
 * When run, drops the connection detail's cached Database, so getDatabase creates a fresh one the
 * next time it is used.
 */
package de.velvonia.mgr.cache;

final class DatabaseReset implements Runnable {
  private CacheConnectionDetail detail;
  DatabaseReset(final CacheConnectionDetail _detail) {
    this.detail=_detail;
  }
  @Override
  public void run() {
    detail.database=null;
  }
}
