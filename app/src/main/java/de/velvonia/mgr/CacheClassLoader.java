package de.velvonia.mgr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Classloader, der zuerst die eigenen URLs durchsucht. Klassen unter
 * {@code de.velvonia.mgr.cache.} werden aus den Ressourcen des Eltern-Loaders gelesen und
 * in diesem Loader definiert.
 */
final class CacheClassLoader extends URLClassLoader {

	private final String entryClassName;

	public CacheClassLoader(URL[] urls, ClassLoader parentClassLoader, String testclassname) {
		super(urls, parentClassLoader);
		entryClassName = testclassname;
		// mind. diese Klasse muß vorher erfolgreich geladen werden
		try {
			// Loading the entry class in the constructor makes construction itself fail, with the
			// ClassNotFoundException wrapped, if that class is absent.
			loadClass(entryClassName, false);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				// Platform classes always come from the parent; this loader never defines java.*
				// classes.
				if (name.startsWith("java.") || name.startsWith("javax.")) {
					// Immer die JRE verwenden
					c = getParent().loadClass(name);

				} else if (name.startsWith("de.velvonia.mgr.cache.")) {
					// Bytecode ueber den Eltern-Loader lesen und in diesem Loader definieren
					try {
						// The parent could load these classes itself, but defining them here makes
						// their references resolve through this loader, child-first. The parent's
						// copy and this copy are distinct, unassignable classes.
						InputStream in = getParent().getResourceAsStream(name.replace('.', '/').concat(".class"));
						if (in == null) {
							throw new ClassNotFoundException(name);
						}
						byte[] bytes;
						try (in) {
							bytes = in.readAllBytes();
						}
						Class<?> defined = defineClass(name, bytes, 0, bytes.length);
						if (resolve) {
							resolveClass(defined);
						}
						// Returns directly; later calls find the class through findLoadedClass.
						// The per-name lock prevents a second defineClass, which would throw
						// LinkageError.
						return defined;
					} catch (IOException ex) {
						throw new ClassNotFoundException(name, ex);
					}
				} else {
					try {
						// Child-first: this loader's own URLs are searched before delegating.
						c = findClass(name);
					} catch (ClassNotFoundException e) {
						// Nicht in den eigenen URLs: normale Delegation
						c = super.loadClass(name, resolve);
					}
				}
			}
			if (resolve) {
				// Reverenzen setzen
				resolveClass(c);
			}
			return c;
		}
	}
}
