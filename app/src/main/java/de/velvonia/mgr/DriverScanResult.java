package de.velvonia.mgr;

import java.util.List;

/**
 * Result of a {@link DriverScanner#scan} call.
 */
public final class DriverScanResult {

   private final List<DiscoveredDriver> drivers;
   private final boolean fromServiceFile;
   private final boolean sizeCapExceeded;

   DriverScanResult(List<DiscoveredDriver> drivers, boolean fromServiceFile, boolean sizeCapExceeded) {
      // List.copyOf makes the stored list unmodifiable and throws on a null list or null element.
      this.drivers = List.copyOf(drivers);
      this.fromServiceFile = fromServiceFile;
      this.sizeCapExceeded = sizeCapExceeded;
   }

   /**
    * Returns the discovered JDBC driver classes.
    */
   public final List<DiscoveredDriver> getDrivers() {
      // Returns the unmodifiable copy; callers cannot add to it.
      return drivers;
   }

   /**
    * Returns {@code true} if the classes were read from a
    * {@code META-INF/services/java.sql.Driver} file.
    */
   public final boolean isFromServiceFile() {
      return fromServiceFile;
   }

   /**
    * Returns {@code true} if the byte-code scan was skipped because the
    * aggregate jar size was above the fallback cap.
    */
   public final boolean isSizeCapExceeded() {
      // When both flags are false the byte-code scan ran, and its list may still be empty.
      return sizeCapExceeded;
   }
}
