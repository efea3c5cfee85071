package de.velvonia.mgr;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

/**
 * Class loader for the bundled spreadsheet JDBC driver. Classes under net.sf.jsqlparser are looked up in the
 * driver's own jars first, so the driver uses its own copy of jsqlparser; everything else is delegated to the
 * parent as usual.
 */
final class SqlSheetClassLoader extends URLClassLoader {
	private static final Set<String> DRIVER_CLASS_NAMES = Set.of("com.googlecode.sqlsheet.Driver", "com.sqlsheet.XlsDriver",
			"net.pcal.sqlsheet.XlsDriver");

	SqlSheetClassLoader(final URL[] driverJars, final ClassLoader parent) {
		super(driverJars, parent);
	}

	static boolean isSqlSheetDriver(final String driverClassName) {
		return driverClassName != null && SqlSheetClassLoader.DRIVER_CLASS_NAMES.contains(driverClassName);
	}

	@Override
	protected final Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
		// The per-name lock keeps two threads from defining the same class at once.
		synchronized (getClassLoadingLock(name)) {
			Class<?> foundClass = findLoadedClass(name);
			if (foundClass == null) {
				// The driver jars are searched first only for jsqlparser classes. A class missing
				// there still comes from the parent.
				if (name.startsWith("net.sf.jsqlparser.")) {
					try {
						foundClass = findClass(name);
					} catch (final ClassNotFoundException e) {
						// Resolution is left to the single resolveClass call below.
						foundClass = super.loadClass(name, false);
					}
				} else {
					foundClass = super.loadClass(name, false);
				}
			}
			if (resolve) {
				resolveClass(foundClass);
			}
			return foundClass;
		}
	}
}
