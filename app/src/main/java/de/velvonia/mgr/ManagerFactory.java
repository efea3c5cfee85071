/*
 * Builds database manager objects for a configured server. createManager picks one of four paths
 * from the server: Query Cloud V2, generic JDBC, IRIS or Caché. Each path reads its driver
 * settings from the properties given to setProperties and records the driver class name on the
 * server. The file-based paths then resolve the driver's library files and load the driver class
 * in a dedicated class loader. Finally each path instantiates the manager class reflectively
 * through that loader and hands it the loader, URLs and server. setProperties must run before
 * createManager; it also drops the driver-name list and the jdbc map that the synchronized getters
 * build lazily and cache.
 */
package de.velvonia.mgr;

import de.velvonia.gui.UiCallback;
import de.velvonia.log.Log;
import de.melbedor.cachemonitor.config.Server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import workbench.db.mssql.SqlServerClassLoader;
import workbench.resource.Settings;
import workbench.util.WbFile;

/**
 * Lädt Treiber dynamisch in eigene Classloader und erzeugt die passenden Manager.
 */
public final class ManagerFactory {
    private static final Log LOG = Log.get(ManagerFactory.class);

    /**
     * Gemeinsamer SqlServerClassLoader je Treiber-Installation (JAR-Pfadmenge).
     */
    private static final Map<String, SqlServerClassLoader> sqlServerLoaders = new ConcurrentHashMap<>();

    /**
     * Set only by setProperties. createManager throws while it is still null, and every property
     * lookup in the factory reads it.
     */
    private volatile Properties properties = null;
    /**
     * Built lazily by getDriverNames and getJdbcProperties from the current properties;
     * setProperties resets both to null so the next request rebuilds them.
     */
    private volatile List<String> driverNames;
    private volatile Map<String, String> jdbcProperties;

    /** @return the manager factory singleton */
    public static ManagerFactory getInstance() {
        // The holder's static field is created when ManagerFactoryHolder is first initialized, so
        // the singleton appears on the first call here and the same instance is returned
        // afterwards.
        return ManagerFactoryHolder.instance;
    }

    /**
     * Package-private so that ManagerFactoryHolder, in the same package, can create the one shared
     * instance.
     */
    ManagerFactory() {

    }

    /**
     * Query Cloud V2 is checked before the JDBC flag, so a server with both flags gets the Query
     * Cloud manager. Failures from every branch reach the caller as RuntimeException.
     */
    public final IDbManager createManager(UiCallback uicallback, Server srv, boolean inactiveAccount){
        // setProperties must have been called first, because every branch looks up its driver
        // entry in the properties.
        if (properties == null) {
            throw new RuntimeException("[ManagerFactory] Properties File not found!");
        }

        // Runs before every manager creation, whichever branch follows.
        HsqldbMethodClassGuard.restrictMethodClassNames();

        IDbManager manager;
        if (srv.isQueryCloudV2()) {
            manager = createQueryCloudManager(srv, inactiveAccount);
        }
        else if(srv.isJDBCConnection()) {
            manager = createJdbcManager((IDbManagerMessageListener) uicallback, srv, inactiveAccount);
        }
        else if (srv.getDriverVersion()==null || srv.getDriverVersion().startsWith("drv_iris")) {
            manager = createIrisManager(uicallback, srv, inactiveAccount);
        }
        else {
            manager = createCacheManager(uicallback, srv, inactiveAccount);
        }
        // Login dialogs and error reports of the manager go to the caller's UI.
        manager.addListener(uicallback);
        return manager;
    }

    /**
     * Erzeugt den Query-Cloud-Manager im System-Classloader.
     */
    private IDbManager createQueryCloudManager(Server srv, boolean inactiveAccount) {
        String driverClass;
        ClassLoader classLoader;
        IDbManager manager;
        @SuppressWarnings("unchecked")
        Class<IDbManager> managerClass;

        try {
            // The driver class name comes only from this key. An absent or empty value stops
            // creation, and, like every other exception here, it leaves wrapped in another
            // RuntimeException by the catch below.
            driverClass = properties.getProperty("querycloud.calcite.driverclass");
            if (driverClass == null || driverClass.isEmpty()) {
                throw new RuntimeException("config.properties entry 'querycloud.calcite.driverclass' is missing");
            }
            srv.setDriverClassName(driverClass);
            // The manager comes from the system class loader, so no library files are resolved and
            // the manager receives an empty URL list.
            classLoader = ClassLoader.getSystemClassLoader();
            managerClass = (Class<IDbManager>) classLoader.loadClass("de.velvonia.mgr.querycloud.QueryCloudMgr");
            manager = managerClass.getDeclaredConstructor()
                                  .newInstance();
            manager.setClassLoader(classLoader, new ArrayList<>());
            manager.setServer(srv, inactiveAccount);
            LOG.info("Query Cloud V2 manager created for server {}", srv.getLogicalName());
            return manager;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private IDbManager createJdbcManager(IDbManagerMessageListener handler, Server srv, boolean inactiveAccount) {
        IDbManager manager;
        ClassLoader classLoader;
        final IDbManager casted;
        @SuppressWarnings("unchecked")
        Class<IDbManager> managerClass;

        try {
            String drvPrefix = srv.getDriverPrefix();
            if( drvPrefix==null ) {
                throw new RuntimeException("required info missing to locate db driver: srv.getDriverPrefix()==null");
            }
            // The key is <prefix>.driverclass, e.g. jdbc.foo.driverclass. It is stored on the
            // server before library resolution, so the server carries the name even if resolution
            // then fails.
            srv.setDriverClassName( properties.getProperty( drvPrefix+".driverclass" ));
            List<URL> urls = resolveDriverUrls( drvPrefix );
            // The JDBC manager name matches no branch in selectClassLoader, so the loader is
            // chosen by the driver class: a SQL Sheet driver, the SQL Server driver, or a plain
            // URLClassLoader.
            classLoader = createDriverClassLoader(srv.getDriverClassName(), urls, "de.velvonia.mgr.jdbc.JdbcMgr");
            // The manager class is requested from the driver loader, and the instance is then
            // given that same loader and the URL list.
            managerClass = (Class<IDbManager>) classLoader.loadClass("de.velvonia.mgr.jdbc.JdbcMgr");
            manager = managerClass.getDeclaredConstructor().newInstance();
            casted = manager;
            casted.setClassLoader(classLoader, urls);
            casted.setServer(srv, inactiveAccount);
        }
        catch (RuntimeException e){
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return manager;
    }

    /**
     * Turns the <prefix>.driverlib entry into library URLs and, when any of them is a DLL, adds
     * the DLL folders to java.library.path. Any failure becomes a RuntimeException whose message
     * tells the user what to do next.
     */
    private List<URL> resolveDriverUrls(String drvPrefix) {
        if (drvPrefix==null)
            throw new RuntimeException("drvPrefix is null");
        String driverlib = properties.getProperty(drvPrefix + ".driverlib");
        // A missing entry gets a message for each case: two removed driver prefixes, an entry
        // whose <prefix>.source is user, and all other prefixes.
        if (driverlib == null || driverlib.isEmpty()) {
            if ("jdbc.smallquerycloud".equalsIgnoreCase(drvPrefix))
                throw new RuntimeException("The legacy Query Cloud (embedded H2 1.4.200) has been removed, and so has its driver - its sources cannot be read from the old querycloud.mv.db file any more. Add them again in the properties of the 'Query Cloud' node (Sources tab), then use 'Legacy Query Cloud...' there to delete the old file and this connection entry.");
            if ("jdbc.h2_v1".equalsIgnoreCase(drvPrefix))
                throw new RuntimeException("The 'H2 V1.x' driver has been removed because H2 1.4.200 is affected by known security issues. Convert the database file with H2's SCRIPT/RUNSCRIPT tools and connect with 'H2 V2.x'.");
            if (properties != null && "user".equalsIgnoreCase(properties.getProperty(drvPrefix + ".source")))
                throw new RuntimeException("Driver entry '" + drvPrefix + ".driverlib' is missing in config.properties. This is a driver you added yourself - open Tools > Manage Drivers... to fix the library path or remove the entry.");
            throw new RuntimeException("Driver entry '" + drvPrefix + ".driverlib' is missing in config.properties. Please select another driver for this connection.");
        }

        String appRoot = getApplicationRoot();
        List<URL> urls = new ArrayList<>();
        try {
            // Paths are first tried as written. Only if one of them is missing is the whole entry
            // resolved again, with each path falling back to the application root.
            if (!tryAddDriverFiles(driverlib, urls)) {
                addDriverFiles(appRoot, driverlib, urls);
            }
        } catch (FileNotFoundException e) {
            String name = properties == null ? null : properties.getProperty(drvPrefix + ".drivername");
            if (name == null || name.isBlank())
                name = drvPrefix;
            String missing = driverlib;
            boolean userDriver = properties != null && "user".equalsIgnoreCase(properties.getProperty(drvPrefix + ".source"));
            throw new RuntimeException("The driver files for '" + name + "' are missing (" + missing + "). "
                    + (userDriver
                        ? "It is a driver you added yourself - open Tools > Manage Drivers... to correct the library path."
                        : "This driver is not shipped with SQL Data Lens. Get it from its vendor and add it under Tools > Manage Drivers..., or copy the file to the location above."),
                  e);
        }

        final List<URL> driverUrls = urls;

        // A quick scan that skips all java.library.path work when no URL ends in .dll, compared
        // case-insensitively.
        boolean dllUsed = false;
        for (URL u: driverUrls){
            String strUrl = u.toString().toUpperCase();
            if (strUrl.endsWith(".DLL")){
                dllUsed = true;
                break;
            }
        }

        // die Verzeichnisse der DLLs an java.library.path anhängen
        if (dllUsed) {

            // The current path is split on the platform separator and empty segments are dropped,
            // so on Windows a value like a;;b becomes [a, b].
            String javaLibraryPath = System.getProperty("java.library.path", "");

            List<String> libraryPaths = new ArrayList<>();
            for (String entry : javaLibraryPath.split(Pattern.quote(File.pathSeparator))) {
                if (!entry.isEmpty()) {
                    libraryPaths.add(entry);
                }
            }

            boolean changed = false;
            for (URL url : driverUrls) {
                if (url.toString().toUpperCase(Locale.ROOT).endsWith(".DLL")) {
                    // A URL that cannot become a File is logged and left out, rather than failing
                    // driver resolution.
                    File f = toFile(url);
                    if (f == null) {
                        LOG.warn("Could not derive the folder of the driver library {} - it stays out of java.library.path", url);
                        continue;
                    }
                    String dir = f.getParent();
                    // Folders are compared case-insensitively. Example: java.library.path C:\lib
                    // plus a DLL at C:\drivers\x.dll gives C:\lib;C:\drivers, and a second DLL in
                    // c:\DRIVERS adds nothing.
                    if (dir != null && libraryPaths.stream().noneMatch(d -> d.equalsIgnoreCase(dir))) {
                        libraryPaths.add(dir);
                        changed = true;
                    }
                }
            }

            if (changed) {
                // The property is rewritten only when at least one new folder was added.
                System.setProperty("java.library.path", String.join(File.pathSeparator, libraryPaths));
                LOG.debug("Extended java.library.path with the DLL folder(s) of the driver entry: {}", System.getProperty("java.library.path"));
            }
        }

        return driverUrls;
    }

    /** Eine Treiber-Bibliothek als Datei - {@code null}, wenn die URL keine Datei bezeichnet. */
    private static File toFile(URL url) {
        // toURI throws URISyntaxException for URLs that are not valid URIs, such as ones with
        // unescaped spaces. new File(URI) throws IllegalArgumentException for non-file or
        // non-hierarchical URIs.
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            // Fallback fuer nicht-konforme Eintraege: den Dateiteil der URL verwenden
            String path = url.getFile();
            return (path == null || path.isEmpty()) ? null : new File(path);
        }
    }

    /**
     * Resolves the IRIS library from the property named by the driver version. Example: version
     * drv_iris_x reads property drv_iris_x as one path or a ;-separated list.
     */
    private IDbManager createIrisManager(IDbManagerMessageListener handler, Server srv, boolean inactiveAccount) {
        IDbManager manager;
        ClassLoader classLoader;
        IDbManager casted;

        try {
            String drvver = srv.getDriverVersion();

            if (drvver==null) {
                drvver="drv_default"; //we use here default driver
            }
            srv.setDriverClassName( "com.intersystems.jdbc.IRISDriver" );
            String driverDir = properties.getProperty(drvver);

            // For drv_default the property holds the name of another entry, not a path, so the
            // value read above is replaced by the resolved default.
            if (drvver.equalsIgnoreCase("drv_default")) {
                driverDir = getDefaultDriver();
            }
            // An unknown or empty entry falls back to the default driver. With a handler the user
            // is told and creation continues; without one, the exception ends creation.
            if (driverDir==null || driverDir.isEmpty()) {
                driverDir = getDefaultDriver();
                RuntimeException exception = new RuntimeException("Driver entry '"+drvver+"' not found!\n" +
                        "To fix it please select another driver for this server.\n" +
                        "Default driver will be now used for connecting! Default driver = "+driverDir);
                // Thrown here, it is still caught below and wrapped in another RuntimeException.
                if (handler==null)
                    throw exception;
                else{
                    handler.handle(exception);
                }
            }

            // Reached when the fallback found no default either, so there is no library to load.
            if (driverDir==null || driverDir.isEmpty()) {
                throw new RuntimeException("no default driver in config.properties defined (drv_default)");
            }
            String appRoot = getApplicationRoot();
            List<URL> urls = new ArrayList<>();
            // The same two-step lookup as the JDBC path: paths as written first, then relative to
            // the application root. A file missing in both places ends in a wrapped
            // FileNotFoundException.
            if (!tryAddDriverFiles(driverDir, urls))
                addDriverFiles(appRoot, driverDir, urls);
            // IrisMgr selects IrisClassLoader in selectClassLoader, and the driver class is loaded
            // there before the manager is instantiated.
            classLoader = createDriverClassLoader(srv.getDriverClassName(), urls, "de.velvonia.mgr.iris.IrisMgr");
            @SuppressWarnings("unchecked")
            Class<IDbManager> managerClass = (Class<IDbManager>) classLoader.loadClass("de.velvonia.mgr.iris.IrisMgr");
            manager = managerClass.getDeclaredConstructor().newInstance();
            casted = manager;
            casted.setClassLoader(classLoader,urls);
            casted.setServer(srv, inactiveAccount);
       }
        catch (Exception e) {
                throw new RuntimeException(e);
        }
        return manager;
    }

    /**
     * The same steps as createIrisManager, but with the Caché driver class, CacheMgr and, through
     * selectClassLoader, CacheClassLoader.
     */
    private IDbManager createCacheManager(IDbManagerMessageListener handler, Server srv, boolean inactiveAccount) {
        IDbManager manager;
        IDbManager casted;
        ClassLoader classLoader;

        try {
            String drvver = srv.getDriverVersion();

            if (drvver==null)
                drvver="drv_default";

            srv.setDriverClassName( "com.intersys.jdbc.CacheDriver");
            String driverDir = properties.getProperty(drvver);

            if( drvver.equalsIgnoreCase("drv_default")) {
                driverDir = getDefaultDriver();
            }
            if (driverDir==null || driverDir.isEmpty()) {
                driverDir = getDefaultDriver();
                RuntimeException exception = new RuntimeException("Driver entry '"+drvver+"' not found!\n" +
                        "To fix it please select another driver for this server.\n" +
                        "Default driver will be now used for connecting! Default driver = "+driverDir);
                // As in the IRIS path, a handler lets creation continue with the default driver
                // after the user is told.
                if (handler==null)
                    throw exception;
                else{
                    handler.handle(exception);
                }
            }

            if (driverDir==null || driverDir.isEmpty()) {
                throw new RuntimeException("no default driver in config.properties defined (drv_default)");
            }
            String appRoot = getApplicationRoot();
            List<URL> urls = new ArrayList<>();
            if( !tryAddDriverFiles(driverDir, urls))
                addDriverFiles(appRoot, driverDir, urls);
            classLoader = createDriverClassLoader(srv.getDriverClassName(), urls, "de.velvonia.mgr.cache.CacheMgr");
            @SuppressWarnings("unchecked")
            Class<IDbManager> managerClass = (Class<IDbManager>) classLoader.loadClass("de.velvonia.mgr.cache.CacheMgr");
            manager = managerClass.getDeclaredConstructor().newInstance();
            casted = manager;
            casted.setClassLoader(classLoader, urls);
            casted.setServer(srv, inactiveAccount);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return manager;
    }

    /**
     * Two-level lookup: drv_default names another key, and that key's value is the library path.
     * Example: drv_default=drv_x and drv_x=lib/d.jar returns lib/d.jar.
     */
    private String getDefaultDriver() {
        // Schlüssel prüfen - getProperty(null) würde eine NullPointerException werfen
        String key = properties.getProperty("drv_default");
        if (key == null) {
            LOG.warn("No default driver configured: the key drv_default is missing in config.properties");
            return null;
        }
        // If the named key does not exist, this also returns null, but without a log entry.
        return properties.getProperty(key);
    }

    /**
     * Resolves each ;-separated path on its own: as written if it exists, otherwise under appRoot,
     * so one entry may mix absolute and root-relative paths. The first path missing in both places
     * throws and names the root-based location; URLs added before it stay in out.
     */
    private static void addDriverFiles(String appRoot, String driverLib, List<URL> out) throws FileNotFoundException {
        File lib;

        try {
            if (driverLib.contains(";")) {
                String[] files = driverLib.split(";");

                for (String file : files) {
                    lib = new File(file);
                    if(!lib.exists()) {
                        lib = new File(appRoot + File.separatorChar + file);
                        if(!lib.exists())
                            throw new FileNotFoundException("JDBC Driver File: '" + lib.getAbsolutePath() + "' doesn't exists");
                    }
                    out.add( lib.toURL());
                    LOG.debug("Resolved driver file: {}", lib.toURL());
                }
            }
            else {
                lib = new File(driverLib);
                if (!lib.exists()) {
                    LOG.debug("Driver file [{}] not found, trying application root [{}]", driverLib, appRoot);
                    lib = new File(appRoot + File.separatorChar + driverLib);
                    if (!lib.exists()) {
                        throw new FileNotFoundException("JDBC Driver File: '" + lib.getAbsolutePath() + "' doesn't exists");
                    }
                }
                LOG.debug("Loading driver from file: {}", lib.getAbsolutePath());
                out.add( lib.toURL());
            }
        }
        catch( Throwable x ) {
            // The catch-all rethrows without wrapping, so a FileNotFoundException still leaves
            // under its own type, as the throws clause declares.
            throw rethrow(x);
        }
    }

    /**
     * True only when every path exists as written. Stops at the first missing one and then leaves out
     * empty, so the caller can resolve the whole entry again.
     */
    private static boolean tryAddDriverFiles(String driverLib, List<URL> out) {
        File lib;

        try {
            // Unlike addDriverFiles, no appRoot fallback is tried here.
            if (driverLib.contains(";")) {
                String[] files = driverLib.split(";");

                for (String file : files) {
                    lib = new File(file);
                    if(!lib.exists()) {
                        // Clearing drops the URLs added for earlier entries, so the retry in
                        // addDriverFiles starts from an empty list and does not add them twice.
                        out.clear();
                        return false;
                    }
                    LOG.debug("Loading driver from file: {}", lib.getAbsolutePath());
                    out.add(lib.toURL());
                }
            }
            else {
                lib = new File(driverLib);
                if (!lib.exists()) {
                    return false;
                }
                LOG.debug("Loading driver from file: {}", lib.getAbsolutePath());
                out.add(lib.toURL());
            }
            return true;
        }
        catch( Throwable x ) {
            throw rethrow(x);
        }
    }

    /**
     * Returns the grandparent of the code source. For a jar at /opt/app/lib/app.jar this is
     * /opt/app, the folder that relative driver paths are resolved against.
     */
    private String getApplicationRoot() {
        try {
            final URL url = getClass().getProtectionDomain().getCodeSource().getLocation();
            final File jarPath = new File(url.toURI());
            return jarPath.getParentFile().getParent();
        }
        catch( Throwable x ) {
            // A location that is not a file URI, or a jar without two parent folders, fails here
            // and the error is rethrown unchanged.
            throw rethrow(x);
        }
    }

    /** The method for setting the properties.
     *
     * @param properties the object properties.
     */
    public final synchronized void setProperties(Properties properties){
        this.properties = properties;
        // zwischengespeicherte Einträge bei der nächsten Anfrage neu ermitteln
        this.driverNames = null;
        this.jdbcProperties = null;
    }

    /**
     * @return the properties keys prefixed "drv_" in reverse natural order
     */
    public final synchronized List<String> getDriverNames() {
        List<String> list;

        // Reads the volatile field once. Callers run one at a time with setProperties, so a list
        // built from replaced properties is never cached. The cached list itself is returned to every caller.
        list = driverNames;
        if (list == null) {
            list = new ArrayList<>();
            // Keys are cast to String, so a non-String key fails with ClassCastException. The key
            // set is copied into a list before it is scanned.
            for (String key : properties.keySet()
                                        .stream()
                                        .map(String.class::cast)
                                        .collect(Collectors.toList())) {
                if (key.startsWith("drv_")) {
                    list.add(key);
                }
            }
            // Example: keys drv_a, drv_c and drv_b come back as drv_c, drv_b, drv_a.
            list.sort(Comparator.reverseOrder());
            driverNames = list;
        }
        return list;
    }

    /**
     * @return the properties prefixed "jdbc." with their values
     */
    public final synchronized Map<String, String> getJdbcProperties() {
        Map<String, String> map;

        map = jdbcProperties;
        if (map == null) {
            map = new HashMap<>();
            for (String key : properties.keySet()
                                        .stream()
                                        .map(String.class::cast)
                                        .collect(Collectors.toList())) {
                // Collects every key starting with jdbc., such as jdbc.foo.driverclass and
                // jdbc.foo.driverlib, together with its value. Like the driver-name list, the
                // cached map is shared by all callers.
                if (key.startsWith("jdbc.")) {
                    map.put(key, properties.getProperty(key));
                }
            }
            jdbcProperties = map;
        }
        return map;
    }

    /** Erzeugt den Classloader für den Treiber und lädt die Treiberklasse.
     *
     * @param drivername Driver Class name
     * @param urls Driver JAR File URL
     */
    private ClassLoader createDriverClassLoader(String drivername, List<URL> urls, String mgrClassName) {
        try {
            ClassLoader driverLoader;
            // The URLs are copied twice: into the array that the class loaders take, and as
            // strings for the SQL Server library path.
            URL[] urlsArray = new URL[urls.size()];
            List<String> referencedUrlsStrings = new ArrayList<>();
            for (int i = 0; i < urls.size(); i++){
                urlsArray[i] = urls.get(i);
                referencedUrlsStrings.add(urls.get(i).toString());
            }

            driverLoader = selectClassLoader(urlsArray, drivername, referencedUrlsStrings, mgrClassName);
            if (driverLoader != null) {
                // The calling thread's context class loader is switched to the driver loader and
                // is not restored here, so it stays set after the method returns.
                Thread.currentThread().setContextClassLoader(driverLoader);
                // Loading the driver class now makes a wrong class name or an incomplete library
                // fail during manager creation, with the original error rethrown unchanged.
                driverLoader.loadClass(drivername);
            }
            else {
                LOG.info("Loading driver {} through default classloader", drivername);
                Class.forName(drivername);
            }
            return driverLoader;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }

    }
    /**
     * Every loader gets the system class loader as parent. Manager names are checked first, so
     * IRIS and Caché get their own loader types whatever the driver class is; only JDBC managers
     * are chosen by driver class.
     */
    private URLClassLoader selectClassLoader(
            URL[] urls,
            String driverClass,
            List<String> referencedUrlsStrings,
            String managerClassName)
    {
        if (managerClassName.equals("de.velvonia.mgr.cache.CacheMgr")){
            return new CacheClassLoader(urls, ClassLoader.getSystemClassLoader(), managerClassName);
        }
        else if (managerClassName.equals("de.velvonia.mgr.iris.IrisMgr")){
            return  new IrisClassLoader(urls, ClassLoader.getSystemClassLoader(), managerClassName);
        }
        else if (SqlSheetClassLoader.isSqlSheetDriver(driverClass)) {
            return new SqlSheetClassLoader(urls, ClassLoader.getSystemClassLoader());
        }
        else if ("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driverClass)) {
            // ein gemeinsamer Classloader je Treiber-Installation
            final String cacheKey = buildLoaderKey(urls);

            // There is one SqlServerClassLoader per URL set, kept in the static map for the life
            // of the process, so managers with the same jars share driver classes.
            return sqlServerLoaders.computeIfAbsent(cacheKey, key -> {
                // The library path comes from the first URL of the call that created the entry.
                // Later calls with the same key reuse that loader unchanged.
                String libPath = referencedUrlsStrings.get(0);
                libPath = Settings.getInstance().replaceLibDirKey(libPath);
                WbFile libFile = new WbFile(libPath);
                // some of driver entries is not with proper WbPath
                if (libFile.getParentFile()==null) {
                    // A path without a parent folder is taken as relative to the configured lib
                    // dir.
                    libFile = new WbFile(Settings.getInstance().getLibDir(), libPath);
                }

                return new SqlServerClassLoader(libFile, urls, ClassLoader.getSystemClassLoader());
            });
        }
        else {
            // Each call creates a new loader, so two plain JDBC managers never share driver
            // classes.
            return new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        }
    }

    /**
     * Kanonischer Schlüssel für einen URL-Satz
     * (gleiche Jars, gleiche Reihenfolge - gleicher Classloader, sonst getrennt).
     *
     * <p>Unter Windows werden die Pfade kleingeschrieben, da Dateinamen dort nicht nach
     * Groß-/Kleinschreibung unterschieden werden.</p>
     */
    private static String buildLoaderKey(URL[] urls) {
        StringBuilder sb;
        String path;

        sb = new StringBuilder();
        for (URL url : urls) {
            File file = toFile(url);
            path = url.toString();
            if (file != null) {
                try {
                    // Canonical paths make different spellings of one file, such as ./lib/a.jar
                    // and lib/a.jar, give the same key. Non-file URLs keep their text, and an I/O
                    // error falls back to the plain path.
                    path = file.getCanonicalPath();
                }
                catch (IOException e) {
                    path = file.getPath();
                }
            }
            // Each entry ends with a newline, so order matters: a.jar then b.jar gives a different
            // key than b.jar then a.jar.
            sb.append(File.separatorChar == '\\' ? path.toLowerCase(Locale.ROOT) : path)
              .append('\n');
        }
        return sb.toString();
    }

    /**
     * Never returns: it throws the given Throwable unchanged. T is inferred as RuntimeException at
     * the call sites, so checked exceptions leave without being declared or wrapped, and the throw
     * rethrow(x) form tells the compiler the path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
