/*
 * Maps four configuration bean types to property tables and converts live beans to and from Node
 * trees of plain values. capture walks a class's table in order, calls read for each name and
 * keeps the non-null results; nested bean arrays and session lists become lists of Nodes through
 * recursion. materialize reverses this: it creates a fresh bean with newBean and passes each
 * stored entry to write, which converts loose values with the as helpers. defaultOf reads one
 * property from a brand-new bean, so every default equals what the constructor sets. The tables,
 * the per-name index and the ignore list are static and unmodifiable once the class has been
 * initialized.
 */
package de.melbedor.cachemonitor.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Eigenschaftstabellen der Konfigurations-Beans (UserPreferences, Group, Server, Session).
 *
 * <p>Jedes {@link Prop} beschreibt eine einzelne Eigenschaft; gelesen wird ueber
 * {@link #read}, geschrieben ueber {@link #write}, der Vorgabewert kommt aus
 * {@link #defaultOf}.
 */
final class ConfigBeans {

    /**
     * Fully qualified names that serve as keys in every table below and as Node.className; the
     * switch in newBean matches on these exact strings.
     */
    static final String CLASS_PREFS = "de.melbedor.cachemonitor.config.UserPreferences";
    static final String CLASS_GROUP = "de.melbedor.cachemonitor.config.Group";
    static final String CLASS_SERVER = "de.melbedor.cachemonitor.config.Server";
    static final String CLASS_SESSION = "de.melbedor.cachemonitor.config.Session";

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
         * Name as used by the switch cases in read and write and as the key in Node.props; a table
         * name without a matching case in read makes capture throw IllegalArgumentException.
         */
        final String name;
        /**
         * Describes how the value is stored; the conversions in read and write are chosen by
         * property name, not by this field.
         */
        final Kind kind;
        /** Nicht-null fuer BEAN_ARRAY und BEAN_LIST. */
        final String elementClass;

        private Prop(String name, Kind kind, String elementClass) {
            this.name = name;
            this.kind = kind;
            this.elementClass = elementClass;
        }

        /**
         * Factory for the scalar kinds, leaving elementClass null.
         */
        static Prop of(String name, Kind kind) {
            return new Prop(name, kind, null);
        }

        /**
         * Factory for the nested-bean kinds; read and write pass the matching class constant to
         * captureAll directly rather than reading it from here.
         */
        static Prop of(String name, Kind kind, String elementClass) {
            return new Prop(name, kind, elementClass);
        }
    }

    /**
     * Table order is the order in which capture copies properties into a Node, and so the order of
     * the stored map.
     */
    private static final List<Prop> PREFS_PROPS = List.of(
            Prop.of("groups", Kind.BEAN_ARRAY, CLASS_GROUP),
            Prop.of("showAnimation", Kind.BOOLEAN),
            Prop.of("neverSavePasswordByDefault", Kind.BOOLEAN));

    /**
     * groups refers back to this class, so nested groups are captured and materialized
     * recursively; the bean graph must be a tree, because a group reachable from itself would
     * recurse until the stack overflows.
     */
    private static final List<Prop> GROUP_PROPS = List.of(
            Prop.of("groupName", Kind.STRING),
            Prop.of("servers", Kind.BEAN_ARRAY, CLASS_SERVER),
            Prop.of("groups", Kind.BEAN_ARRAY, CLASS_GROUP));

    /**
     * Names whose getter or setter differs, such as webserverConfigured, production and readOnly,
     * are mapped inside read and write; namespaces and subDriverPrefixes are absent here and
     * listed in IGNORED_SERVER_PROPS instead.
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
            Prop.of("detectedSystemMode", Kind.STRING));

    /**
     * sessions nests Session inside Session as a List rather than an array, so it goes through the
     * List overload of captureAll and through materializeList.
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

    /** Eigenschaften je Klasse, die bewusst nicht gespeichert werden. */
    private static final Map<String, List<String>> IGNORED_SERVER_PROPS =
            Map.of(CLASS_SERVER, List.of("namespaces", "subDriverPrefixes"));

    /** Jeder Konfigurationsklassenname mit seiner Eigenschaftstabelle (unveraenderlich). */
    private static final Map<String, List<Prop>> BY_CLASS = Map.of(
            CLASS_PREFS, PREFS_PROPS,
            CLASS_GROUP, GROUP_PROPS,
            CLASS_SERVER, SERVER_PROPS,
            CLASS_SESSION, SESSION_PROPS);

    /**
     * Must stay declared after BY_CLASS: static fields initialize in text order, and buildIndex
     * reads BY_CLASS, which would still be null if this line came first.
     */
    private static final Map<String, Map<String, Prop>> INDEX = buildIndex();

    /**
     * Turns each table into a name-to-Prop map for direct lookups; if a table listed a name twice,
     * the later Prop would replace the earlier one here, while propsOf would still return both.
     */
    private static Map<String, Map<String, Prop>> buildIndex() {
        Map<String, Map<String, Prop>> result = new HashMap<>();
        for (Map.Entry<String, List<Prop>> entry : BY_CLASS.entrySet()) {
            Map<String, Prop> byName = new HashMap<>();
            for (Prop prop : entry.getValue()) {
                byName.put(prop.name, prop);
            }
            result.put(entry.getKey(), Collections.unmodifiableMap(byName));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * No instances; every member is static.
     */
    private ConfigBeans() {
    }

    /** {@code true}, wenn {@code className} ein bekannter Konfigurations-Bean ist. */
    static boolean isKnownClass(String className) {
        // True only for the four CLASS_ constants; a null className throws NullPointerException,
        // because maps built by Map.of reject null lookups.
        return BY_CLASS.containsKey(className);
    }

    /** Die Eigenschaftstabelle von {@code className} (leer, wenn unbekannt). */
    static List<Prop> propsOf(String className) {
        List<Prop> props = BY_CLASS.get(className);
        // An unknown name yields an empty list, so capture then returns a Node with no properties
        // instead of failing.
        return props == null ? List.of() : props;
    }

    /** Die Eigenschaft {@code name} von {@code className} oder {@code null}. */
    static Prop prop(String className, String name) {
        Map<String, Prop> byName = INDEX.get(className);
        // Null when either the class or the property name is unknown; INDEX wraps HashMaps, so a
        // null className also just gives null here.
        return byName == null ? null : byName.get(name);
    }

    /**
     * {@code true}, wenn {@code propName} von {@code className} absichtlich
     * verworfen wird (siehe {@link #IGNORED_SERVER_PROPS}).
     */
    static boolean isIgnoredProp(String className, String propName) {
        List<String> ignored = IGNORED_SERVER_PROPS.get(className);
        // Only Server has an entry, so the result is false for the other three classes.
        return ignored != null && ignored.contains(propName);
    }

    // ------------------------------------------------------------------
    // Live-Beans anlegen und lesen/schreiben
    // ------------------------------------------------------------------

    /** Eine frische (Vorgabe-)Instanz des Bean-Typs {@code className}. */
    static Object newBean(String className) {
        // Returns the state left by the no-argument constructor; a name outside the four constants
        // throws IllegalArgumentException, and a null name throws NullPointerException from the
        // string switch.
        switch (className) {
            case CLASS_PREFS:
                return new UserPreferences();
            case CLASS_GROUP:
                return new Group();
            case CLASS_SERVER:
                return new Server();
            case CLASS_SESSION:
                return new Session();
            default:
                throw new IllegalArgumentException("Unbekannte Konfigurationsklasse: " + className);
        }
    }

    /**
     * Der Vorgabewert der Eigenschaft {@code prop} von {@code className}: genau
     * das, was eine frische Instanz liefert.
     */
    static Object defaultOf(String className, String prop) {
        // Builds a new bean on every call and discards it after the read; a nested-bean property
        // comes back as a list of Nodes and cachetimestamp as a millisecond Long, and an unknown
        // property throws like read.
        return read(newBean(className), prop);
    }

    /** Liest die Eigenschaft {@code prop} von {@code bean} als serialisierbaren Wert. */
    static Object read(Object bean, String prop) {
        // Dispatches on the runtime type of bean, not on a class name, and returns boxed values;
        // for example, an int loginTimeout of 30 comes back as Integer 30. A null bean fails every
        // instanceof and reaches the exception below.
        if (bean instanceof UserPreferences p) {
            switch (prop) {
                // Nested groups become a list of Nodes; a null array gives null, which capture
                // then leaves out.
                case "groups": return captureAll(p.getGroups(), CLASS_GROUP);
                case "showAnimation": return p.getShowAnimation();
                case "neverSavePasswordByDefault": return p.isNeverSavePasswordByDefault();
                default: break;
            }
        } else if (bean instanceof Group g) {
            switch (prop) {
                case "groupName": return g.getGroupName();
                case "servers": return captureAll(g.getServers(), CLASS_SERVER);
                case "groups": return captureAll(g.getGroups(), CLASS_GROUP);
                default: break;
            }
        } else if (bean instanceof Server s) {
            switch (prop) {
                case "id": return s.getId();
                case "logicalName": return s.getLogicalName();
                case "IP": return s.getIP();
                case "port": return s.getPort();
                case "user": return s.getUser();
                case "passwd": return s.getPasswd();
                case "pwdIsEncoded": return s.isPwdIsEncoded();
                case "passwordScheme": return s.getPasswordScheme();
                case "defaultNamespace": return s.getDefaultNamespace();
                case "loginTimeout": return s.getLoginTimeout();
                case "showSystemsObjects": return s.isShowSystemsObjects();
                case "showSystemsNamespaces": return s.isShowSystemsNamespaces();
                case "serverversion": return s.getServerversion();
                case "versionInfo": return s.getVersionInfo();
                case "cachetimestamp":
                    // A Date is stored as epoch milliseconds; for example, a Date at 1000 ms
                    // becomes Long 1000, which write turns back with new Date(long).
                    return s.getCachetimestamp() == null ? null : s.getCachetimestamp().getTime();
                case "webserver": return s.getWebserver();
                case "webserverport": return s.getWebserverport();
                // The stored name webserverConfigured is read from isWebserverConfirmedByUser and
                // written through setWebserverConfirmedByUser.
                case "webserverConfigured": return s.isWebserverConfirmedByUser();
                case "webUrlFromCache": return s.getWebUrlFromCache();
                case "driverVersion": return s.getDriverVersion();
                case "driverClassName": return s.getDriverClassName();
                case "driverPrefix": return s.getDriverPrefix();
                case "createHelperClassesOnServer": return s.isCreateHelperClassesOnServer();
                case "JDBCConnection": return s.isJDBCConnection();
                case "jdbcUrl": return s.getJdbcUrl();
                case "dontUseSYSNamespaces": return s.isDontUseSYSNamespaces();
                case "imagepath": return s.getImagepath();
                // Copied into a new insertion-ordered map, so later changes to the bean's
                // properties do not alter an already captured value.
                case "properties": return toStringMap(s.getProperties());
                case "cachingStrategy":
                    // Enums are stored as name(); only cachingStrategy checks for null here, and a
                    // null is then left out of the Node.
                    return s.getCachingStrategy() == null ? null : s.getCachingStrategy().name();
                case "tlsMode": return s.getTlsMode().name();
                case "tlsTrustServerCertificate": return s.isTlsTrustServerCertificate();
                case "tlsHostNameInCertificate": return s.getTlsHostNameInCertificate();
                case "tlsConfigName": return s.getTlsConfigName();
                case "webserverUseHttps": return s.isWebserverUseHttps();
                // Stored as production but read through isProductionClassified, while write calls
                // setProduction; readOnly likewise maps to the override getter and setter.
                case "production": return s.isProductionClassified();
                case "readOnly": return s.getReadOnlyOverride();
                case "neverSavePassword": return s.isNeverSavePassword();
                case "cloudTarget": return s.getCloudTarget().name();
                case "azureAuthMode": return s.getAzureAuthMode().name();
                case "environment": return s.getEnvironment().name();
                case "environmentFromSystemMode": return s.isEnvironmentFromSystemMode();
                case "detectedSystemMode": return s.getDetectedSystemMode();
                // Absent from SERVER_PROPS, so capture never asks for this name; only a direct
                // read reaches this case.
                case "namespaces": return null; // wird bewusst nicht gespeichert
                default: break;
            }
        } else if (bean instanceof Session se) {
            switch (prop) {
                case "firstVisibleLine": return se.getFirstVisibleLine();
                case "filepath": return se.getFilepath();
                case "backupFilePath": return se.getBackupFilePath();
                case "originalFileLastModifTimestamp": return se.getOriginalFileLastModifTimestamp();
                case "connectionName": return se.getConnectionName();
                case "connectionId": return se.getConnectionId();
                case "namespace": return se.getNamespace();
                case "sessions": return captureAll(se.getSessions(), CLASS_SESSION);
                default: break;
            }
        }
        // Reached for any name not matched above or for a bean of another type; the message names
        // the bean class or null.
        throw new IllegalArgumentException("Unbekannte Eigenschaft '" + prop + "' fuer "
                + (bean == null ? "null" : bean.getClass().getName()));
    }

    /** Schreibt {@code value} in die Eigenschaft {@code prop} von {@code bean}. */
    static void write(Object bean, String prop, Object value) {
        // Because this check comes before any type test, a null value passes silently even for an
        // unknown property or a null bean.
        if (value == null) {
            // Ein null-Wert wird nicht geschrieben, der Bean behaelt seinen Vorgabewert.
            return;
        }
        if (bean instanceof UserPreferences p) {
            switch (prop) {
                // The unchecked cast trusts that the value is the list of Nodes produced by
                // captureAll; an element that is not a Node fails with ClassCastException inside
                // materializeGroups.
                case "groups": p.setGroups(materializeGroups((List<Node>) value)); return;
                case "showAnimation": p.setShowAnimation(asBoolean(value)); return;
                case "neverSavePasswordByDefault": p.setNeverSavePasswordByDefault(asBoolean(value)); return;
                default: break;
            }
        } else if (bean instanceof Group g) {
            switch (prop) {
                case "groupName": g.setGroupName(asString(value)); return;
                case "servers": g.setServers(materializeServers((List<Node>) value)); return;
                case "groups": g.setGroups(materializeGroups((List<Node>) value)); return;
                default: break;
            }
        } else if (bean instanceof Server s) {
            switch (prop) {
                case "id": s.setId(asString(value)); return;
                case "logicalName": s.setLogicalName(asString(value)); return;
                case "IP": s.setIP(asString(value)); return;
                case "port": s.setPort(asString(value)); return;
                case "user": s.setUser(asString(value)); return;
                case "passwd": s.setPasswd(asString(value)); return;
                case "pwdIsEncoded": s.setPwdIsEncoded(asBoolean(value)); return;
                case "passwordScheme": s.setPasswordScheme(asString(value)); return;
                case "defaultNamespace": s.setDefaultNamespace(asString(value)); return;
                // asInt turns any non-Number, including the string "30", into 0, so loginTimeout
                // must be stored as a Number to survive a round trip.
                case "loginTimeout": s.setLoginTimeout(asInt(value)); return;
                case "showSystemsObjects": s.setShowSystemsObjects(asBoolean(value)); return;
                case "showSystemsNamespaces": s.setShowSystemsNamespaces(asBoolean(value)); return;
                case "serverversion": s.setServerversion(asString(value)); return;
                case "versionInfo": s.setVersionInfo(asString(value)); return;
                // A non-Number value makes asLong return 0, which gives a Date at the epoch.
                case "cachetimestamp": s.setCachetimestamp(new Date(asLong(value))); return;
                case "webserver": s.setWebserver(asString(value)); return;
                case "webserverport": s.setWebserverport(asString(value)); return;
                case "webserverConfigured": s.setWebserverConfirmedByUser(asBoolean(value)); return;
                case "webUrlFromCache": s.setWebUrlFromCache(asString(value)); return;
                case "driverVersion": s.setDriverVersion(asString(value)); return;
                case "driverClassName": s.setDriverClassName(asString(value)); return;
                case "driverPrefix": s.setDriverPrefix(asString(value)); return;
                case "createHelperClassesOnServer": s.setCreateHelperClassesOnServer(asBoolean(value)); return;
                case "JDBCConnection": s.setJDBCConnection(asBoolean(value)); return;
                case "jdbcUrl": s.setJdbcUrl(asString(value)); return;
                case "dontUseSYSNamespaces": s.setDontUseSYSNamespaces(asBoolean(value)); return;
                case "imagepath": s.setImagepath(asString(value)); return;
                case "tlsTrustServerCertificate": s.setTlsTrustServerCertificate(asBoolean(value)); return;
                case "tlsHostNameInCertificate": s.setTlsHostNameInCertificate(asString(value)); return;
                case "tlsConfigName": s.setTlsConfigName(asString(value)); return;
                case "webserverUseHttps": s.setWebserverUseHttps(asBoolean(value)); return;
                case "production": s.setProduction(asBoolean(value)); return;
                case "readOnly": s.setReadOnlyOverride(asBoolean(value)); return;
                case "neverSavePassword": s.setNeverSavePassword(asBoolean(value)); return;
                // Enum-valued properties are rebuilt from the stored name through Server's lookup
                // helpers, the reverse of name() in read.
                case "environment": s.setEnvironment(Server.environmentOf(asString(value))); return;
                case "environmentFromSystemMode": s.setEnvironmentFromSystemMode(asBoolean(value)); return;
                case "detectedSystemMode": s.setDetectedSystemMode(asString(value)); return;
                case "tlsMode": s.setTlsMode(Server.tlsModeOf(asString(value))); return;
                case "cloudTarget": s.setCloudTarget(Server.cloudTargetOf(asString(value))); return;
                case "azureAuthMode": s.setAzureAuthMode(Server.azureAuthModeOf(asString(value))); return;
                // Any stored namespaces value is accepted and dropped.
                case "namespaces": return;
                case "properties":
                    // Builds a fresh Properties from the stored map on every write; a value that
                    // is not a Map fails with ClassCastException at the cast.
                    Properties props = new Properties();
                    props.putAll((Map<?, ?>) value);
                    s.setProperties(props);
                    return;
                // Unlike the other enum-valued properties, this one is resolved directly with
                // CachingStrategy.valueOf on the stored name.
                case "cachingStrategy": s.setCachingStrategy(Server.CachingStrategy.valueOf(asString(value))); return;
                default: break;
            }
        } else if (bean instanceof Session se) {
            switch (prop) {
                case "firstVisibleLine": se.setFirstVisibleLine(asString(value)); return;
                case "filepath": se.setFilepath(asString(value)); return;
                case "backupFilePath": se.setBackupFilePath(asString(value)); return;
                case "originalFileLastModifTimestamp": se.setOriginalFileLastModifTimestamp(asString(value)); return;
                case "connectionName": se.setConnectionName(asString(value)); return;
                case "connectionId": se.setConnectionId(asString(value)); return;
                case "namespace": se.setNamespace(asString(value)); return;
                // Nested sessions come back as a new list of Session beans in stored order.
                case "sessions": se.setSessions(materializeList((List<Node>) value)); return;
                default: break;
            }
        }
        // Also reached when a non-null value targets an unknown property or an unknown bean type.
        throw new IllegalArgumentException("Unbekannte Eigenschaft '" + prop + "' fuer "
                + (bean == null ? "null" : bean.getClass().getName()));
    }

    // ------------------------------------------------------------------
    // Node <-> Bean
    // ------------------------------------------------------------------

    /** Rekonstruiert den Konfigurations-Bean fuer {@code node}. */
    static Object materialize(Node node) {
        // Node.className chooses the bean type, and each entry is then written in the Node's
        // insertion order; one entry name unknown to write aborts the whole rebuild with
        // IllegalArgumentException.
        Object bean = newBean(node.className);
        for (Map.Entry<String, Object> e : node.props.entrySet()) {
            write(bean, e.getKey(), e.getValue());
        }
        return bean;
    }

    /** Erfasst {@code bean} vom Typ {@code className} in einen {@link Node}. */
    static Node capture(Object bean, String className) {
        // Walks the table of the given className rather than that of the bean's runtime type; read
        // still dispatches on the runtime type, so a mismatch throws at the first name the bean's
        // branch lacks.
        Node node = new Node(className);
        for (Prop prop : propsOf(className)) {
            Object value = read(bean, prop.name);
            // Null values are dropped, so materialize leaves the fresh bean's default for them; an
            // empty list or map is kept because it is not null.
            if (value != null) {
                node.props.put(prop.name, value);
            }
        }
        return node;
    }

    /**
     * Keeps the Node order one to one; a Node whose className is not Group fails the cast with
     * ClassCastException.
     */
    private static Group[] materializeGroups(List<Node> nodes) {
        Group[] result = new Group[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            result[i] = (Group) materialize(nodes.get(i));
        }
        return result;
    }

    /**
     * Same as materializeGroups, but for Server elements.
     */
    private static Server[] materializeServers(List<Node> nodes) {
        Server[] result = new Server[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            result[i] = (Server) materialize(nodes.get(i));
        }
        return result;
    }

    /**
     * Presizes the list to the node count and keeps the node order.
     */
    private static List<Session> materializeList(List<Node> nodes) {
        List<Session> result = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            result.add((Session) materialize(node));
        }
        return result;
    }

    /**
     * Each element is captured as className regardless of its own type, and elements must be
     * non-null because read throws on a null bean; a null array gives null, so the property is
     * omitted, while an empty array gives an empty list that comes back as an empty array.
     */
    private static List<Node> captureAll(Object[] beans, String className) {
        if (beans == null) {
            return null;
        }
        List<Node> nodes = new ArrayList<>(beans.length);
        for (Object bean : beans) {
            nodes.add(capture(bean, className));
        }
        return nodes;
    }

    /**
     * List counterpart for Session.sessions, with the same handling of null and empty input.
     */
    private static List<Node> captureAll(List<?> beans, String className) {
        if (beans == null) {
            return null;
        }
        List<Node> nodes = new ArrayList<>(beans.size());
        for (Object bean : beans) {
            nodes.add(capture(bean, className));
        }
        return nodes;
    }

    /**
     * stringPropertyNames includes names from the defaults of the Properties and only entries
     * whose key and value are both strings; the LinkedHashMap keeps the iteration order of that
     * set.
     */
    private static Map<String, String> toStringMap(Properties properties) {
        if (properties == null) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            result.put(name, properties.getProperty(name));
        }
        return result;
    }

    /**
     * Copies a map whose keys and values are already strings; null passes through unchanged.
     */
    private static Map<String, String> toStringMap(Map<String, String> map) {
        return map == null ? null : new LinkedHashMap<>(map);
    }

    /**
     * Non-strings are rendered with String.valueOf; for example, Integer 8080 becomes "8080", and
     * a non-null value never yields null here.
     */
    static String asString(Object value) {
        return value instanceof String ? (String) value : String.valueOf(value);
    }

    /**
     * Parses the string form ignoring case, so "TRUE" gives true while "yes" or "1" gives false.
     */
    static boolean asBoolean(Object value) {
        return (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Numbers are narrowed with intValue, so Double 12.9 gives 12; anything else, including a
     * numeric string, gives 0.
     */
    static int asInt(Object value) {
        return (value instanceof Number) ? ((Number) value).intValue() : 0;
    }

    /**
     * Same rule as asInt without narrowing; it carries the cachetimestamp milliseconds.
     */
    static long asLong(Object value) {
        return (value instanceof Number) ? ((Number) value).longValue() : 0L;
    }

    /**
     * Serialisierte Form einer Bean-Instanz: der Klassenname plus eine Map von
     * Eigenschaftsname auf serialisierbaren Wert. Verschachtelte Beans sind selbst
     * {@code Node}, Listen verschachtelter Beans sind {@code List<Node>}.
     * Eigenschaften mit {@code null}-Wert bleiben weg.
     */
    static final class Node {
        /**
         * Must be one of the CLASS_ constants for materialize to succeed.
         */
        final String className;
        /**
         * Insertion-ordered, so entries keep the table order in which capture added them, and
         * materialize writes them back in that same order.
         */
        final Map<String, Object> props = new LinkedHashMap<>();

        Node(String className) {
            this.className = className;
        }
    }
}
