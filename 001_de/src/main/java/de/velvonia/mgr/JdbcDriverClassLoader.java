package de.velvonia.mgr;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Set;

/**
 * Loads JDBC drivers from their own jars.
 *
 * <p>
 * Classes are looked up in the parent first, so the JDK's own classes (and
 * {@code DriverManager}) are shared. JSqlParser is the exception: it is taken
 * from the driver's jars when they carry it, and from the parent otherwise.
 */
final class JdbcDriverClassLoader extends URLClassLoader
{

    /**
     * Known class names of the SQLSheet driver.
     */
    private static final Set<String> DRIVER_CLASS_NAMES = Set.of(
        "com.googlecode.sqlsheet.Driver",
        "com.sqlsheet.XlsDriver",
        "net.pcal.sqlsheet.XlsDriver");

    JdbcDriverClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }
    
    /**
     * Whether the class name is one of the known SQLSheet drivers.
     */
    static boolean isKnownDriver(String driverClassName)
    {
        // The null check is needed because contains(null) on a Set.of set throws
        // NullPointerException.
        return driverClassName != null && DRIVER_CLASS_NAMES.contains(driverClassName);
    }

    @Override
    protected final Class<?> loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        // This is the per-name lock the parent's loadClass uses. Checking findLoadedClass first
        // reuses a class this loader already defined instead of defining it twice.
        synchronized (getClassLoadingLock(name))
        {
            Class<?> c = findLoadedClass(name);
            if (c == null)
            {
                // JSqlParser is taken from the driver's own jars first.
                if (name.startsWith("net.sf.jsqlparser."))
                {
                    try
                    {
                        // findClass searches only this loader's URLs; when they lack the class,
                        // the parent is asked.
                        c = findClass(name);
                    } catch (ClassNotFoundException own)
                    {
                        // Resolution is done once, below.
                        c = super.loadClass(name, false);
                    }
                } else
                {
                    c = super.loadClass(name, false);
                }
            }
            if (resolve)
            {
                resolveClass(c);
            }
            return c;
        }
    }

}
