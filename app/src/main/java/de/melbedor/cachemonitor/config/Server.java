/*
 * Holds the settings of one database connection as a serializable bean and computes connection
 * facts from them on demand. Each setter of a saved field marks the object dirty, and getId can do
 * so too when it creates an ID on first read; callers check isDirty and call resetDirty once the
 * settings are stored. Passwords go through PasswordVault: storePassword keeps the plain value for
 * the session and, when allowed, seals it into passwd together with its scheme, while readPassword
 * prefers the session value and otherwise opens the stored one. The web server address, driver
 * URL, IRIS/Cache choice, version checks and read-only state are recomputed from the current
 * fields on every call, and the static *Of parsers turn stored names back into enum values with a
 * default for unknown input.
 */
package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;
import de.velvonia.mgr.PasswordUnreadableException;
import de.velvonia.mgr.PasswordVault;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Konfiguration einer Server-Verbindung.
 */
public final class Server implements Serializable, Cloneable, Comparable
{
  /** Logger. */
  private static final Log LOG = Log.get(Server.class);
  /** Anzeigename. */
  public static final String QUERY_CLOUD_NAME = "Query Cloud";
  /** Treiber-Prefix der alten Query Cloud. */
  public static final String LEGACY_QUERY_CLOUD_DRIVERPREFIX = "jdbc.smallquerycloud";
  /** Treiber-Prefix der Calcite-basierten Query Cloud v2. */
  public static final String QUERY_CLOUD_V2_DRIVERPREFIX = "querycloud.calcite";
  /** Name des Calcite-Metadaten-Schemas. */
  public static final String QUERY_CLOUD_V2_METADATA_SCHEMA = "metadata";
  /** Anzeigename von Query Cloud v2. */
  public static final String QUERY_CLOUD_V2_NAME = "Query Cloud";
  /** Historischer Anzeigename von Query Cloud v2. */
  public static final String QUERY_CLOUD_V2_LEGACY_NAME = "Query Cloud (Calcite)";

  /**
   * Interne Versionskennungen (Praefixe der Serverversion).
   */
  public static final String SRV_VERSION_50       = "5.0";
  /**
   * "5.0", "5.1" and "5.2" do not prefix one another, so their order in a prefix test does not
   * matter.
   */
  public static final String SRV_VERSION_51      = "5.1";
  public static final String SRV_VERSION_52      = "5.2";
  /**
   * isServerVersionGreater50 lists these three together with SRV_VERSION_20XXXX, which already
   * matches every version starting with "20", so they change its result only if that entry is
   * removed.
   */
  public static final String SRV_VERSION_2007_1  = "2007.1";
  public static final String SRV_VERSION_2008_1  = "2008.1";
  public static final String SRV_VERSION_2008_2  = "2008.2";
  /**
   * Also a prefix of "2007.1", "2008.1" and "2008.2", so in a prefix test this value matches those
   * versions too; test the specific year versions first.
   */
  public static final String SRV_VERSION_20XXXX  = "20";
  /**
   * Begins with letters, so it shares no prefix with the numeric versions above.
   */
  public static final String SRV_VERSION_IRIS    = "InterSystems IRIS Version";

  /** id. */
  private String id;
  /** Name der Connection. */
  private String logicalname;
  /** Server IP. */
  private String ip;
  /** Superserver-Port. */
  private String port;
  /**
   * Login name, stored as given; no setter here trims or checks it.
   */
  private String user;
  /** Gespeicherter Passwortwert (versiegelt, verschleiert oder Klartext - je nach Verfahren). */
  private String passwd;
  /** Altkennung: {@link #passwd} ist im Verfahren {@code obfuscated-v1} verschleiert. */
  private boolean pwdIsEncoded;
  /**
   * Scheme stored with passwd; when it is blank, getPasswordScheme falls back to the legacy
   * pwdIsEncoded flag, so storePassword and clearPassword update both together.
   */
  private String passwordScheme;
  private String defaultNamespace;
  /**
   * Starts at 0 when never set; the setter stores any int, negative values included.
   */
  private int loginTimeout;
  private boolean showSystemsObjects;
  private boolean showSystemsNamespaces;
  /**
   * Raw version text from the server; startsWithAny compares its start against the SRV_VERSION_*
   * prefixes and getServerversionAsDouble parses its leading number.
   */
  private String serverversion;
  private String versionInfo;
  /**
   * The getter and setter pass the same mutable Date object through without copying it.
   */
  private Date cachetimestamp;
  /** Vom Nutzer eingetragener Webserver-Host. */
  private String webserver;
  /**
   * Optional port; getWebserverUrl uses it with the entered host, and also with the connection
   * host when no host was entered and none was reported.
   */
  private String webserverport;
  /** Vom Server gemeldete Web-URL. */
  private String webUrlFromCache;
  /**
   * isIRIS treats null or a value starting with "drv_iris" as IRIS, so leaving this unset selects
   * the IRIS driver URL and the IRIS web port.
   */
  private String driverVersion;
  private String driverClassName;
  /**
   * Compared exactly and case-sensitively against the two Query Cloud prefixes by isQueryCloudV2
   * and isLegacyQueryCloud.
   */
  private String driverPrefix;
  private boolean createHelperClassesOnServer;
  /**
   * When true, getWebserverUrl does not derive an address from the connection host.
   */
  private boolean jdbcConnection;
  private String jdbcUrl;
  private boolean dontUseSYSNamespaces;
  private String imagepath;
  /**
   * Kept non-null by this initialiser and by setProperties; getProperties hands out this same
   * object, so changes made through it do not set dirty.
   */
  private Properties properties = new Properties();
  /**
   * Unlike the other enum fields this one has no default and stays null until set.
   */
  private CachingStrategy cachingStrategy;
  private boolean useRemoteNamespaces;
  private boolean checkNamespacesAvailability;
  /**
   * The setter maps null to DRIVER_DEFAULT, the value the field starts with.
   */
  private TlsMode tlsMode = TlsMode.DRIVER_DEFAULT;
  private boolean tlsTrustServerCertificate;
  private String tlsHostNameInCertificate;
  private String tlsConfigName;
  private boolean webserverUseHttps;
  private boolean webserverConfirmedByUser;
  /**
   * Either this flag or environment PRODUCTION makes isProductionClassified true, so clearing only
   * one of them may leave the connection classified as production.
   */
  private boolean production;
  /** Ausdruecklicher Schreibschutz; {@code null} = nicht gesetzt, dann gilt die Einordnung. */
  private Boolean readOnlyOverride;
  /**
   * When true, storePassword keeps the password only in sessionPassword and leaves the stored
   * value untouched.
   */
  private boolean neverSavePassword;
  /**
   * This and the next two fields start at the same value their setters use for null and their *Of
   * parsers return for unknown names.
   */
  private CloudTarget cloudTarget = CloudTarget.NONE;
  private AzureAuthMode azureAuthMode = AzureAuthMode.SQL_PASSWORD;
  private Environment environment = Environment.UNCLASSIFIED;
  private boolean environmentFromSystemMode;
  private String detectedSystemMode;
  private boolean aiAllowSendSchema;
  private boolean aiIncludeLiterals;
  /** Passwort dieser Sitzung; wird nie gespeichert. */
  private transient String sessionPassword;
  /** Entra-ID-Zugriffstoken dieser Sitzung; wird nie gespeichert. */
  private transient String sessionAccessToken;
  /** Ungespeicherte Aenderung. */
  private transient boolean dirty;

  /** Standard-Port des privaten Webservers von IRIS bzw. Cache. */
  private static final String IRIS_WEB_PORT = "52773";
  /**
   * getWebserverUrl chooses between these two by isIRIS when a host-derived address has no entered
   * port.
   */
  private static final String CACHE_WEB_PORT = "57772";

  /** Zwischenspeicher-Verfahren der Verbindung. */
  public enum CachingStrategy { NONE, SESSION, PERSISTENT }

  /** TLS-Vorgabe der Verbindung. */
  public enum TlsMode { DRIVER_DEFAULT, DISABLED, REQUIRED }

  /** Einordnung der Verbindung. */
  public enum Environment { UNCLASSIFIED, DEVELOPMENT, TEST, PRODUCTION, FAILOVER }

  /** Cloud-Produkt hinter einer JDBC-Verbindung. */
  public enum CloudTarget {
    /**
     * cloudTargetOf matches name() and not the label, so renaming a constant changes which strings
     * it accepts while changing a label only changes the displayed text.
     */
    NONE("None"),
    AZURE_SQL_DATABASE("Azure SQL Database"),
    AZURE_SQL_MANAGED_INSTANCE("Azure SQL Managed Instance"),
    FABRIC_WAREHOUSE("Microsoft Fabric Warehouse"),
    FABRIC_SQL_ANALYTICS_ENDPOINT("Microsoft Fabric SQL analytics endpoint"),
    FABRIC_SQL_DATABASE("Microsoft Fabric SQL database");

    private final String label;

    CloudTarget(final String label) {
      this.label = label;
    }

    public String label() {
      return label;
    }

    public boolean isFabric() {
      // True for the three Fabric constants only; NONE and both Azure SQL constants give false.
      return this == FABRIC_WAREHOUSE || this == FABRIC_SQL_ANALYTICS_ENDPOINT || this == FABRIC_SQL_DATABASE;
    }

    /** Azure SQL Database und Fabric kennen keinen Katalogwechsel per USE. */
    public boolean allowsCatalogSwitch() {
      // Written as an allow-list, so a constant not named here gives false.
      return this == NONE || this == AZURE_SQL_MANAGED_INSTANCE;
    }
  }

  /** Anmeldeart einer Microsoft-SQL-Server-Verbindung. */
  public enum AzureAuthMode {
    /**
     * Arguments are the label, the value for the driver's authentication property, whether a user
     * name is used and whether a password is used; e.g. ENTRA_MFA takes a user name but no
     * password, and SQL_PASSWORD is the only constant that uses a password.
     */
    SQL_PASSWORD("SQL Server Authentication", null, true, true),
    ENTRA_DEFAULT("Microsoft Entra Default", "ActiveDirectoryDefault", false, false),
    ENTRA_MFA("Microsoft Entra MFA", "ActiveDirectoryInteractive", true, false),
    WINDOWS_INTEGRATED("Windows Authentication", null, false, false),
    ACCESS_TOKEN("Entra ID access token", null, false, false);

    private final String label;
    private final String authenticationProperty;
    private final boolean usesUserName;
    private final boolean usesPassword;

    AzureAuthMode(final String label, final String authenticationProperty, final boolean usesUserName,
                  final boolean usesPassword) {
      this.label = label;
      this.authenticationProperty = authenticationProperty;
      this.usesUserName = usesUserName;
      this.usesPassword = usesPassword;
    }

    public String label() {
      return label;
    }

    public boolean isEntraId() {
      // ACCESS_TOKEN counts here although its authenticationProperty is null, so isEntraId being
      // true does not mean there is a property value to pass.
      return this == ENTRA_DEFAULT || this == ENTRA_MFA || this == ACCESS_TOKEN;
    }

    /** Wert der Treibereigenschaft {@code authentication=}; {@code null} ohne. */
    public String authenticationProperty() {
      return authenticationProperty;
    }

    public boolean usesUserName() {
      return usesUserName;
    }

    public boolean usesPassword() {
      return usesPassword;
    }
  }

  public static TlsMode tlsModeOf(final String name) {
    // Each of these four parsers delegates to enumOf with the field's default, e.g. tlsModeOf("
    // required ") gives REQUIRED while tlsModeOf("strict") gives DRIVER_DEFAULT.
    return enumOf(TlsMode.class, name, TlsMode.DRIVER_DEFAULT);
  }

  public static CloudTarget cloudTargetOf(final String name) {
    return enumOf(CloudTarget.class, name, CloudTarget.NONE);
  }

  public static AzureAuthMode azureAuthModeOf(final String name) {
    return enumOf(AzureAuthMode.class, name, AzureAuthMode.SQL_PASSWORD);
  }

  public static Environment environmentOf(final String name) {
    return enumOf(Environment.class, name, Environment.UNCLASSIFIED);
  }

  /** Nachsichtig: Leerraum und Gross-/Kleinschreibung zaehlen nicht, Unbekanntes ergibt den Standard. */
  private static <E extends Enum<E>> E enumOf(final Class<E> type, final String name, final E fallback) {
    // A null name skips the loop; a blank one trims to "" and matches no constant, so both return
    // the fallback.
    if (name != null) {
      for (final E constant : type.getEnumConstants()) {
        if (constant.name().equalsIgnoreCase(name.trim())) {
          return constant;
        }
      }
    }
    return fallback;
  }

  /** localhost, 127.x.x.x oder ::1. */
  public static boolean isLoopbackHostName(final String host) {
    if (host == null) {
      return false;
    }
    final String h = host.trim().toLowerCase(java.util.Locale.ROOT);
    return h.equals("localhost") || h.startsWith("127.") || h.equals("::1") || h.equals("[::1]")
           || h.equals("0:0:0:0:0:0:0:1");
  }

  // ---- Identitaet ----

  /** Vergibt beim ersten Lesen eine stabile ID. */
  public String getId() {
    // Testing hasId rather than null also replaces a blank ID; the new UUID sets dirty so a save
    // check sees the change, and later calls return the same value.
    if (!hasId()) {
      id = UUID.randomUUID().toString();
      dirty = true;
    }
    return id;
  }

  public void setId(final String id) {
    // A null or blank value is accepted; the next getId then creates a fresh UUID.
    this.id = id;
    dirty = true;
  }

  public boolean hasId() {
    return id != null && !id.isBlank();
  }

  public String getLogicalName() {
    return logicalname;
  }

  public void setLogicalName(final String logicalName) {
    this.logicalname = logicalName;
    // Like each setter of a saved field, this sets dirty without comparing the old and new value.
    dirty = true;
  }

  public String getIP() {
    return ip;
  }

  public void setIP(final String ip) {
    this.ip = ip;
    dirty = true;
  }

  public String getPort() {
    return port;
  }

  public void setPort(final String port) {
    this.port = port;
    dirty = true;
  }

  public String getUser() {
    return user;
  }

  public void setUser(final String user) {
    this.user = user;
    dirty = true;
  }

  // ---- Passwort ----

  public String getPasswd() {
    return passwd;
  }

  public void setPasswd(final String passwd) {
    this.passwd = passwd;
    dirty = true;
  }

  public boolean isPwdIsEncoded() {
    return pwdIsEncoded;
  }

  public void setPwdIsEncoded(final boolean pwdIsEncoded) {
    this.pwdIsEncoded = pwdIsEncoded;
    dirty = true;
  }

  /** Ohne gesetztes Verfahren gilt ein als verschleiert markierter Altwert als {@code obfuscated-v1}. */
  public String getPasswordScheme() {
    if (passwordScheme != null && !passwordScheme.isBlank()) {
      return passwordScheme;
    }
    return pwdIsEncoded ? PasswordVault.SCHEME_OBFUSCATED : null;
  }

  public void setPasswordScheme(final String passwordScheme) {
    this.passwordScheme = passwordScheme;
    dirty = true;
  }

  /**
   * Passwort dieser Sitzung, sonst der gespeicherte Wert im Klartext; {@code null} ohne.
   *
   * @throws PasswordUnreadableException wenn der gespeicherte Wert nicht lesbar ist
   */
  public String readPassword() {
    // The session value takes priority, so a password entered this session is returned even when
    // the stored one cannot be opened.
    if (sessionPassword != null) {
      return sessionPassword;
    }
    try {
      // getPasswordScheme may be null here; how such a value is treated is up to
      // PasswordVault.open.
      return PasswordVault.open(passwd, getPasswordScheme());
    } catch (final PasswordUnreadableException unreadable) {
      // Rethrows with the connection name attached so the failure can be reported against this
      // connection.
      throw unreadable.withConnectionName(logicalname);
    }
  }

  /** Merkt das Passwort fuer die Sitzung und speichert es geschuetzt, wenn das erlaubt und moeglich ist. */
  public void storePassword(final String plain) {
    // Set before the checks below, so the session password is remembered even when nothing is
    // persisted.
    sessionPassword = plain;
    // Returning here leaves passwd, passwordScheme and dirty unchanged, so any value saved earlier
    // stays in place.
    if (neverSavePassword || !PasswordVault.isAvailable()) {
      return;
    }
    passwd = PasswordVault.seal(plain);
    passwordScheme = PasswordVault.SCHEME_DPAPI;
    pwdIsEncoded = false;
    dirty = true;
  }

  public void clearPassword() {
    // Only the password fields are reset; sessionAccessToken is left as it was.
    sessionPassword = null;
    passwd = null;
    passwordScheme = null;
    pwdIsEncoded = false;
    dirty = true;
  }

  public boolean hasReadablePassword() {
    try {
      // Both the session and the stored value count; null, empty and unreadable all give false.
      final String plain = readPassword();
      return plain != null && !plain.isEmpty();
    } catch (final PasswordUnreadableException unreadable) {
      return false;
    }
  }

  /** Ein gespeicherter Wert liegt vor, laesst sich aber nicht oeffnen. */
  public boolean isPasswordUnreadable() {
    // With a session password or no stored value there is nothing unreadable to report, so this
    // returns false without opening anything.
    if (sessionPassword != null || passwd == null || passwd.isEmpty()) {
      return false;
    }
    try {
      // The opened value is discarded; only whether open throws decides the result.
      PasswordVault.open(passwd, getPasswordScheme());
      return false;
    } catch (final PasswordUnreadableException unreadable) {
      return true;
    }
  }

  public String sessionAccessToken() {
    return sessionAccessToken;
  }

  /** Merkt das Entra-ID-Zugriffstoken fuer die Sitzung; es wird nie gespeichert. */
  public void setSessionAccessToken(final String token) {
    // Does not set dirty, because the token is transient and not part of the saved state.
    sessionAccessToken = token;
  }

  public boolean isNeverSavePassword() {
    return neverSavePassword;
  }

  public void setNeverSavePassword(final boolean neverSavePassword) {
    this.neverSavePassword = neverSavePassword;
    dirty = true;
  }

  // ---- Verbindung ----

  public String getDefaultNamespace() {
    return defaultNamespace;
  }

  public void setDefaultNamespace(final String defaultNamespace) {
    this.defaultNamespace = defaultNamespace;
    dirty = true;
  }

  public int getLoginTimeout() {
    return loginTimeout;
  }

  public void setLoginTimeout(final int loginTimeout) {
    // No range check is made; the value is stored as given.
    this.loginTimeout = loginTimeout;
    dirty = true;
  }

  public boolean isShowSystemsObjects() {
    return showSystemsObjects;
  }

  public void setShowSystemsObjects(final boolean showSystemsObjects) {
    this.showSystemsObjects = showSystemsObjects;
    dirty = true;
  }

  public boolean isShowSystemsNamespaces() {
    return showSystemsNamespaces;
  }

  public void setShowSystemsNamespaces(final boolean showSystemsNamespaces) {
    this.showSystemsNamespaces = showSystemsNamespaces;
    dirty = true;
  }

  public String getServerversion() {
    return serverversion;
  }

  public void setServerversion(final String serverversion) {
    // Nothing derived from the version is cached, so the version checks and
    // getServerversionAsDouble reflect the new value on their next call.
    this.serverversion = serverversion;
    dirty = true;
  }

  public String getVersionInfo() {
    return versionInfo;
  }

  public void setVersionInfo(final String versionInfo) {
    this.versionInfo = versionInfo;
    dirty = true;
  }

  public Date getCachetimestamp() {
    return cachetimestamp;
  }

  public void setCachetimestamp(final Date cachetimestamp) {
    this.cachetimestamp = cachetimestamp;
    dirty = true;
  }

  public String getDriverVersion() {
    return driverVersion;
  }

  public void setDriverVersion(final String driverVersion) {
    this.driverVersion = driverVersion;
    dirty = true;
  }

  public String getDriverClassName() {
    return driverClassName;
  }

  public void setDriverClassName(final String driverClassName) {
    this.driverClassName = driverClassName;
    dirty = true;
  }

  public String getDriverPrefix() {
    return driverPrefix;
  }

  public void setDriverPrefix(final String driverPrefix) {
    // Setting QUERY_CLOUD_V2_DRIVERPREFIX here also stops getWebserverUrl from deriving an address
    // from the host.
    this.driverPrefix = driverPrefix;
    dirty = true;
  }

  public boolean isCreateHelperClassesOnServer() {
    return createHelperClassesOnServer;
  }

  public void setCreateHelperClassesOnServer(final boolean createHelperClassesOnServer) {
    this.createHelperClassesOnServer = createHelperClassesOnServer;
    dirty = true;
  }

  public boolean isJDBCConnection() {
    return jdbcConnection;
  }

  public void setJDBCConnection(final boolean jdbcConnection) {
    // Setting this to true also stops getWebserverUrl from deriving an address from the host.
    this.jdbcConnection = jdbcConnection;
    dirty = true;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public void setJdbcUrl(final String jdbcUrl) {
    this.jdbcUrl = jdbcUrl;
    dirty = true;
  }

  public boolean isDontUseSYSNamespaces() {
    return dontUseSYSNamespaces;
  }

  public void setDontUseSYSNamespaces(final boolean dontUseSYSNamespaces) {
    this.dontUseSYSNamespaces = dontUseSYSNamespaces;
    dirty = true;
  }

  public String getImagepath() {
    return imagepath;
  }

  public void setImagepath(final String imagepath) {
    this.imagepath = imagepath;
    dirty = true;
  }

  /** Nie {@code null}. */
  public Properties getProperties() {
    // The same object is returned on each call; edits through it do not set dirty.
    return properties;
  }

  public void setProperties(final Properties properties) {
    // null becomes an empty Properties so getProperties keeps returning an object; a non-null
    // argument is kept as that very object.
    this.properties = properties == null ? new Properties() : properties;
    dirty = true;
  }

  public CachingStrategy getCachingStrategy() {
    return cachingStrategy;
  }

  public void setCachingStrategy(final CachingStrategy cachingStrategy) {
    this.cachingStrategy = cachingStrategy;
    dirty = true;
  }

  public boolean useRemoteNamespaces() {
    return useRemoteNamespaces;
  }

  public void setUseRemoteNamespaces(final boolean useRemoteNamespaces) {
    this.useRemoteNamespaces = useRemoteNamespaces;
    dirty = true;
  }

  public boolean checkNamespacesAvailability() {
    return checkNamespacesAvailability;
  }

  public void setCheckNamespacesAvailability(final boolean checkNamespacesAvailability) {
    this.checkNamespacesAvailability = checkNamespacesAvailability;
    dirty = true;
  }

  // ---- TLS ----

  public TlsMode getTlsMode() {
    return tlsMode;
  }

  public void setTlsMode(final TlsMode tlsMode) {
    // null falls back to DRIVER_DEFAULT, matching tlsModeOf for unknown names.
    this.tlsMode = tlsMode == null ? TlsMode.DRIVER_DEFAULT : tlsMode;
    dirty = true;
  }

  public boolean isTlsTrustServerCertificate() {
    return tlsTrustServerCertificate;
  }

  public void setTlsTrustServerCertificate(final boolean tlsTrustServerCertificate) {
    this.tlsTrustServerCertificate = tlsTrustServerCertificate;
    dirty = true;
  }

  public String getTlsHostNameInCertificate() {
    return tlsHostNameInCertificate;
  }

  public void setTlsHostNameInCertificate(final String tlsHostNameInCertificate) {
    this.tlsHostNameInCertificate = tlsHostNameInCertificate;
    dirty = true;
  }

  public String getTlsConfigName() {
    return tlsConfigName;
  }

  public void setTlsConfigName(final String tlsConfigName) {
    this.tlsConfigName = tlsConfigName;
    dirty = true;
  }

  // ---- Webserver ----

  public String getWebserver() {
    return webserver;
  }

  public void setWebserver(final String webserver) {
    this.webserver = webserver;
    dirty = true;
  }

  public String getWebserverport() {
    return webserverport;
  }

  public void setWebserverport(final String webserverport) {
    this.webserverport = webserverport;
    dirty = true;
  }

  public String getWebUrlFromCache() {
    return webUrlFromCache;
  }

  public void setWebUrlFromCache(final String webUrlFromCache) {
    this.webUrlFromCache = webUrlFromCache;
    dirty = true;
  }

  public boolean isWebserverUseHttps() {
    return webserverUseHttps;
  }

  public void setWebserverUseHttps(final boolean webserverUseHttps) {
    this.webserverUseHttps = webserverUseHttps;
    dirty = true;
  }

  public boolean isWebserverConfirmedByUser() {
    return webserverConfirmedByUser;
  }

  public void setWebserverConfirmedByUser(final boolean webserverConfirmedByUser) {
    this.webserverConfirmedByUser = webserverConfirmedByUser;
    dirty = true;
  }

  /**
   * Basis-URL des Webservers ohne abschliessenden Schraegstrich: der eingetragene Host, sonst die vom
   * Server gemeldete URL, sonst der Verbindungshost einer IRIS-/Cache-Verbindung; {@code null} ohne.
   */
  public String getWebserverUrl() {
    // The scheme applies to the entered host and to the host-derived address; a reported URL is
    // returned with its own scheme.
    final String scheme = webserverUseHttps ? "https://" : "http://";
    if (!isBlank(webserver)) {
      return scheme + webserver.trim() + (isBlank(webserverport) ? "" : ":" + webserverport.trim());
    }
    if (!isBlank(webUrlFromCache)) {
      final String url = webUrlFromCache.trim();
      return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
    // JDBC and Query Cloud v2 connections, and connections without a host, get no derived address.
    if (jdbcConnection || isQueryCloudV2() || isBlank(ip)) {
      return null;
    }
    return scheme + ip.trim() + ":" + (isBlank(webserverport) ? (isIRIS() ? IRIS_WEB_PORT : CACHE_WEB_PORT)
                                                             : webserverport.trim());
  }

  public boolean hasWebserver() {
    // True also when the address was only derived from the connection host, not entered by the
    // user.
    return getWebserverUrl() != null;
  }

  public boolean isWebserverConfigured() {
    // Same test as hasWebserver, so a host-derived address also counts as configured here.
    return getWebserverUrl() != null;
  }

  /** Wirksamer Host des Webservers. */
  public String getWebserverHost() {
    final String url = getWebserverUrl();
    // URI.create throws IllegalArgumentException when the entered or reported text is not a valid
    // URI, e.g. a host containing a space.
    return url == null ? null : java.net.URI.create(url).getHost();
  }

  /** Wirksamer Port des Webservers. */
  public String getWebserverPort() {
    final String url = getWebserverUrl();
    if (url == null) {
      return null;
    }
    final java.net.URI uri = java.net.URI.create(url);
    return String.valueOf(uri.getPort() >= 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
  }

  /** Ein Satz ohne Schlusspunkt, woher die Webserver-Adresse stammt. */
  public String describeWebserverOrigin() {
    final String url = getWebserverUrl();
    // Checked in the same order as getWebserverUrl, so the sentence names the source that actually
    // produced url.
    if (!isBlank(webserver)) {
      return "The web server address " + url + " is set in the connection properties";
    }
    if (!isBlank(webUrlFromCache)) {
      return "The web server address " + url + " was reported by the server";
    }
    if (url != null) {
      return "The web server address " + url + " was derived from the connection host and the default port";
    }
    return "No web server address is known for this connection";
  }

  // ---- Einordnung und Schreibschutz ----

  public boolean isProductionClassified() {
    // e.g. production false with environment PRODUCTION still gives true; only clearing both gives
    // false.
    return production || environment == Environment.PRODUCTION;
  }

  public void setProduction(final boolean production) {
    this.production = production;
    dirty = true;
  }

  public Boolean getReadOnlyOverride() {
    return readOnlyOverride;
  }

  public void setReadOnlyOverride(final Boolean readOnlyOverride) {
    this.readOnlyOverride = readOnlyOverride;
    dirty = true;
  }

  /** Wirksamer Schreibschutz: die ausdrueckliche Einstellung, sonst die Einordnung als Produktion. */
  public boolean isReadOnly() {
    // An explicit FALSE makes a production-classified connection writable; only null falls back to
    // the classification.
    return readOnlyOverride != null ? readOnlyOverride : isProductionClassified();
  }

  /** Ausdruecklich lokal gesetzter Schreibschutz. */
  public boolean isReadOnlyFlag() {
    // Only an explicit TRUE counts; null gives false here even when isReadOnly is true through the
    // classification.
    return Boolean.TRUE.equals(readOnlyOverride);
  }

  public Environment getEnvironment() {
    return environment;
  }

  public void setEnvironment(final Environment environment) {
    // null falls back to UNCLASSIFIED, the same default environmentOf uses.
    this.environment = environment == null ? Environment.UNCLASSIFIED : environment;
    dirty = true;
  }

  public boolean isEnvironmentFromSystemMode() {
    return environmentFromSystemMode;
  }

  public void setEnvironmentFromSystemMode(final boolean environmentFromSystemMode) {
    this.environmentFromSystemMode = environmentFromSystemMode;
    dirty = true;
  }

  public String getDetectedSystemMode() {
    return detectedSystemMode;
  }

  public void setDetectedSystemMode(final String detectedSystemMode) {
    this.detectedSystemMode = detectedSystemMode;
    dirty = true;
  }

  // ---- Cloud ----

  public CloudTarget getCloudTarget() {
    return cloudTarget;
  }

  public void setCloudTarget(final CloudTarget cloudTarget) {
    // null falls back to NONE, the same default cloudTargetOf uses.
    this.cloudTarget = cloudTarget == null ? CloudTarget.NONE : cloudTarget;
    dirty = true;
  }

  public AzureAuthMode getAzureAuthMode() {
    return azureAuthMode;
  }

  public void setAzureAuthMode(final AzureAuthMode azureAuthMode) {
    // null falls back to SQL_PASSWORD, the same default azureAuthModeOf uses.
    this.azureAuthMode = azureAuthMode == null ? AzureAuthMode.SQL_PASSWORD : azureAuthMode;
    dirty = true;
  }

  // ---- KI ----

  public boolean isAiAllowSendSchema() {
    return aiAllowSendSchema;
  }

  public void setAiAllowSendSchema(final boolean aiAllowSendSchema) {
    this.aiAllowSendSchema = aiAllowSendSchema;
    dirty = true;
  }

  public boolean isAiIncludeLiterals() {
    return aiIncludeLiterals;
  }

  public void setAiIncludeLiterals(final boolean aiIncludeLiterals) {
    this.aiIncludeLiterals = aiIncludeLiterals;
    dirty = true;
  }

  // ---- Abgeleitet ----

  public boolean isQueryCloudV2() {
    // A null driverPrefix gives false; the comparison is exact, so a different case does not
    // match.
    return QUERY_CLOUD_V2_DRIVERPREFIX.equals(driverPrefix);
  }

  public boolean isLegacyQueryCloud() {
    return LEGACY_QUERY_CLOUD_DRIVERPREFIX.equals(driverPrefix);
  }

  /** Wie ManagerFactory: ohne Treiberversion oder mit {@code drv_iris...} ist es IRIS, sonst Cache. */
  public boolean isIRIS() {
    // The prefix test is case-sensitive, e.g. "drv_iris_2023" gives IRIS while "DRV_IRIS" and
    // "drv_cache" give Cache.
    return driverVersion == null || driverVersion.startsWith("drv_iris");
  }

  /** Treiber-URL bis vor den Namespace. */
  public String getUrl() {
    return (isIRIS() ? "jdbc:IRIS://" : "jdbc:Cache://") + ip + ":" + port + "/";
  }

  /** Fuehrendes "Jahr.Nummer" der Serverversion; 0 ohne lesbare Version. */
  public double getServerversionAsDouble() {
    // The pattern is compiled on every call; e.g. " 2008.2.1" yields "2008.2", "5" yields "5", and
    // "InterSystems IRIS Version 2022.1" does not match at its start.
    final java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+(\\.\\d+)?)")
                                                              .matcher(serverversion == null ? "" : serverversion);
    // Parsing as double drops trailing zeros, so "2008.10" gives 2008.1, the same number as
    // "2008.1".
    return m.find() ? Double.parseDouble(m.group(1)) : 0d;
  }

  public boolean isServerVersion5_X() {
    // e.g. "5.0.21" gives true, while "5.3", "2008.1" and null give false.
    return startsWithAny(SRV_VERSION_50, SRV_VERSION_51, SRV_VERSION_52);
  }

  public boolean isServerVersionGreater50() {
    // SRV_VERSION_50 is left out, so "5.0.21" gives false, while any version starting with "5.1",
    // "5.2", "20" or the IRIS text gives true.
    return startsWithAny(SRV_VERSION_51, SRV_VERSION_52, SRV_VERSION_2007_1, SRV_VERSION_2008_1, SRV_VERSION_2008_2,
                         SRV_VERSION_20XXXX, SRV_VERSION_IRIS);
  }

  private boolean startsWithAny(final String... prefixes) {
    for (final String prefix : prefixes) {
      // A null version never matches, so both version checks return false for it.
      if (serverversion != null && serverversion.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  public boolean isDirty() {
    return dirty;
  }

  public void resetDirty() {
    // Only this method clears the flag; nothing in this class clears it on its own when settings
    // are saved.
    dirty = false;
  }

  private static boolean isBlank(final String s) {
    // Whitespace-only text counts as blank, e.g. "  " as a webserver falls through to the next
    // address source.
    return s == null || s.isBlank();
  }

  /** Nach dem Anzeigenamen. */
  @Override
  public int compareTo(final Object other) {
    // Null names sort as "", so they come before every non-empty name; String.compareTo is
    // case-sensitive, so "Zeta" sorts before "alpha".
    final String mine = logicalname == null ? "" : logicalname;
    // The cast throws ClassCastException when other is not a Server, and a null other throws
    // NullPointerException.
    final String theirs = ((Server) other).logicalname == null ? "" : ((Server) other).logicalname;
    return mine.compareTo(theirs);
  }
}
