package de.velvonia.mgr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Classloader, der zuerst die eigenen URLs durchsucht. Klassen unter
 * {@code de.velvonia.mgr.iris.} werden aus den Ressourcen des Eltern-Loaders gelesen und
 * in diesem Loader definiert.
 */
final class IrisClassLoader extends URLClassLoader {

	private final String entryClassName;

	public IrisClassLoader(URL[] urls, ClassLoader parentClassLoader, String testclassname) {
		super(urls, parentClassLoader);
		entryClassName = testclassname;
		// mind. diese Klasse muß vorher erfolgreich geladen werden
		try {
			// The constructor fails with a wrapped ClassNotFoundException if the entry class
			// cannot be loaded.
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
				// java.* and javax.* are always taken from the parent, never defined here.
				if (name.startsWith("java.") || name.startsWith("javax.")) {
					// Immer die JRE verwenden
					c = getParent().loadClass(name);

				} else if (name.startsWith("de.velvonia.mgr.iris.")) {
					// Bytecode ueber den Eltern-Loader lesen und in diesem Loader definieren
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/').concat(".class"))) {
						// Defining these classes here, rather than in the parent, makes their
						// references resolve through this loader first. They are distinct from the
						// parent's copies of the same name.
						if (in == null) {
							throw new ClassNotFoundException(name);
						}
						byte[] bytes = in.readAllBytes();
						Class<?> defined = defineClass(name, bytes, 0, bytes.length);
						if (resolve) {
							resolveClass(defined);
						}
						// The per-name lock plus findLoadedClass ensure each name is defined only
						// once in this loader.
						return defined;
					} catch (IOException ex) {
						throw new ClassNotFoundException(name, ex);
					}
				} else {
					try {
						// Own URLs are searched first; the parent is asked only on a miss.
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
