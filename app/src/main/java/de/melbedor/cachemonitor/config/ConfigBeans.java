/*
 * Converts the configuration beans (user preferences, groups, servers, sessions, AI providers) to
 * and from a generic tree of Node objects that holds only plain values. A static Prop list per
 * class name drives capture, which reads each listed property through read and keeps the non-null
 * results. materialize runs the other way: it creates a fresh bean with newBean and passes every
 * stored entry to write. Nested beans recurse through captureAll and the materialize helpers, so a
 * group holding groups becomes nested Node lists. The only state is the lookup tables built once
 * at class load. When server properties are loaded, write removes old credential and encrypt keys
 * and logs that it did so.
 */
package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Gemeinsame Konfigurationsbeschreibung: Metadaten und Umwandlung je
 * Bean-Klasse ({@link Prop}, {@link #read}, {@link #write},
 * {@link #materialize}).
 *
 * <p>Invarianten: Nullwerte werden von {@link #write} vor dem
 * Setter-Aufruf verworfen, die {@code Node} von {@link #capture} enthaelt
 * Felder nie mit Nullwert, und {@code Date} mit Nullwert wird nicht
 * serialisiert.</p>
 */
final class ConfigBeans {

    /**
     * Used only by sanitizeLegacyProperties, to warn when keys are removed from loaded server
     * properties.
     */
    private static final Log LOG = Log.get(ConfigBeans.class);

    // ---- Klassennamen ----

    static final String CLASS_PREFS = "de.melbedor.cachemonitor.config.UserPreferences";
    /**
     * Each class name is a key in BY_CLASS and INDEX, a case label in newBean and the value of
     * Node.className, so all of these must use identical strings; a string switch matches by
     * equals.
     */
    static final String CLASS_GROUP = "de.melbedor.cachemonitor.config.Group";
    static final String CLASS_SERVER = "de.melbedor.cachemonitor.config.Server";
    static final String CLASS_SESSION = "de.melbedor.cachemonitor.config.Session";
    static final String CLASS_AI_PROVIDER = "de.melbedor.cachemonitor.config.AiProvider";

    /** Art des gespeicherten Werts einer Property. */
    enum Kind { STRING, INT, BOOLEAN, DATE_MILLIS, STRING_MAP, ENUM_NAME, BEAN_ARRAY, BEAN_LIST }

    /**
     * Beschreibung einer einzelnen Eigenschaft.
     *
     * <ul>
     *   <li>STRING, INT, BOOLEAN sind Werttypen, die unveraendert gespeichert werden.</li>
     *   <li>DATE_MILLIS haelt einen {@link Date} und wird als Millisekunden-Long gespeichert.</li>
     *   <li>STRING_MAP bildet Java-{@link Properties} auf eine String-Map ab.</li>
     *   <li>ENUM_NAME speichert einen Enum-Namen und rekonstruiert ihn per Name.</li>
     *   <li>BEAN_ARRAY speichert die Elemente von {@code Server[]}, {@code Group[]} als Liste.</li>
     *   <li>BEAN_LIST speichert die Elemente von {@code List<Session>} als Liste.</li>
     * </ul>
     */
    static final class Prop {
        /**
         * The key in Node.props and the case label in read and write; a name listed here that a
         * switch does not know makes capture or materialize throw.
         */
        final String name;
        /**
         * read and write never consult kind: they choose the conversion per property name, so the
         * kind and the switch cases must be kept in agreement by hand.
         */
        final Kind kind;
        /** Nicht-null fuer BEAN_ARRAY und BEAN_LIST. */
        final String elementClass;

        /**
         * Built only through the two factories below, so elementClass is null for every scalar
         * kind.
         */
        private Prop(String name, Kind kind, String elementClass) {
            this.name = name;
            this.kind = kind;
            this.elementClass = elementClass;
        }

        /**
         * For scalar kinds, which need no element class.
         */
        static Prop of(String name, Kind kind) {
            return new Prop(name, kind, null);
        }

        /**
         * For BEAN_ARRAY and BEAN_LIST entries; read passes the same class constant to captureAll
         * directly rather than taking it from this field.
         */
        static Prop of(String name, Kind kind, String elementClass) {
            return new Prop(name, kind, elementClass);
        }
    }

    // ---- Metadaten je Klasse ----

    private static final List<Prop> PREFS_PROPS = List.of(
            Prop.of("groups", Kind.BEAN_ARRAY, CLASS_GROUP),
            Prop.of("showAnimation", Kind.BOOLEAN),
            Prop.of("neverSavePasswordByDefault", Kind.BOOLEAN),
            Prop.of("aiProviders", Kind.BEAN_ARRAY, CLASS_AI_PROVIDER),
            Prop.of("activeAiProviderId", Kind.STRING));

    /**
     * Group holds both servers and further groups, so capture and materialize recurse through this
     * list once per level of the group tree.
     */
    private static final List<Prop> GROUP_PROPS = List.of(
            Prop.of("groupName", Kind.STRING),
            Prop.of("servers", Kind.BEAN_ARRAY, CLASS_SERVER),
            Prop.of("groups", Kind.BEAN_ARRAY, CLASS_GROUP));

    /**
     * The order of this list is the order in which capture fills a Node, and so the order in which
     * materialize later calls write. For a captured server, properties is therefore written after
     * id and logicalName, and the server that sanitizeLegacyProperties logs already carries those
     * values.
     */
    private static final List<Prop> SERVER_PROPS = List.of(
            Prop.of("id", Kind.STRING),
            Prop.of("logicalName", Kind.STRING),
            Prop.of("IP", Kind.STRING),
            Prop.of("port", Kind.STRING),
            Prop.of("user", Kind.STRING),
            Prop.of("passwd", Kind.STRING),
            Prop.of("pwdIsEncoded", Kind.BOOLEAN),
            Prop.of("passwordScheme", Kind.STRING),
            Prop.of("defaultNamespace", Kind.STRING),
            Prop.of("loginTimeout", Kind.INT),
            Prop.of("showSystemsObjects", Kind.BOOLEAN),
            Prop.of("showSystemsNamespaces", Kind.BOOLEAN),
            Prop.of("serverversion", Kind.STRING),
            Prop.of("versionInfo", Kind.STRING),
            Prop.of("cachetimestamp", Kind.DATE_MILLIS),
            Prop.of("webserver", Kind.STRING),
            Prop.of("webserverport", Kind.STRING),
            Prop.of("webUrlFromCache", Kind.STRING),
            Prop.of("driverVersion", Kind.STRING),
            Prop.of("driverClassName", Kind.STRING),
            Prop.of("driverPrefix", Kind.STRING),
            Prop.of("createHelperClassesOnServer", Kind.BOOLEAN),
            Prop.of("JDBCConnection", Kind.BOOLEAN),
            Prop.of("jdbcUrl", Kind.STRING),
            Prop.of("dontUseSYSNamespaces", Kind.BOOLEAN),
            Prop.of("imagepath", Kind.STRING),
            Prop.of("properties", Kind.STRING_MAP),
            Prop.of("cachingStrategy", Kind.ENUM_NAME),
            Prop.of("useRemoteNamespaces", Kind.BOOLEAN),
            Prop.of("checkNamespacesAvailability", Kind.BOOLEAN),
            Prop.of("tlsMode", Kind.ENUM_NAME),
            Prop.of("tlsTrustServerCertificate", Kind.BOOLEAN),
            Prop.of("tlsHostNameInCertificate", Kind.STRING),
            Prop.of("tlsConfigName", Kind.STRING),
            Prop.of("webserverUseHttps", Kind.BOOLEAN),
            Prop.of("webserverConfigured", Kind.BOOLEAN),
            Prop.of("production", Kind.BOOLEAN),
            Prop.of("readOnly", Kind.BOOLEAN),
            Prop.of("neverSavePassword", Kind.BOOLEAN),
            Prop.of("cloudTarget", Kind.ENUM_NAME),
            Prop.of("azureAuthMode", Kind.ENUM_NAME),
            Prop.of("environment", Kind.ENUM_NAME),
            Prop.of("environmentFromSystemMode", Kind.BOOLEAN),
            Prop.of("detectedSystemMode", Kind.STRING),
            Prop.of("aiAllowSendSchema", Kind.BOOLEAN),
            Prop.of("aiIncludeLiterals", Kind.BOOLEAN));

    /**
     * Sessions nest through the sessions entry, which is a List rather than an array; that is why
     * it is BEAN_LIST and uses the List-based captureAll and materializeList.
     */
    private static final List<Prop> SESSION_PROPS = List.of(
            Prop.of("firstVisibleLine", Kind.STRING),
            Prop.of("filepath", Kind.STRING),
            Prop.of("backupFilePath", Kind.STRING),
            Prop.of("originalFileLastModifTimestamp", Kind.STRING),
            Prop.of("connectionName", Kind.STRING),
            Prop.of("connectionId", Kind.STRING),
            Prop.of("namespace", Kind.STRING),
            Prop.of("sessions", Kind.BEAN_LIST, CLASS_SESSION));

    /**
     * Eigenschaften je Klasse, die bewusst nicht persistiert werden.
     */
    private static final Map<String, List<String>> IGNORED_SERVER_PROPS = Map.of(
            CLASS_SERVER, List.of("namespaces", "subDriverPrefixes"));

    /**
     * type is kept as an enum name and rebuilt by AiProvider.typeOf in write; read returns null
     * when no type is set, so capture leaves it out.
     */
    private static final List<Prop> AI_PROVIDER_PROPS = List.of(
            Prop.of("id", Kind.STRING),
            Prop.of("type", Kind.ENUM_NAME),
            Prop.of("label", Kind.STRING),
            Prop.of("model", Kind.STRING),
            Prop.of("baseUrl", Kind.STRING),
            Prop.of("apiKeyValue", Kind.STRING),
            Prop.of("apiKeyScheme", Kind.STRING));

    /**
     * Map.of defines no iteration order, which does not matter here because this map is only used
     * for lookups and to build INDEX; property order comes from the lists themselves, which
     * propsOf returns directly.
     */
    private static final Map<String, List<Prop>> BY_CLASS = Map.of(
            CLASS_PREFS, PREFS_PROPS,
            CLASS_GROUP, GROUP_PROPS,
            CLASS_SERVER, SERVER_PROPS,
            CLASS_SESSION, SESSION_PROPS,
            CLASS_AI_PROVIDER, AI_PROVIDER_PROPS);

    /**
     * Declared after BY_CLASS on purpose: static initialisers run in textual order, and buildIndex
     * would otherwise see BY_CLASS as null.
     */
    private static final Map<String, Map<String, Prop>> INDEX = buildIndex();

    /**
     * Builds a map from property name to Prop for each class so that prop() needs no list scan;
     * both levels are wrapped unmodifiable. If a class listed a name twice, only the last Prop
     * would be kept.
     */
    private static Map<String, Map<String, Prop>> buildIndex() {
        Map<String, Map<String, Prop>> index = new HashMap<>();
        for (Map.Entry<String, List<Prop>> entry : BY_CLASS.entrySet()) {
            Map<String, Prop> props = new HashMap<>();
            for (Prop prop : entry.getValue()) {
                props.put(prop.name, prop);
            }
            index.put(entry.getKey(), Collections.unmodifiableMap(props));
        }
        return Collections.unmodifiableMap(index);
    }

    private ConfigBeans() {
    }

    /**
     * Only the five class names registered in BY_CLASS count as known; newBean accepts exactly the
     * same five.
     */
    static boolean isKnownClass(String className) {
        return BY_CLASS.containsKey(className);
    }

    /**
     * Returns an empty list for an unknown class, so capturing an unknown class name yields an
     * empty Node instead of failing.
     */
    static List<Prop> propsOf(String className) {
        List<Prop> props = BY_CLASS.get(className);
        return props == null ? List.of() : props;
    }

    /**
     * Returns null both for an unknown class and for an unknown property of a known class; the
     * caller cannot tell these two cases apart.
     */
    static Prop prop(String className, String propName) {
        Map<String, Prop> props = INDEX.get(className);
        return props == null ? null : props.get(propName);
    }

    /**
     * Prueft, ob eine Eigenschaft bewusst nicht persistiert wird.
     */
    static boolean isIgnoredProp(String className, String propName) {
        // Only the server class has an entry, so this returns false for every other class.
        List<String> ignored = IGNORED_SERVER_PROPS.get(className);
        return ignored != null && ignored.contains(propName);
    }

    // ---- Bean-Erzeugung ----

    static Object newBean(String className) {
        // Each call returns a new bean carrying its own defaults, which both materialize and
        // defaultOf rely on.
        return switch (className) {
            case CLASS_PREFS -> new UserPreferences();
            case CLASS_GROUP -> new Group();
            case CLASS_SERVER -> new Server();
            case CLASS_SESSION -> new Session();
            case CLASS_AI_PROVIDER -> new AiProvider();
            // An unknown name fails here, so materialize throws for any Node whose className is
            // not one of the five constants.
            default -> throw new IllegalArgumentException("Unbekannte Konfigurationsklasse: " + className);
        };
    }

    /**
     * Liefert den Fabrikstandard einer Eigenschaft, gelesen aus einem
     * frisch erzeugten Bean - so muss keine eigene Wertetabelle gepflegt
     * werden.
     */
    static Object defaultOf(String className, String propName) {
        // The default comes back in the form capture stores: a Date as a millisecond Long, an enum
        // as its name, and a bean array as a List of Node or null.
        return read(newBean(className), propName);
    }

    // ---- Lesen (Bean -> Wert) ----

    static Object read(Object o, String prop) {
        // Dispatches first on the bean's runtime type and then on the property name. A name the
        // chosen branch does not handle leaves the switch via break and reaches the exception at
        // the end, as do a null bean and any unregistered type.
        if (o instanceof UserPreferences prefs) {
            switch (prop) {
                case "groups" :
                    return captureAll(prefs.getGroups(), CLASS_GROUP);
                case "showAnimation" :
                    return prefs.getShowAnimation();
                case "neverSavePasswordByDefault" :
                    return prefs.isNeverSavePasswordByDefault();
                case "aiProviders" :
                    return captureAll(prefs.getAiProviders(), CLASS_AI_PROVIDER);
                case "activeAiProviderId" :
                    return prefs.getActiveAiProviderId();
                default :
                    break;
            }
        } else if (o instanceof Group g) {
            switch (prop) {
                case "groupName" :
                    return g.getGroupName();
                case "servers" :
                    return captureAll(g.getServers(), CLASS_SERVER);
                case "groups" :
                    return captureAll(g.getGroups(), CLASS_GROUP);
                default :
                    break;
            }
        } else if (o instanceof Server s) {
            switch (prop) {
                case "id" :
                    return s.getId();
                case "logicalName" :
                    return s.getLogicalName();
                case "IP" :
                    return s.getIP();
                case "port" :
                    return s.getPort();
                case "user" :
                    return s.getUser();
                case "passwd" :
                    return s.getPasswd();
                case "pwdIsEncoded" :
                    return s.isPwdIsEncoded();
                case "passwordScheme" :
                    return s.getPasswordScheme();
                case "defaultNamespace" :
                    return s.getDefaultNamespace();
                case "loginTimeout" :
                    return s.getLoginTimeout();
                case "showSystemsObjects" :
                    return s.isShowSystemsObjects();
                case "showSystemsNamespaces" :
                    return s.isShowSystemsNamespaces();
                case "serverversion" :
                    return s.getServerversion();
                case "versionInfo" :
                    return s.getVersionInfo();
                case "cachetimestamp" :
                    // A Date is reduced to epoch milliseconds; for example, one second after the
                    // epoch gives 1000L, and write rebuilds the Date from that number.
                    return s.getCachetimestamp() == null ? null : s.getCachetimestamp().getTime();
                case "webserver" :
                    return s.getWebserver();
                case "webserverport" :
                    return s.getWebserverport();
                case "webserverConfigured" :
                    // Stored under the name webserverConfigured but read from the
                    // confirmed-by-user flag; write uses the matching setter, so the value
                    // round-trips.
                    return s.isWebserverConfirmedByUser();
                case "webUrlFromCache" :
                    return s.getWebUrlFromCache();
                case "driverVersion" :
                    return s.getDriverVersion();
                case "driverClassName" :
                    return s.getDriverClassName();
                case "driverPrefix" :
                    return s.getDriverPrefix();
                case "createHelperClassesOnServer" :
                    return s.isCreateHelperClassesOnServer();
                case "JDBCConnection" :
                    return s.isJDBCConnection();
                case "jdbcUrl" :
                    return s.getJdbcUrl();
                case "dontUseSYSNamespaces" :
                    return s.isDontUseSYSNamespaces();
                case "imagepath" :
                    return s.getImagepath();
                case "properties" :
                    return toStringMap(s.getProperties());
                case "cachingStrategy" :
                    // Stored by name(); write converts the name back with CachingStrategy.valueOf,
                    // which throws IllegalArgumentException for a name the enum does not contain.
                    return s.getCachingStrategy() == null ? null : s.getCachingStrategy().name();
                case "useRemoteNamespaces" :
                    return s.useRemoteNamespaces();
                case "checkNamespacesAvailability" :
                    return s.checkNamespacesAvailability();
                case "tlsMode" :
                    // There is no null check here, unlike for cachingStrategy, so getTlsMode must
                    // return a value; cloudTarget, azureAuthMode and environment have the same
                    // requirement.
                    return s.getTlsMode().name();
                case "tlsTrustServerCertificate" :
                    return s.isTlsTrustServerCertificate();
                case "tlsHostNameInCertificate" :
                    return s.getTlsHostNameInCertificate();
                case "tlsConfigName" :
                    return s.getTlsConfigName();
                case "webserverUseHttps" :
                    return s.isWebserverUseHttps();
                case "production" :
                    // Read from the classification getter but written back through setProduction,
                    // so the stored value is whatever isProductionClassified reports.
                    return s.isProductionClassified();
                case "readOnly" :
                    return s.getReadOnlyOverride();
                case "neverSavePassword" :
                    return s.isNeverSavePassword();
                case "cloudTarget" :
                    return s.getCloudTarget().name();
                case "azureAuthMode" :
                    return s.getAzureAuthMode().name();
                case "environment" :
                    return s.getEnvironment().name();
                case "environmentFromSystemMode" :
                    return s.isEnvironmentFromSystemMode();
                case "detectedSystemMode" :
                    return s.getDetectedSystemMode();
                case "aiAllowSendSchema" :
                    return s.isAiAllowSendSchema();
                case "aiIncludeLiterals" :
                    return s.isAiIncludeLiterals();
                // read accepts namespaces and returns null, but the name is not in SERVER_PROPS,
                // so capture never asks for it.
                case "namespaces" :
                    // Nicht persistiert (s. IGNORED_SERVER_PROPS).
                    return null;
                default :
                    break;
            }
        } else if (o instanceof Session se) {
            switch (prop) {
                case "firstVisibleLine" :
                    return se.getFirstVisibleLine();
                case "filepath" :
                    return se.getFilepath();
                case "backupFilePath" :
                    return se.getBackupFilePath();
                case "originalFileLastModifTimestamp" :
                    return se.getOriginalFileLastModifTimestamp();
                case "connectionName" :
                    return se.getConnectionName();
                case "connectionId" :
                    return se.getConnectionId();
                case "namespace" :
                    return se.getNamespace();
                case "sessions" :
                    return captureAll(se.getSessions(), CLASS_SESSION);
                default :
                    break;
            }
        } else if (o instanceof AiProvider p) {
            switch (prop) {
                case "id" :
                    return p.getId();
                case "type" :
                    return p.getType() == null ? null : p.getType().name();
                case "label" :
                    return p.getLabel();
                case "model" :
                    return p.getModel();
                case "baseUrl" :
                    return p.getBaseUrl();
                case "apiKeyValue" :
                    return p.getApiKeyValue();
                case "apiKeyScheme" :
                    return p.getApiKeyScheme();
                default :
                    break;
            }
        }
        // Reached for any property name the matching branch does not know, and for null or
        // unregistered beans; the message gives the bean's runtime class or "null".
        throw new IllegalArgumentException("Unbekannte Eigenschaft '" + prop + "' fuer "
                + (o == null ? "null" : o.getClass().getName()));
    }

    // ---- Schreiben (Wert -> Bean) ----

    static void write(Object o, String prop, Object value) {
        // This early return means null never reaches a setter. A Node without an entry leaves the
        // fresh bean's default in place, and a null value passes silently even when the property
        // name is unknown.
        if (value == null) {
            // Nullwerte werden nicht geschrieben (auch nicht bei primitiven
            // Settern) - der Standardwert des Beans bleibt erhalten.
            return;
        }
        if (o instanceof UserPreferences prefs) {
            switch (prop) {
                case "groups" :
                    // A bean-array value must be a List of Node: a value that is not a List fails
                    // at this cast, and a list holding other elements fails with
                    // ClassCastException inside the materialize helper.
                    prefs.setGroups(materializeGroups((List<Node>) value));
                    return;
                case "showAnimation" :
                    prefs.setShowAnimation(asBoolean(value));
                    return;
                case "neverSavePasswordByDefault" :
                    prefs.setNeverSavePasswordByDefault(asBoolean(value));
                    return;
                case "aiProviders" :
                    prefs.setAiProviders(materializeAiProviders((List<Node>) value));
                    return;
                case "activeAiProviderId" :
                    prefs.setActiveAiProviderId(asString(value));
                    return;
                default :
                    break;
            }
        } else if (o instanceof Group g) {
            switch (prop) {
                case "groupName" :
                    g.setGroupName(asString(value));
                    return;
                case "servers" :
                    g.setServers(materializeServers((List<Node>) value));
                    return;
                case "groups" :
                    g.setGroups(materializeGroups((List<Node>) value));
                    return;
                default :
                    break;
            }
        } else if (o instanceof Server s) {
            switch (prop) {
                case "id" :
                    s.setId(asString(value));
                    return;
                case "logicalName" :
                    s.setLogicalName(asString(value));
                    return;
                case "IP" :
                    s.setIP(asString(value));
                    return;
                case "port" :
                    s.setPort(asString(value));
                    return;
                case "user" :
                    s.setUser(asString(value));
                    return;
                case "passwd" :
                    s.setPasswd(asString(value));
                    return;
                case "pwdIsEncoded" :
                    s.setPwdIsEncoded(asBoolean(value));
                    return;
                case "passwordScheme" :
                    s.setPasswordScheme(asString(value));
                    return;
                case "defaultNamespace" :
                    s.setDefaultNamespace(asString(value));
                    return;
                case "loginTimeout" :
                    s.setLoginTimeout(asInt(value));
                    return;
                case "showSystemsObjects" :
                    s.setShowSystemsObjects(asBoolean(value));
                    return;
                case "showSystemsNamespaces" :
                    s.setShowSystemsNamespaces(asBoolean(value));
                    return;
                case "serverversion" :
                    s.setServerversion(asString(value));
                    return;
                case "versionInfo" :
                    s.setVersionInfo(asString(value));
                    return;
                case "cachetimestamp" :
                    // Expects epoch milliseconds as a Number; asLong turns any other type into 0,
                    // which gives a Date at the epoch rather than an error.
                    s.setCachetimestamp(new Date(asLong(value)));
                    return;
                case "webserver" :
                    s.setWebserver(asString(value));
                    return;
                case "webserverport" :
                    s.setWebserverport(asString(value));
                    return;
                case "webserverConfigured" :
                    s.setWebserverConfirmedByUser(asBoolean(value));
                    return;
                case "webUrlFromCache" :
                    s.setWebUrlFromCache(asString(value));
                    return;
                case "driverVersion" :
                    s.setDriverVersion(asString(value));
                    return;
                case "driverClassName" :
                    s.setDriverClassName(asString(value));
                    return;
                case "driverPrefix" :
                    s.setDriverPrefix(asString(value));
                    return;
                case "createHelperClassesOnServer" :
                    s.setCreateHelperClassesOnServer(asBoolean(value));
                    return;
                case "JDBCConnection" :
                    s.setJDBCConnection(asBoolean(value));
                    return;
                case "jdbcUrl" :
                    s.setJdbcUrl(asString(value));
                    return;
                case "dontUseSYSNamespaces" :
                    s.setDontUseSYSNamespaces(asBoolean(value));
                    return;
                case "imagepath" :
                    s.setImagepath(asString(value));
                    return;
                case "useRemoteNamespaces" :
                    s.setUseRemoteNamespaces(asBoolean(value));
                    return;
                case "checkNamespacesAvailability" :
                    s.setCheckNamespacesAvailability(asBoolean(value));
                    return;
                case "tlsTrustServerCertificate" :
                    s.setTlsTrustServerCertificate(asBoolean(value));
                    return;
                case "tlsHostNameInCertificate" :
                    s.setTlsHostNameInCertificate(asString(value));
                    return;
                case "tlsConfigName" :
                    s.setTlsConfigName(asString(value));
                    return;
                case "webserverUseHttps" :
                    s.setWebserverUseHttps(asBoolean(value));
                    return;
                case "production" :
                    s.setProduction(asBoolean(value));
                    return;
                case "readOnly" :
                    s.setReadOnlyOverride(asBoolean(value));
                    return;
                case "neverSavePassword" :
                    s.setNeverSavePassword(asBoolean(value));
                    return;
                case "environment" :
                    // These enum names go through lookup methods on Server (and AiProvider for
                    // type) instead of valueOf, so those methods decide what an unknown name
                    // becomes.
                    s.setEnvironment(Server.environmentOf(asString(value)));
                    return;
                case "environmentFromSystemMode" :
                    s.setEnvironmentFromSystemMode(asBoolean(value));
                    return;
                case "detectedSystemMode" :
                    s.setDetectedSystemMode(asString(value));
                    return;
                case "aiAllowSendSchema" :
                    s.setAiAllowSendSchema(asBoolean(value));
                    return;
                case "aiIncludeLiterals" :
                    s.setAiIncludeLiterals(asBoolean(value));
                    return;
                case "tlsMode" :
                    s.setTlsMode(Server.tlsModeOf(asString(value)));
                    return;
                case "cloudTarget" :
                    s.setCloudTarget(Server.cloudTargetOf(asString(value)));
                    return;
                case "azureAuthMode" :
                    s.setAzureAuthMode(Server.azureAuthModeOf(asString(value)));
                    return;
                case "namespaces" :
                    // Nicht persistiert (s. IGNORED_SERVER_PROPS); ein Wert
                    // wird stillschweigend verworfen.
                    return;
                case "properties" :
                    // A fresh Properties is filled from the stored map; because Properties is a
                    // Hashtable, a null key or value in that map throws NullPointerException.
                    Properties properties = new Properties();
                    properties.putAll((Map<String, String>) value);
                    // Altlasten-Bereinigung: entfernt Zugangsdaten und
                    // 'encrypt' aus den geladenen Properties.
                    sanitizeLegacyProperties(properties, s);
                    // Set only after sanitizing, so the bean never holds the removed legacy keys.
                    s.setProperties(properties);
                    return;
                case "cachingStrategy" :
                    s.setCachingStrategy(Server.CachingStrategy.valueOf(asString(value)));
                    return;
                default :
                    break;
            }
        } else if (o instanceof Session se) {
            switch (prop) {
                case "firstVisibleLine" :
                    se.setFirstVisibleLine(asString(value));
                    return;
                case "filepath" :
                    se.setFilepath(asString(value));
                    return;
                case "backupFilePath" :
                    se.setBackupFilePath(asString(value));
                    return;
                case "originalFileLastModifTimestamp" :
                    se.setOriginalFileLastModifTimestamp(asString(value));
                    return;
                case "connectionName" :
                    se.setConnectionName(asString(value));
                    return;
                case "connectionId" :
                    se.setConnectionId(asString(value));
                    return;
                case "namespace" :
                    se.setNamespace(asString(value));
                    return;
                case "sessions" :
                    // Nested sessions are rebuilt recursively, and each list element becomes a new
                    // Session through materialize.
                    se.setSessions(materializeList((List<Node>) value));
                    return;
                default :
                    break;
            }
        } else if (o instanceof AiProvider p) {
            switch (prop) {
                case "id" :
                    p.setId(asString(value));
                    return;
                case "type" :
                    p.setType(AiProvider.typeOf(asString(value)));
                    return;
                case "label" :
                    p.setLabel(asString(value));
                    return;
                case "model" :
                    p.setModel(asString(value));
                    return;
                case "baseUrl" :
                    p.setBaseUrl(asString(value));
                    return;
                case "apiKeyValue" :
                    p.setApiKeyValue(asString(value));
                    return;
                case "apiKeyScheme" :
                    p.setApiKeyScheme(asString(value));
                    return;
                default :
                    break;
            }
        }
        // Mirrors the fallback in read: a name with no setter case in the branch for the bean's
        // type ends up here.
        throw new IllegalArgumentException("Unbekannte Eigenschaft '" + prop + "' fuer "
                + (o == null ? "null" : o.getClass().getName()));
    }

    /**
     * Entfernt Altlast-Eintraege aus Server-{@code properties}:
     *
     * <ul>
     *   <li>{@code user} / {@code password} / {@code passwd}</li>
     *   <li>{@code encrypt}</li>
     * </ul>
     *
     * <p>Je Gruppe wird hoechstens eine Warnung protokolliert (nie die
     * Werte selbst).</p>
     */
    private static void sanitizeLegacyProperties(Properties properties, Server server) {
        // The credential keys are removed in one call, so a single warning covers all of them, and
        // only key names plus a redacted server description are logged. For example, {user=a,
        // password=b, encrypt=true} logs [user, password] here and a second warning for encrypt
        // below.
        List<String> removed = removeKeys(properties, "user", "password", "passwd");
        if (removed != null) {
            LOG.warn("Server-Properties bereinigt ({}): Altlast-Zugangsdaten entfernt {} - Werte werden nicht protokolliert, siehe Issue #1000.",
                    Redact.server(server), removed);
        }
        // encrypt is removed in a separate call so that it gets its own warning with its own
        // message.
        List<String> encrypt = removeKeys(properties, "encrypt");
        if (encrypt != null) {
            LOG.warn("Server-Properties bereinigt ({}): Altlast 'encrypt' entfernt - die TLS-Entscheidung liegt jetzt beim TLS-Reiter (Treibervorgabe), siehe Issue #1000.",
                    Redact.server(server));
        }
    }

    /** Entfernt existierende Keys und meldet, welche es tatsaechlich waren
     * ({@code null}, wenn keiner vorhanden war).
     */
    private static List<String> removeKeys(Properties properties, String... keys) {
        // Stays null until the first key is actually found, so callers test for null instead of
        // emptiness and no list is allocated when nothing was removed.
        List<String> removed = null;
        for (String key : keys) {
            // Properties.remove returns the previous value, so a non-null result means the key
            // existed; the reported names keep the order of the arguments.
            if (properties.remove(key) != null) {
                if (removed == null) {
                    removed = new ArrayList<>();
                }
                removed.add(key);
            }
        }
        return removed;
    }

    // ---- Materialisieren (Knoten -> Bean) ----

    static Object materialize(Node node) {
        // Creates the bean first so all defaults are in place, then applies the entries in the
        // Node's insertion order. A null value is skipped by write, and an unknown name throws.
        Object o = newBean(node.className);
        for (Map.Entry<String, Object> entry : node.props.entrySet()) {
            write(o, entry.getKey(), entry.getValue());
        }
        return o;
    }

    // ---- Erfassen (Bean -> Knoten) ----

    static Node capture(Object o, String className) {
        Node node = new Node(className);
        // Walks the declared Prop list rather than the bean, so only the listed properties are
        // captured, and in list order.
        for (Prop prop : propsOf(className)) {
            Object v = read(o, prop.name);
            // Null results are left out, so a captured Node holds only values that are set.
            if (v != null) {
                node.props.put(prop.name, v);
            }
        }
        return node;
    }

    // ---- Bean-Array/Liste <-> Knoten ----

    private static Group[] materializeGroups(List<Node> nodes) {
        // The array length equals the node count and positions are kept, so element order survives
        // a capture and materialize round trip. The cast throws ClassCastException if a Node names
        // a different class.
        Group[] out = new Group[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            out[i] = (Group) materialize(nodes.get(i));
        }
        return out;
    }

    private static Server[] materializeServers(List<Node> nodes) {
        Server[] out = new Server[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            out[i] = (Server) materialize(nodes.get(i));
        }
        return out;
    }

    private static AiProvider[] materializeAiProviders(List<Node> nodes) {
        AiProvider[] out = new AiProvider[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            out[i] = (AiProvider) materialize(nodes.get(i));
        }
        return out;
    }

    private static List<Session> materializeList(List<Node> nodes) {
        // Works like the array helpers but builds a mutable ArrayList for setSessions.
        List<Session> out = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            out.add((Session) materialize(node));
        }
        return out;
    }

    /**
     * Erfasst ein Bean-Array als Knotenliste. {@code null} bleibt
     * {@code null} (nicht gesetzte Eigenschaften werden nicht geschrieben).
     */
    private static List<Node> captureAll(Object[] beans, String className) {
        // A null array stays null, so capture drops the property. An empty array gives an empty
        // list, which is stored and later materialized as an empty array.
        if (beans == null) {
            return null;
        }
        List<Node> out = new ArrayList<>(beans.length);
        for (Object bean : beans) {
            out.add(capture(bean, className));
        }
        return out;
    }

    /**
     * Erfasst eine Bean-Liste als Knotenliste ({@code null} bleibt
     * {@code null}).
     */
    private static List<Node> captureAll(List<?> beans, String className) {
        if (beans == null) {
            return null;
        }
        List<Node> out = new ArrayList<>(beans.size());
        for (Object bean : beans) {
            out.add(capture(bean, className));
        }
        return out;
    }

    // ---- Map-Konvertierungen ----

    /**
     * Kopiert die Properties in eine geordnete String-Map
     * ({@code null} bleibt {@code null}).
    */
    private static Map<String, String> toStringMap(Properties properties) {
        // stringPropertyNames also returns entries from the Properties defaults chain and skips
        // any entry whose key or value is not a String, so such entries never reach the Node.
        if (properties == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }

    /**
     * Kopiert die Map unveraendert ({@code null} bleibt {@code null}).
    */
    private static Map<String, String> toStringMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        return new LinkedHashMap<>(map);
    }

    // ---- Wertkonvertierungen ----

    static String asString(Object value) {
        // A non-string is converted with String.valueOf; for example, the Integer 42 becomes "42".
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    static boolean asBoolean(Object value) {
        // A Boolean is used as it is. Anything else is parsed from its string form, so only "true"
        // in any letter case gives true, while "yes" or 1 gives false.
        return value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value));
    }

    static int asInt(Object value) {
        // Only Numbers are converted: the string "30" gives 0, and a Long outside the int range is
        // truncated by intValue.
        return value instanceof Number n ? n.intValue() : 0;
    }

    static long asLong(Object value) {
        // Follows the same rule as asInt: any value that is not a Number becomes 0L.
        return value instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * Serialisierte Form einer Bean-Instanz: der Klassenname plus eine Map von
     * Eigenschaftsname auf serialisierbaren Wert. Verschachtelte Beans sind selbst
     * {@code Node}, Listen verschachtelter Beans sind {@code List<Node>}.
     * Eigenschaften mit {@code null}-Wert bleiben weg.
     */
    static final class Node {
        /**
         * Must be one of the five class constants for materialize to succeed.
         */
        final String className;
        /**
         * Insertion-ordered, so the order in which capture added values is the order in which
         * materialize writes them back; each value is whatever read returned for that property.
         */
        final Map<String, Object> props = new LinkedHashMap<>();

        Node(String className) {
            this.className = className;
        }
    }
}
