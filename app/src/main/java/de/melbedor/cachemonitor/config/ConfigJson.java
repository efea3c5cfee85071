/*
 * Turns a ConfigBeans.Node tree into JSON text and back, for both the program configuration and
 * the session file, which differ only in the format key. To write, toJson walks each node's
 * properties in the order of its class description and adds a "password" or "apiKey" object for
 * Server and AiProvider nodes; write then stamps the format key with FORMAT_VERSION. To read, read
 * parses the text, checks that version, and fromJson rebuilds nodes typed by ConfigBeans.prop,
 * handing the secret objects to passwordFromJson and apiKeyFromJson. The class holds no mutable
 * state; every method is static and recursive over child nodes.
 */
package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;

/**
 * Liest und schreibt die JSON-Konfigurationsdateien (Programmkonfiguration und
 * Sitzungsdatei).
 *
 * <ul>
 *   <li>Die Datei traegt einen Format-Schluessel mit der Format-Version; fehlt er oder
 *       ist die Version neuer als die unterstuetzte, wird die Eingabe abgewiesen.</li>
 *   <li>Beim Ruecklesen wird je Eigenschaft ein Wert nach dem festgelegten Typ der
 *       {@link ConfigBeans}-Beschreibung eingesetzt; unbekannte Eigenschaften werden
 *       uebergangen.</li>
 *   <li>Passwoerter und API-Schluessel werden als eigenes Geheimfeld mit Verfahren und
 *       Wert geschrieben; ein unbekanntes Verfahren wird beim Lesen verworfen.</li>
 * </ul>
 */
final class ConfigJson {

   /**
    * Used only to warn when a stored secret names a scheme that is not accepted on reading.
    */
   private static final Log LOG = Log.get(ConfigJson.class);

   /** Der Format-Schluessel der Programmkonfiguration. */
   static final String KEY_CONFIG_FORMAT = "sdlConfig";

   /** Der Format-Schluessel der Sitzungsdatei. */
   static final String KEY_SESSION_FORMAT = "sdlSession";

   /** Die aktuelle Format-Version - neuere werden beim Lesen abgewiesen. */
   static final int FORMAT_VERSION = 1;

   /**
    * JSON keys of a secret object, written as e.g. "apiKey": {"scheme": "dpapi-v1", "value": ...}.
    */
   private static final String KEY_PASSWORD = "password";
   private static final String KEY_SCHEME = "scheme";
   private static final String KEY_VALUE = "value";
   private static final String KEY_API_KEY = "apiKey";
   /**
    * Schemes accepted on reading; any other password scheme is dropped, and the API key accepts
    * only the DPAPI one.
    */
   private static final String SCHEME_PLAIN = "plain";
   private static final String SCHEME_OBFUSCATED = "obfuscated-v1";
   private static final String SCHEME_DPAPI = "dpapi-v1";
   /**
    * Bean properties that carry secrets; both toJson and fromJson skip them as plain keys, so a
    * secret moves only inside its secret object.
    */
   private static final String PROP_PASSWD = "passwd";
   private static final String PROP_PWD_ENCODED = "pwdIsEncoded";
   private static final String PROP_PASSWORD_SCHEME = "passwordScheme";
   private static final String PROP_API_KEY_VALUE = "apiKeyValue";
   private static final String PROP_API_KEY_SCHEME = "apiKeyScheme";
   private static final String PROP_NEVER_SAVE = "neverSavePassword";

   /**
    * Static helper only; no instances.
    */
   private ConfigJson() {
   }

   /**
    * Schreibt den Baum als JSON - mit Format-Schluessel und Format-Version.
    */
   static String write(ConfigBeans.Node root, String formatKey) throws IOException {
      // Any JSONException from building the object is turned into an IOException, so callers deal
      // with one failure type.
      try {
         final JSONObject json = toJson(root);
         // Put after the tree is built, so the format key always ends up holding the version, e.g.
         // "sdlConfig": 1, even if a property had the same name.
         json.put(formatKey, ConfigJson.FORMAT_VERSION);
         // Indent of two spaces per level.
         return json.toString(2);
      } catch (final JSONException e) {
         throw new IOException("Die Konfiguration konnte nicht als JSON geschrieben werden.", e);
      }
   }

   /**
    * Liest eine JSON-Konfiguration in den Baum. Fehlt der Format-Schluessel oder ist die
    * Format-Version neuer als die unterstuetzte, wird die Eingabe abgewiesen.
    *
    * @param rootClassName die Klasse, deren Beschreibung fuer die Wurzel des Baums gilt
    */
   static ConfigBeans.Node read(String json, String formatKey, String rootClassName) throws IOException {
      final JSONObject root;
      try {
         root = new JSONObject(json);
      } catch (final JSONException e) {
         throw new IOException("Kein gueltiges JSON.", e);
      } catch (final StackOverflowError e) {
         // unplausibel tiefe Verschachtelung wird abgewiesen
         throw new IOException("Die Datei ist unplausibel tief verschachtelt und wurde abgelehnt.");
      }
      // A missing key gives -1; zero or negative is rejected the same way, so version 0 gets the
      // "missing" message.
      final int formatVersion = root.optInt(formatKey, -1);
      if (formatVersion <= 0) {
         throw new IOException("Der Formatschluessel '" + formatKey + "' fehlt - keine SQL-Data-Lens-Konfiguration.");
      }
      // Example: a file with version 2 fails here while FORMAT_VERSION is 1; version 1 passes.
      if (formatVersion > ConfigJson.FORMAT_VERSION) {
         throw new IOException("Die Konfiguration stammt aus einer neueren Version von SQL Data Lens " +
               "(Format " + formatVersion + ", unterstuetzt wird " + ConfigJson.FORMAT_VERSION + "). " +
               "Bitte aktualisieren Sie SQL Data Lens.");
      }
      // The format key passes through fromJson like any other key and is dropped there unless the
      // root class description knows a property with that name.
      return fromJson(root, rootClassName);
   }

   /** Der Baum als JSON-Objekt - Eigenschaften ohne Wert entfallen. */
   private static JSONObject toJson(ConfigBeans.Node node) throws JSONException {
      final JSONObject json = new JSONObject();
      // Only properties the class description knows are written; extra entries in node.props are
      // never emitted.
      for (final ConfigBeans.Prop prop : ConfigBeans.propsOf(node.className)) {
         // Geheimnis-Eigenschaften werden weiter unten als Geheimfeld geschrieben.
         if (ConfigJson.PROP_PASSWD.equals(prop.name) || ConfigJson.PROP_PWD_ENCODED.equals(prop.name) ||
               ConfigJson.PROP_PASSWORD_SCHEME.equals(prop.name) ||
               ConfigJson.PROP_API_KEY_VALUE.equals(prop.name) || ConfigJson.PROP_API_KEY_SCHEME.equals(prop.name)) {
            continue;
         }
         // Null values are left out rather than written as null, so reading back leaves those
         // properties absent.
         final Object value = node.props.get(prop.name);
         if (value == null) {
            continue;
         }
         switch (prop.kind) {
            // Both collection kinds are held as a List of nodes and written as an array of
            // recursively built objects.
            case BEAN_ARRAY:
            case BEAN_LIST:
               final JSONArray array = new JSONArray();
               for (final ConfigBeans.Node child : ConfigJson.asNodes(value)) {
                  array.put(ConfigJson.toJson(child));
               }
               json.put(prop.name, array);
               break;
            case STRING_MAP:
               final JSONObject map = new JSONObject();
               for (final Map.Entry<String, String> entry : ConfigJson.asStringMap(value).entrySet()) {
                  // Entries with a null key or null value are left out of the written map.
                  if (entry.getKey() != null && entry.getValue() != null) {
                     map.put(entry.getKey(), entry.getValue());
                  }
               }
               json.put(prop.name, map);
               break;
            case STRING:
            case ENUM_NAME:
            case INT:
            case BOOLEAN:
            case DATE_MILLIS:
            // Scalars go to the JSON library unchanged; DATE_MILLIS is written as a plain number.
            default:
               json.put(prop.name, value);
         }
      }
      // Das Geheimfeld wird nur fuer Server (Passwort) und KI-Anbieter (API-Schluessel) geschrieben.
      if (Server.class.getName().equals(node.className)) {
         final JSONObject password = ConfigJson.passwordToJson(node);
         if (password != null) {
            json.put(ConfigJson.KEY_PASSWORD, password);
         }
      } else if (AiProvider.class.getName().equals(node.className)) {
         final JSONObject apiKey = ConfigJson.apiKeyToJson(node);
         if (apiKey != null) {
            json.put(ConfigJson.KEY_API_KEY, apiKey);
         }
      }
      return json;
   }

   /** Das Geheimfeld des Passworts - {@code null}, wenn keins zu speichern ist. */
   private static JSONObject passwordToJson(ConfigBeans.Node node) throws JSONException {
      // With neverSavePassword true, no password object is written at all, not even its scheme.
      final Object neverSave = node.props.get(ConfigJson.PROP_NEVER_SAVE);
      if (neverSave != null && ConfigBeans.asBoolean(neverSave)) {
         return null;
      }
      final Object passwd = node.props.get(ConfigJson.PROP_PASSWD);
      final String scheme = ConfigJson.schemeOf(node);
      // A plain scheme without a value writes nothing, but another scheme without a value still
      // writes {"scheme": ...} with no value.
      if (passwd == null && ConfigJson.SCHEME_PLAIN.equals(scheme)) {
         return null;
      }
      final JSONObject secret = new JSONObject();
      secret.put(ConfigJson.KEY_SCHEME, scheme);
      if (passwd != null) {
         secret.put(ConfigJson.KEY_VALUE, ConfigBeans.asString(passwd));
      }
      return secret;
   }

   /** Das Feld eines gespeicherten Anbieter-Schluessels - ohne Verfahren gilt {@code dpapi-v1}. */
   private static JSONObject apiKeyToJson(ConfigBeans.Node node) throws JSONException {
      // Without a stored value, no object is written, even if a scheme property is set.
      final Object value = node.props.get(ConfigJson.PROP_API_KEY_VALUE);
      if (value == null) {
         return null;
      }
      final Object schemeValue = node.props.get(ConfigJson.PROP_API_KEY_SCHEME);
      // A missing scheme falls back to "dpapi-v1", the only scheme apiKeyFromJson accepts on
      // reading.
      final String scheme = schemeValue == null ? ConfigJson.SCHEME_DPAPI : ConfigBeans.asString(schemeValue);
      final JSONObject secret = new JSONObject();
      secret.put(ConfigJson.KEY_SCHEME, scheme);
      secret.put(ConfigJson.KEY_VALUE, ConfigBeans.asString(value));
      return secret;
   }

   /**
    * Order of precedence: an explicit passwordScheme, then the encoded scheme if pwdIsEncoded is
    * true, then plain. Example: passwordScheme " dpapi-v1 " returns "dpapi-v1" whatever
    * pwdIsEncoded says.
    */
   private static String schemeOf(ConfigBeans.Node node) {
      final Object marker = node.props.get(ConfigJson.PROP_PASSWORD_SCHEME);
      if (marker != null) {
         final String scheme = ConfigBeans.asString(marker);
         if (scheme != null && !scheme.isBlank()) {
            return scheme.trim();
         }
      }
      final Object encoded = node.props.get(ConfigJson.PROP_PWD_ENCODED);
      if (encoded != null && ConfigBeans.asBoolean(encoded)) {
         return ConfigJson.SCHEME_OBFUSCATED;
      }
      return ConfigJson.SCHEME_PLAIN;
   }

   /**
    * Der Baum eines JSON-Objekts - die Eigenschaften, die die Beschreibung der Klasse
    * kennt, werden nach ihrem festgelegten Typ gelesen; unbekannte Namen und
    * Geheimnis-Eigenschaften ausserhalb des Geheimfelds werden uebergangen.
    */
   private static ConfigBeans.Node fromJson(JSONObject json, String className) {
      // Each JSON object becomes one node of the given class; child objects use the element class
      // of their property.
      final ConfigBeans.Node node = new ConfigBeans.Node(className);
      for (final Iterator<?> keys = json.keys(); keys.hasNext(); ) {
         final String key = (String) keys.next();
         // "password" counts as a secret object only on Server nodes; on other classes it goes
         // through the normal property lookup below.
         if (ConfigJson.KEY_PASSWORD.equals(key) && Server.class.getName().equals(className)) {
            ConfigJson.passwordFromJson(json.optJSONObject(key), node);
            continue;
         }
         if (ConfigJson.KEY_API_KEY.equals(key) && AiProvider.class.getName().equals(className)) {
            ConfigJson.apiKeyFromJson(json.optJSONObject(key), node);
            continue;
         }
         // Returns null for a key the class description does not know, and such keys are dropped.
         final ConfigBeans.Prop prop = ConfigBeans.prop(className, key);
         // Secret properties that appear as plain keys are ignored, so a password or key is only
         // taken from a secret object with an accepted scheme.
         if (prop == null || ConfigJson.PROP_PASSWD.equals(key) || ConfigJson.PROP_PWD_ENCODED.equals(key) ||
               ConfigJson.PROP_PASSWORD_SCHEME.equals(key) ||
               ConfigJson.PROP_API_KEY_VALUE.equals(key) || ConfigJson.PROP_API_KEY_SCHEME.equals(key)) {
            continue;
         }
         switch (prop.kind) {
            case STRING:
            case ENUM_NAME:
               // A value that cannot be read as a string is left out rather than stored as null.
               final String text = json.optString(key, null);
               if (text != null) node.props.put(key, text);
               break;
            case INT:
               // A present but unreadable number falls back to 0; it is not left out.
               node.props.put(key, json.optInt(key, 0));
               break;
            case BOOLEAN:
               node.props.put(key, json.optBoolean(key, false));
               break;
            case DATE_MILLIS:
               // Epoch milliseconds are read as a long with a fallback of 0.
               node.props.put(key, json.optLong(key, 0L));
               break;
            case BEAN_ARRAY:
            case BEAN_LIST:
               final JSONArray array = json.optJSONArray(key);
               if (array != null) {
                  final List<ConfigBeans.Node> children = new ArrayList<>(array.length());
                  for (int i = 0; i < array.length(); i++) {
                     // Elements that are not objects are skipped, so [{...}, 5] yields one child.
                     final JSONObject child = array.optJSONObject(i);
                     if (child != null) {
                        children.add(ConfigJson.fromJson(child, prop.elementClass));
                     }
                  }
                  // If the key holds something other than an array, the property stays absent.
                  node.props.put(key, children);
               }
               break;
            case STRING_MAP:
               final JSONObject map = json.optJSONObject(key);
               if (map != null) {
                  final Map<String, String> entries = new LinkedHashMap<>();
                  for (final Iterator<?> entryKeys = map.keys(); entryKeys.hasNext(); ) {
                     final String mapKey = (String) entryKeys.next();
                     // Map values are read as strings, with "" when a value cannot be read as one.
                     entries.put(mapKey, map.optString(mapKey, ""));
                  }
                  node.props.put(key, entries);
               }
               break;
            default:
               break;
         }
      }
      return node;
   }

   /**
    * Liest das Passwort-Geheimfeld. Ein unbekanntes Verfahren wird nicht als
    * {@code plain} gelesen, sondern verworfen, damit die Verbindung beim naechsten
    * Aufbau nach dem Passwort fragt.
    */
   private static void passwordFromJson(JSONObject secret, ConfigBeans.Node node) {
      if (secret == null) {
         return;
      }
      // A missing scheme reads as "", fails the check below and drops the password with a warning,
      // even if a value is present.
      final String scheme = secret.optString(ConfigJson.KEY_SCHEME, "");
      final String value = secret.optString(ConfigJson.KEY_VALUE, null);
      if (ConfigJson.SCHEME_PLAIN.equals(scheme) || ConfigJson.SCHEME_OBFUSCATED.equals(scheme) ||
            ConfigJson.SCHEME_DPAPI.equals(scheme)) {
         // Storing the scheme as passwordScheme lets schemeOf return it first on the next write,
         // so the scheme survives a round trip; pwdIsEncoded is not set.
         node.props.put(ConfigJson.PROP_PASSWORD_SCHEME, scheme);
         if (value != null) {
            node.props.put(ConfigJson.PROP_PASSWD, value);
         }
      } else {
         ConfigJson.LOG.warn("Gespeichertes Passwort verwendet das unbekannte Verfahren '{}' und wurde " +
               "nicht uebernommen - die Verbindung fragt beim naechsten Aufbau danach.", scheme);
      }
   }

   /** Liest das Geheimfeld eines KI-Anbieters - uebernommen wird nur das Verfahren {@code dpapi-v1}. */
   private static void apiKeyFromJson(JSONObject secret, ConfigBeans.Node node) {
      if (secret == null) {
         return;
      }
      // An empty or missing scheme drops the key without a warning; only a named, unaccepted
      // scheme is logged.
      final String scheme = secret.optString(ConfigJson.KEY_SCHEME, "");
      final String value = secret.optString(ConfigJson.KEY_VALUE, null);
      if (ConfigJson.SCHEME_DPAPI.equals(scheme)) {
         if (value != null) {
            node.props.put(ConfigJson.PROP_API_KEY_VALUE, value);
            // Value and scheme are set only as a pair, so a "dpapi-v1" object without a value
            // leaves the node with no key.
            node.props.put(ConfigJson.PROP_API_KEY_SCHEME, scheme);
         }
      } else if (!scheme.isEmpty()) {
         ConfigJson.LOG.warn("Der gespeicherte Schluessel eines KI-Anbieters verwendet das unbekannte " +
               "Verfahren '{}' und wurde nicht uebernommen - der Schluessel muesste erneut eingegeben werden.", scheme);
      }
   }

   /**
    * Unchecked cast; it holds for lists built by fromJson, and any other type throws
    * ClassCastException inside toJson.
    */
   @SuppressWarnings("unchecked")
   private static List<ConfigBeans.Node> asNodes(Object value) {
      return (List<ConfigBeans.Node>) value;
   }

   /**
    * Same as asNodes, for maps of strings.
    */
   @SuppressWarnings("unchecked")
   private static Map<String, String> asStringMap(Object value) {
      return (Map<String, String>) value;
   }
}
