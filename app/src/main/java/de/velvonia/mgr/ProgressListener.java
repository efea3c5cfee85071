package de.velvonia.mgr;

/**
 * Receives progress callbacks from a long-running driver download.
 */
@FunctionalInterface
public interface ProgressListener {

   /**
    * Progress callback.
    *
    * @param bytesReceived bytes received so far
    * @param totalBytes    expected total size, or {@code 0} or less if unknown
    */
   void update(long bytesReceived, long totalBytes);
}
