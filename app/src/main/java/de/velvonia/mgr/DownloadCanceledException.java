package de.velvonia.mgr;

import java.io.IOException;

/**
 * Thrown when the download was canceled.
 */
public final class DownloadCanceledException extends IOException {
   private static final long serialVersionUID = 1L;

   /**
    * Fixed message and no cause; callers identify a cancellation by its type.
    */
   DownloadCanceledException() {
      super("Download canceled");
   }
}
