package de.velvonia.mgr;

/**
 * A JDBC driver class found inside a driver jar.
 */
public final class DiscoveredDriver {

   private final String className;
   private final String sourceName;

   public DiscoveredDriver(String className, String sourceName) {
      this.className = className;
      this.sourceName = sourceName;
   }

   /**
    * Returns the fully qualified driver class name.
    */
   public final String getClassName() {
      return className;
   }

   @Override
   public final boolean equals(Object obj) {
      // Equality uses the class name only; the same class found in two jars counts as one driver.
      if (obj instanceof DiscoveredDriver && this.className.equals(((DiscoveredDriver) obj).className)) {

         return true;
      }
      return false;
   }

   @Override
   public final int hashCode() {
      // Hashes the class name alone, matching equals.
      return className.hashCode();
   }

   @Override
   public final String toString() {
      return className + " (" + sourceName + ")";
   }
}
