package de.velvonia.mgr;

import java.io.IOException;

/**
 * Thrown when a downloaded driver fails verification - the hash does not match,
 * no hash is on file for the driver, or the size does not match. The file is
 * deleted and <em>must not</em> be loaded.
 */
public final class DownloadVerificationException extends IOException {
   private static final long serialVersionUID = 1L;

   /**
    * Extends IOException, so catch it before IOException to tell verification failures apart.
    */
   DownloadVerificationException(final String message) {
      super(message);
   }
}
