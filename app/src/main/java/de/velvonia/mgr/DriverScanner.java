package de.velvonia.mgr;

import de.velvonia.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the JDBC driver class inside a driver jar.
 */
public final class DriverScanner {

   private static final Log log = Log.get(DriverScanner.class);

   /**
    * Fallback byte-code scan only below this aggregate size - above that the
    * Driver class must be entered manually.
    */
   private static final long byteCodeScanMaxBytes = 50L * 1024 * 1024;

   private DriverScanner() {
   }

   /**
    * Scans the given driver jars for a JDBC driver class.
    *
    * <p>Drivers that declare themselves through the service-provider file are
    * found without loading their jars. Without such a file the jars' byte code
    * is scanned - but only below a 50 MB aggregate size; above that the Driver
    * class name must be entered manually.</p>
    *
    * @param jars the driver jars to scan
    * @return the scan result with all discovered driver classes
    * @throws IOException if a jar cannot be read
    */
   public static DriverScanResult scan(final List<File> jars) throws IOException {
      // Service files win: if any jar declares a driver there, no class is loaded and the size cap
      // is not applied.
      final List<DiscoveredDriver> fromServices = scanServiceFiles(jars);
      if (!fromServices.isEmpty()) {
         return new DriverScanResult(fromServices, true, false);
      }

      // File.length returns 0 for a missing or unreadable jar, so such a file adds nothing to the
      // total.
      long totalBytes = 0;
      for (final File jar : jars) {
         totalBytes = totalBytes + jar.length();
      }
      // The cap is 52,428,800 bytes; a total exactly at the cap is still scanned.
      if (totalBytes > byteCodeScanMaxBytes) {
         log.info("Skipping bytecode driver scan for {} ({} bytes > cap {}) - the driver class must be entered manually",
               jars, Long.valueOf(totalBytes), Long.valueOf(byteCodeScanMaxBytes));
         // An empty list with sizeCapExceeded set tells the caller to ask for the class name.
         return new DriverScanResult(List.of(), false, true);
      }
      return new DriverScanResult(scanClassFiles(jars), false, false);
   }

   /**
    * Reads {@code META-INF/services/java.sql.Driver} from each jar - the jars
    * never have to be loaded for that.
    */
   private static List<DiscoveredDriver> scanServiceFiles(List<File> jars) throws IOException {
      final List<DiscoveredDriver> drivers = new ArrayList<>();
      // Deduplicates across all jars; a class listed twice keeps the name of the first jar that
      // listed it.
      final Set<String> seen = new LinkedHashSet<>();
      for (final File jar : jars) {
         try (JarFile jf = new JarFile(jar)) {
            final JarEntry entry = jf.getJarEntry("META-INF/services/java.sql.Driver");
            if (entry == null) {
               continue;
            }
            try (InputStream in = jf.getInputStream(entry)) {
               final String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
               // Accepts CRLF, LF and CR line ends. Text after '#' is a comment, and blank lines
               // are ignored.
               for (final String rawLine : content.split("\r\n|\n|\r")) {
                  String line = rawLine.trim();
                  final int comment = line.indexOf('#');
                  if (comment >= 0) {
                     line = line.substring(0, comment).trim();
                  }
                  if (!line.isEmpty() && seen.add(line)) {
                     drivers.add(new DiscoveredDriver(line, jar.getName()));
                  }
               }
            }
         }
      }
      return drivers;
   }

   /**
    * Fallback: loads each top-level class and checks its assignability to
    * {@code java.sql.Driver}. The loader does not initialize classes.
    */
   private static List<DiscoveredDriver> scanClassFiles(List<File> jars) throws IOException {
      final URL[] urls = new URL[jars.size()];
      for (int i = 0; i < jars.size(); i++) {
         urls[i] = jars.get(i).toURI().toURL();
      }

      final List<DiscoveredDriver> drivers = new ArrayList<>();
      final Set<String> seen = new LinkedHashSet<>();
      // The loader is closed after the scan, which releases its hold on the jar files.
      try (URLClassLoader cl = new URLClassLoader(urls, DriverScanner.class.getClassLoader())) {
         for (final File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
               final Enumeration<JarEntry> entries = jf.entries();
               while (entries.hasMoreElements()) {
                  final JarEntry entry = entries.nextElement();
                  final String name = entry.getName();
                  // Skips nested classes (names with '$') and module descriptors; drivers are
                  // looked for among top-level classes only.
                  if (entry.isDirectory() || !name.endsWith(".class")
                        || name.startsWith("module-info")
                        || name.indexOf('$') >= 0) {

                     continue;
                  }
                  // Drops ".class" (6 characters): "org/x/Driver.class" becomes "org.x.Driver".
                  final String className = name.substring(0, name.length() - 6).replace('/', '.');
                  try {
                     // loadClass links without initializing, so static initializers of scanned
                     // classes do not run.
                     final Class<?> cls = cl.loadClass(className);
                     if (Driver.class.isAssignableFrom(cls)
                           && !cls.isInterface()
                           && !Modifier.isAbstract(cls.getModifiers())
                           && seen.add(className)) {

                        drivers.add(new DiscoveredDriver(className, jar.getName()));
                     }
                  } catch (final Throwable t) {
                     log.debug("Skipping unscannable class {} in {}: {}", className, jar.getName(), String.valueOf(t));
                  }
               }
            }
         }
      }
      return drivers;
   }
}
