/*
 * When run, clears the connection detail's cached Database, so the next getDatabase call builds a
 * new one from the current connection.
 */
package de.velvonia.mgr.cache;

final class CommercialRejectionReset implements Runnable {
  private CacheConnectionDetail detail;
  CommercialRejectionReset(final CacheConnectionDetail _detail) {
    this.detail=_detail;
  }
  @Override
  public void run() {
    detail.database=null;
  }
}
