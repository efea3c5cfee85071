/*
 * Converts server connection definitions to a JSON exchange text and back, for pasting into mail
 * or storing as a profile file. Export walks the FIELDS table, reads each field through read, and
 * builds a root object holding the format version and a server array. The mail variant URL-encodes
 * that JSON and wraps it in START_TAG and END_TAG. Import strips the markers, URL-decodes, picks
 * JSON or legacy XML by the first character, turns each entry into a name-to-value map, and
 * applies it to a new Server through writeFields and applyField. FIELDS, read and applyField must
 * stay in step, and describe renders a plain-text summary for display.
 */
package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;

/**
 * Übertragung von Serverdefinitionen als E-Mail-Text oder Profil-Datei.
 *
 * <p>Austauschformat ist JSON. Unbekannte Felder werden beim Import ignoriert (mit
 * Warnhinweis). Passwort und Passwort-Kennung werden nicht exportiert. Das alte XML-Format
 * bleibt lesbar.</p>
 */
public final class ServerTransfer {

    /**
     * Used for the info line after a legacy XML read, for unknown enum values met during import
     * and for the kept read-only flag on profile updates.
     */
    private static final Log LOG = Log.get(ServerTransfer.class);

    /** Markierung, die den Austausch-Abschnitt innerhalb eines E-Mail- oder Chat-Textes einschließt. */
    public static final String START_TAG = "**XXS-CM-XXS**";
    /** Gegenstück zu {@link #START_TAG}. */
    public static final String END_TAG   = "**XXE-CM-XXE**";

    /** JSON-Schlüssel für die Version des Austauschformats. */
    static final String KEY_FORMAT = "sdlServerTransfer";
    /** Aktuelle Austauschformat-Version. */
    static final int FORMAT_VERSION = 1;
    /** JSON-Knoten mit der Serverliste. */
    private static final String KEY_SERVERS = "servers";

    /** Obergrenze für die Eingabelänge in Zeichen. */
    private static final int MAX_PAYLOAD_CHARS = 1_000_000;

    /** Die übertragbaren Felder mit Austausch-Schlüssel und Typ. */
    static final List<Field> FIELDS = List.of(
            new Field("logicalName",             Kind.STRING),
            new Field("IP",                      Kind.STRING),
            new Field("port",                    Kind.STRING),
            new Field("user",                    Kind.STRING),
            new Field("passwd",                  Kind.STRING),
            new Field("pwdIsEncoded",            Kind.BOOLEAN),
            new Field("defaultNamespace",        Kind.STRING),
            new Field("loginTimeout",            Kind.INT),
            new Field("showSystemsObjects",      Kind.BOOLEAN),
            new Field("showSystemsNamespaces",   Kind.BOOLEAN),
            new Field("serverversion",           Kind.STRING),
            new Field("versionInfo",             Kind.STRING),
            new Field("cachetimestamp",          Kind.DATE_MILLIS),
            new Field("webserver",               Kind.STRING),
            new Field("webserverport",           Kind.STRING),
            new Field("webUrlFromCache",         Kind.STRING),
            new Field("driverVersion",           Kind.STRING),
            new Field("driverClassName",         Kind.STRING),
            new Field("driverPrefix",            Kind.STRING),
            new Field("createHelperClassesOnServer", Kind.BOOLEAN),
            new Field("JDBCConnection",          Kind.BOOLEAN),
            new Field("jdbcUrl",                 Kind.STRING),
            new Field("dontUseSYSNamespaces",    Kind.BOOLEAN),
            new Field("imagepath",               Kind.STRING),
            new Field("properties",              Kind.STRING_MAP),
            new Field("cachingStrategy",         Kind.ENUM_NAME),
            new Field("useRemoteNamespaces",     Kind.BOOLEAN),
            new Field("checkNamespacesAvailability", Kind.BOOLEAN),
            new Field("tlsMode",                 Kind.ENUM_NAME),
            new Field("tlsTrustServerCertificate", Kind.BOOLEAN),
            new Field("tlsHostNameInCertificate", Kind.STRING),
            new Field("tlsConfigName",           Kind.STRING),
            new Field("webserverUseHttps",       Kind.BOOLEAN),
            new Field("webserverConfigured",     Kind.BOOLEAN),
            new Field("production",              Kind.BOOLEAN),
            new Field("readOnly",                Kind.BOOLEAN),
            new Field("neverSavePassword",       Kind.BOOLEAN),
            new Field("cloudTarget",             Kind.ENUM_NAME),
            new Field("azureAuthMode",           Kind.ENUM_NAME),
            new Field("environment",             Kind.ENUM_NAME),
            new Field("environmentFromSystemMode", Kind.BOOLEAN)
    );

    /**
     * Must be declared after FIELDS, because static initializers run in text order and buildIndex
     * would otherwise iterate a FIELDS that is still null.
     */
    static final Map<String, Field> FIELDS_BY_NAME = buildIndex();

    /**
     * Package-visible lookup against the same index that fromJson and writeFields use to filter
     * keys.
     */
    static boolean isKnownField(String name) {
        return FIELDS_BY_NAME.containsKey(name);
    }

    /**
     * Maps each exchange key to its declaration; if two entries shared a name, the later one would
     * replace the earlier, and the result is wrapped read-only so the shared index can't be
     * changed at runtime.
     */
    private static Map<String, Field> buildIndex() {
        Map<String, Field> index = new HashMap<>();
        for (Field f : FIELDS) {
            index.put(f.name, f);
        }
        return Collections.unmodifiableMap(index);
    }

    private ServerTransfer() {
        // Utility
    }

    // ------------------------------------------------------------------ Export

    /**
     * Stellt die angegebenen Verbindungen als in eine Mail einfügbaren Text dar: das
     * URL-kodierte JSON laut {@link #encodeJson(List)} zwischen {@link #START_TAG} und
     * {@link #END_TAG}.
     */
    public static String encodeForMail(List<Server> servers) {
        // The JSON is URL-encoded so the section between the markers contains no spaces, quotes or
        // braces; for example the JSON {"a":1} becomes %7B%22a%22%3A1%7D.
        return START_TAG + urlEncode(encodeJson(servers)) + END_TAG;
    }

    /**
     * Stellt die angegebenen Verbindungen als lesbaren JSON-Text zum Ablegen in einer Profil-Datei
     * dar (mit Zeilenumbrüchen und Einrückung).
     */
    public static String encodeForProfileFile(List<Server> servers) {
        try {
            // toString(2) indents each nesting level by two spaces, giving a readable file;
            // decodeProfileFile accepts this form because it trims and only checks the first
            // character.
            return buildJson(servers).toString(2);
        } catch (JSONException jsonException) {
            // JSONException is checked, so it is wrapped as an unchecked exception to keep the
            // public export methods free of checked exceptions.
            throw new IllegalStateException("Serverdefinition konnte nicht als Profil geschrieben werden.", jsonException);
        }
    }

    /** Stellt die angegebenen Verbindungen als kompaktes JSON dar (eine Zeile, ohne Zeilenumbrüche). */
    static String encodeJson(List<Server> servers) {
        try {
            JSONObject root = buildJson(servers);
            // The no-argument toString yields a single line, which is what encodeForMail then
            // URL-encodes.
            return root.toString();
        } catch (JSONException jsonException) {
            // Same wrapping as in encodeForProfileFile, with a message naming JSON instead of the
            // profile.
            throw new IllegalStateException("Serverdefinition konnte nicht in JSON geschrieben werden.", jsonException);
        }
    }

    /**
     * Builds the root object shared by both export forms: the format version under KEY_FORMAT and
     * one object per server under "servers", in list order. An empty list is exported as an empty
     * array, which decodeJson rejects as containing no servers.
     */
    private static JSONObject buildJson(List<Server> servers) throws JSONException {
        JSONObject root = new JSONObject();
        root.put(KEY_FORMAT, FORMAT_VERSION);
        JSONArray serverArray = new JSONArray();
        for (Server server : servers) {
            serverArray.put(toJson(server));
        }
        root.put(KEY_SERVERS, serverArray);
        return root;
    }

    /** Felder, die beim Export nicht ausgegeben werden. */
    private static final List<String> NOT_EXPORTED = List.of("passwd", "pwdIsEncoded");

    /**
     * Schreibt einen Server über seine Felddeklarationen in JSON - symmetrisch zu
     * {@link #writeFields}. Felder aus {@link #NOT_EXPORTED} und Null-Werte werden ausgelassen,
     * Maps werden als verschachteltes Objekt geschrieben.
     */
    private static JSONObject toJson(Server server) throws JSONException {
        // Walks FIELDS in declaration order, so the exported key order follows that list, while
        // the JSON library decides the order in the output text.
        JSONObject json = new JSONObject();
        for (Field field : FIELDS) {
            if (NOT_EXPORTED.contains(field.name)) {
                // Skipped keys never reach the JSON, so the importing side keeps whatever defaults
                // a new Server has for them.
                continue;
            }
            Object value = read(server, field);
            if (value == null) {
                // A null value produces no key at all; boolean getters return a value, so those
                // fields appear in every export.
                continue;
            }
            // The properties field arrives here; its entries are written as a nested object with
            // both key and value turned into strings, and pairs with a null key or value are
            // dropped.
            if (value instanceof Map<?, ?> map) {
                JSONObject nested = new JSONObject();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        nested.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
                json.put(field.name, nested);
            } else {
                // Remaining values are plain strings, booleans, integers, the timestamp as a long,
                // or enum names already turned into strings by read.
                json.put(field.name, value);
            }
        }
        return json;
    }

    /**
     * Maps each exchange key to the matching getter; a name in FIELDS without a case here makes
     * every export fail with IllegalStateException, so new fields need an entry in FIELDS, here
     * and in applyField.
     */
    private static Object read(Server server, Field field) {
        switch (field.name) {
            case "logicalName" -> { return server.getLogicalName(); }
            case "IP" -> { return server.getIP(); }
            case "port" -> { return server.getPort(); }
            case "user" -> { return server.getUser(); }
            case "passwd" -> { return server.getPasswd(); }
            case "pwdIsEncoded" -> { return server.isPwdIsEncoded(); }
            case "defaultNamespace" -> { return server.getDefaultNamespace(); }
            case "loginTimeout" -> { return server.getLoginTimeout(); }
            case "showSystemsObjects" -> { return server.isShowSystemsObjects(); }
            case "showSystemsNamespaces" -> { return server.isShowSystemsNamespaces(); }
            case "serverversion" -> { return server.getServerversion(); }
            case "versionInfo" -> { return server.getVersionInfo(); }
            case "cachetimestamp" -> {
                // The date travels as milliseconds since the epoch; a Date 1500 ms after the epoch
                // is written as 1500, and applyField rebuilds it with new Date(1500).
                return server.getCachetimestamp() == null ? null : server.getCachetimestamp().getTime();
            }
            case "webserver" -> { return server.getWebserver(); }
            case "webserverport" -> { return server.getWebserverport(); }
            case "webUrlFromCache" -> { return server.getWebUrlFromCache(); }
            case "driverVersion" -> { return server.getDriverVersion(); }
            case "driverClassName" -> { return server.getDriverClassName(); }
            case "driverPrefix" -> { return server.getDriverPrefix(); }
            case "createHelperClassesOnServer" -> { return server.isCreateHelperClassesOnServer(); }
            case "JDBCConnection" -> { return server.isJDBCConnection(); }
            case "jdbcUrl" -> { return server.getJdbcUrl(); }
            case "dontUseSYSNamespaces" -> { return server.isDontUseSYSNamespaces(); }
            case "imagepath" -> { return server.getImagepath(); }
            case "properties" -> { return server.getProperties(); }
            case "cachingStrategy" -> {
                // Enum values are exported by constant name; import resolves them back in
                // applyField.
                return server.getCachingStrategy() == null ? null : server.getCachingStrategy().name();
            }
            case "useRemoteNamespaces" -> { return server.useRemoteNamespaces(); }
            case "checkNamespacesAvailability" -> { return server.checkNamespacesAvailability(); }
            // Written by constant name and read back through Server.tlsModeOf, which maps unknown
            // names to the driver default.
            case "tlsMode" -> { return server.getTlsMode().name(); }
            case "tlsTrustServerCertificate" -> { return server.isTlsTrustServerCertificate(); }
            case "tlsHostNameInCertificate" -> { return server.getTlsHostNameInCertificate(); }
            case "tlsConfigName" -> { return server.getTlsConfigName(); }
            case "webserverUseHttps" -> { return server.isWebserverUseHttps(); }
            // This key carries the user-confirmation flag, which applyField writes back through
            // setWebserverConfirmedByUser.
            case "webserverConfigured" -> { return server.isWebserverConfirmedByUser(); }
            case "production" -> { return server.isProductionClassified(); }
            // Exports the override value rather than the derived isReadOnly used by describe;
            // import writes it back through setReadOnlyOverride.
            case "readOnly" -> { return server.getReadOnlyOverride(); }
            case "neverSavePassword" -> { return server.isNeverSavePassword(); }
            case "cloudTarget" -> { return server.getCloudTarget().name(); }
            case "azureAuthMode" -> { return server.getAzureAuthMode().name(); }
            case "environment" -> { return server.getEnvironment().name(); }
            case "environmentFromSystemMode" -> { return server.isEnvironmentFromSystemMode(); }
            // Reached only for a FIELDS entry that has no case here.
            default -> throw new IllegalStateException("Unbekanntes Transferfeld: " + field.name);
        }
    }

    // ------------------------------------------------------------------ Import

    /**
     * Bearbeitet eingefügten Roh-Text: sucht den Abschnitt zwischen {@link #START_TAG} und
     * {@link #END_TAG}, dekodiert ihn und übergibt ihn an {@link #decodePayload(String)}.
     *
     * @throws ServerTransferException wenn kein plausibler Serverdaten-Abschnitt erkannt wird
     */
    public static Result decodeMailText(String raw) throws ServerTransferException {
        // Null and empty input are rejected before any search, so the marker lookups below never
        // see null.
        if (raw == null || raw.isEmpty()) {
            throw new ServerTransferException("Es wurde kein Text eingefuegt.");
        }
        // Caps the work at 1,000,000 characters; the check runs before indexOf, so oversized text
        // is never scanned.
        if (raw.length() > MAX_PAYLOAD_CHARS) {
            throw new ServerTransferException("Der eingefuegte Text ist unplausibel gross ("
                    + raw.length() + " Zeichen) und wurde nicht verarbeitet.");
        }

        // Die Ende-Markierung wird erst hinter der Start-Markierung gesucht
        int startIndex = raw.indexOf(START_TAG);
        // The end marker is looked for only after the start marker; in text "END … START data END"
        // the first END is skipped. START_TAG has 14 characters, so a start found at index 0 makes
        // the search begin at 14. Without a start the search runs from 0 and the case falls
        // through to the check below.
        int endIndex = raw.indexOf(END_TAG, startIndex < 0 ? 0 : startIndex + START_TAG.length());

        // Both markers must be present; a start without a following end is reported with the same
        // message as no markers at all.
        if (startIndex < 0 || endIndex < 0) {
            throw new ServerTransferException("Im eingefuegten Text wurden keine SQL-Data-Lens-"
                    + "Serverdaten gefunden. Erwartet wird der Abschnitt zwischen "
                    + START_TAG + " und " + END_TAG + ".");
        }

        String payload;
        try {
            // URLDecoder throws IllegalArgumentException on a broken escape such as a trailing "%"
            // or "%G1"; the trim removes whitespace that mail programs add around the section.
            payload = urlDecode(raw.substring(startIndex + START_TAG.length(), endIndex)).trim();
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new ServerTransferException("Der Abschnitt mit den Serverdaten ist beschaedigt "
                    + "(ungueltige Zeichenkodierung) und wurde abgelehnt.", illegalArgumentException);
        }
        // Markers are already gone, so decodePayload sees the bare JSON or XML.
        return decodePayload(payload);
    }

    /**
     * Bearbeitet den Inhalt einer Profil-Datei: ein Text mit den Markierungen oder eine
     * Austausch-Nutzlast wird akzeptiert.
     *
     * @throws ServerTransferException wenn kein bekanntes Format erkannt wird
     */
    public static Result decodeProfileFile(String fileContent) throws ServerTransferException {
        // Empty files are refused with their own message rather than falling through to an
        // unknown-format error.
        if (fileContent == null || fileContent.isEmpty()) {
            throw new ServerTransferException("Die Datei ist leer.");
        }
        // Same 1,000,000 character limit as for mail text; decodeMailText repeats its own check
        // when called below.
        if (fileContent.length() > MAX_PAYLOAD_CHARS) {
            throw new ServerTransferException("Die Datei ist unplausibel gross ("
                    + fileContent.length() + " Zeichen) und wurde nicht verarbeitet.");
        }
        // Enthält die Datei die Start-Markierung, wird sie wie eingefügter Mail-Text behandelt
        if (fileContent.contains(START_TAG)) {
            // A file holding a saved mail text goes through the full marker handling, including
            // URL decoding.
            return decodeMailText(fileContent);
        }
        // BOM entfernen
        String payload = fileContent.replace("\uFEFF", "").trim();
        // A plain profile file is not URL-decoded; it is expected to hold the JSON written by
        // encodeForProfileFile or legacy XML.
        return decodePayload(payload);
    }

    /**
     * Bearbeitet eine Austausch-Nutzlast direkt, ohne die Markierungen des Mail-Formats.
     *
     * <p>Erkannt werden JSON (beginnt mit '{') und das alte XML-Format (beginnt mit '&lt;'),
     * das über {@link LegacyServerXml} ohne XMLDecoder gelesen wird.</p>
     *
     * @throws ServerTransferException wenn gar kein bekanntes Format erkannt wird
     */
    static Result decodePayload(String payload) throws ServerTransferException {
        // The public callers trim first, so a blank payload ends up here as empty.
        if (payload == null || payload.isEmpty()) {
            throw new ServerTransferException("Der Abschnitt mit den Serverdaten ist leer.");
        }

        try {
            // Only the first character selects the parser; leading whitespace must be removed by
            // the caller, otherwise the payload falls through to the unknown-format error.
            char first = payload.charAt(0);
            if (first == '{') {
                // JSON errors are turned into ServerTransferException inside decodeJson.
                return decodeJson(payload);
            }
            if (first == '<') {
                // Altes XML-Format, gelesen ohne XMLDecoder
                List<String> warnings = new ArrayList<>();
                // The same warnings list is passed to the XML reader and to every entry, so all
                // warnings end up in one list.
                List<Map<String, Object>> fieldMaps = LegacyServerXml.read(payload, warnings);
                List<Imported> imported = new ArrayList<>(fieldMaps.size());
                for (Map<String, Object> fieldMap : fieldMaps) {
                    // Every Imported gets that shared list, so each record's warnings also contain
                    // those of the other entries.
                    imported.add(newImported(fieldMap, warnings));
                }
                LOG.info("Serverdefinition im alten Format gelesen (" + imported.size()
                        + " Eintrag/Eintraege, ohne XMLDecoder).");
                // Unlike decodeJson, an XML payload yielding no entries is not rejected here; the
                // result then has an empty imported list.
                return new Result(imported, Format.LEGACY_XML, warnings);
            }
        } catch (StackOverflowError stackOverflowError) {
            // Sehr tief verschachtelte Eingaben können beim Parsen den Stack sprengen
            throw new ServerTransferException("Die eingefuegte Serverdefinition ist "
                    + "unplausibel tief verschachtelt und wurde aus Sicherheitsgruenden abgelehnt.");
        }

        // Any other first character, for example '[' from a bare JSON array, ends here.
        throw new ServerTransferException("Der Abschnitt mit den Serverdaten hat kein bekanntes "
                + "Format.");
    }

    /**
     * Liest ein Austausch-Objekt: prüft die Format-Version und liest jede Verbindung der
     * Serverliste über ihre Felddeklarationen in eine Feldliste. Unbekannte Felder werden
     * ignoriert, mit Warnhinweis.
     *
     * @throws ServerTransferException wenn die Version nicht unterstützt wird, keine Server
     *         enthalten sind oder das JSON ungültig ist
     */
    private static Result decodeJson(String json) throws ServerTransferException {
        try {
            // Throws JSONException on malformed text, which the catch below turns into a
            // ServerTransferException.
            JSONObject root = new JSONObject(json);
            // A missing or non-numeric version yields -1; only 1 up to FORMAT_VERSION passes, so
            // with FORMAT_VERSION 1 a value of 2 and a value of 0 are both refused.
            int version = root.optInt(KEY_FORMAT, -1);
            if (version <= 0 || version > FORMAT_VERSION) {
                throw new ServerTransferException("Die Serverdefinition stammt aus einer neueren "
                        + "Version von SQL Data Lens (Format " + version + ", unterstuetzt wird "
                        + FORMAT_VERSION + "). Bitte aktualisieren Sie SQL Data Lens.");
            }
            // optJSONArray returns null when the key is missing or does not hold an array, which
            // is treated like an empty list.
            JSONArray entries = root.optJSONArray(KEY_SERVERS);
            if (entries == null || entries.length() == 0) {
                throw new ServerTransferException("Die Serverdefinition enthaelt keine Server.");
            }
            List<String> warnings = new ArrayList<>();
            List<Imported> imported = new ArrayList<>(entries.length());
            for (int i = 0; i < entries.length(); i++) {
                // An entry that is not an object, for example a bare number, stops the whole
                // import; the message counts from 1, so index 0 is reported as entry 1.
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    throw new ServerTransferException("Die Serverdefinition ist beschaedigt "
                            + "(Eintrag " + (i + 1) + ").");
                }
                // The shared warnings list collects the unknown-field notes of all entries and is
                // handed to every Imported.
                imported.add(newImported(fromJson(entry, warnings), warnings));
            }
            return new Result(imported, Format.JSON_V1, warnings);
        } catch (JSONException jsonException) {
            throw new ServerTransferException("Die eingefuegte Serverdefinition ist kein "
                    + "gueltiges JSON und wurde abgelehnt.", jsonException);
        }
    }

    /** Liest ein JSON-Objekt über die Felddeklarationen in eine Feldliste (unbekannte Felder ignoriert). */
    private static Map<String, Object> fromJson(JSONObject json, List<String> warnings) {
        // Only keys found in FIELDS_BY_NAME are stored, so the returned map never holds unknown
        // keys; a key absent from the JSON is simply absent from the map.
        Map<String, Object> fields = new HashMap<>();
        int ignoredCount = 0;
        for (Iterator<?> keys = json.keys(); keys.hasNext();) {
            // Keys of a JSON object are strings, so the cast holds for objects built by the
            // parser.
            String key = (String) keys.next();
            Field field = FIELDS_BY_NAME.get(key);
            if (field == null) {
                // Counted instead of warned one by one, so an entry with many unknown keys yields
                // a single warning.
                ignoredCount++;    // unbekanntes Feld - ignorieren
                continue;
            }
            switch (field.kind) {
                case STRING    -> fields.put(key, json.optString(key, null));
                // A value that can't be read as a number falls back to 0; the same fallback idea
                // gives false for booleans and 0L for the timestamp.
                case INT       -> fields.put(key, json.optInt(key, 0));
                case BOOLEAN   -> fields.put(key, json.optBoolean(key, false));
                case DATE_MILLIS -> fields.put(key, json.optLong(key, 0L));
                case STRING_MAP -> {
                    // A non-object value leaves the key out entirely, so the server keeps its
                    // existing properties.
                    JSONObject nested = json.optJSONObject(key);
                    if (nested != null) {
                        // Sorted map, so the properties arrive in key order; missing nested values
                        // default to the empty string.
                        Map<String, String> map = new TreeMap<>();
                        for (Iterator<?> nestedKeys = nested.keys(); nestedKeys.hasNext();) {
                            String nestedKey = (String) nestedKeys.next();
                            map.put(nestedKey, nested.optString(nestedKey, ""));
                        }
                        // The TreeMap is what the properties case in applyField receives from a
                        // JSON import.
                        fields.put(key, map);
                    }
                }
                // Enum names stay strings here; applyField resolves them and warns on unknown
                // names.
                case ENUM_NAME -> fields.put(key, json.optString(key, null));
            }
        }
        if (ignoredCount > 0) {
            // One line per entry, e.g. an entry with two unknown keys adds "2 unbekannte(s)
            // Feld(er) wurde(n) ignoriert.".
            warnings.add(ignoredCount + " unbekannte(s) Feld(er) wurde(n) ignoriert.");
        }
        return fields;
    }

    private static Imported newImported(Map<String, Object> fields, List<String> warnings) {
        // A fresh Server is filled with keepLocalOnUpdate false, so every present field is
        // applied, including passwd if the input carries one even though export leaves it out.
        return new Imported(writeFields(new Server(), fields, warnings, false), fields, warnings);
    }

    /**
     * Key whose value writeFields lets an update only switch on.
     */
    private static final String FIELD_NEVER_SAVE_PASSWORD = "neverSavePassword";

    /** Felder, die ein Profil-Update nicht überschreibt. */
    private static final List<String> KEPT_LOCAL_ON_UPDATE = List.of("passwd", "pwdIsEncoded");

    /**
     * Wendet gelesene Felder auf einen Server an.
     *
     * @param keepLocalOnUpdate beim Profil-Update: Felder aus {@link #KEPT_LOCAL_ON_UPDATE}
     *        werden nicht überschrieben, "neverSavePassword" wird nur übernommen, wenn es gesetzt
     *        ist, und ein bestehender lokaler Schreibschutz bleibt erhalten
     * @return der übergebene Server
     */
    static Server writeFields(Server server, Map<String, Object> fields, List<String> warnings,
            boolean keepLocalOnUpdate) {
        // Read before the loop, since applying an incoming readOnly value can change the flag that
        // is compared afterwards.
        boolean hadLocalReadOnly = keepLocalOnUpdate && server.isReadOnlyFlag();
        // The map is a HashMap, so fields are applied in no defined order; each case sets only its
        // own property.
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            Field field = FIELDS_BY_NAME.get(entry.getKey());
            Object value = entry.getValue();
            // Keys outside FIELDS and null values are skipped, so a field missing from the input
            // leaves the server's current value untouched.
            if (field == null || value == null) {
                continue;
            }
            if (keepLocalOnUpdate && KEPT_LOCAL_ON_UPDATE.contains(field.name)) {
                // Skips passwd and pwdIsEncoded only on update; a fresh import applies them.
                continue;
            }
            // Beim Update kann "neverSavePassword" nur eingeschaltet, nicht aufgehoben werden
            if (keepLocalOnUpdate && FIELD_NEVER_SAVE_PASSWORD.equals(field.name)
                    && !asBoolean(value)) {
                // On update, false is dropped and true is applied, so an incoming false can't
                // clear a local true.
                continue;
            }
            // Values of the wrong type don't fail here; the as* helpers coerce them or fall back
            // to defaults.
            applyField(server, field, value, warnings);
        }
        // Ein Update hebt einen bestehenden lokalen Schreibschutz nicht auf
        if (hadLocalReadOnly && !server.isReadOnlyFlag()) {
            // Example: locally read-only, incoming readOnly false; the loop clears the flag, and
            // this line sets the override back to TRUE.
            server.setReadOnlyOverride(Boolean.TRUE);
            LOG.info("Profil-Update: der lokale Schreibschutz der Verbindung '{}' bleibt erhalten (die restriktivere Einstellung gewinnt).",
                    server.getLogicalName());
        }
        // Returns the same instance it was given, so callers can chain or ignore the result.
        return server;
    }

    /**
     * Dispatches on the exchange key and converts the raw value through the as* helpers; the value
     * is non-null because writeFields filters nulls.
     */
    private static void applyField(Server server, Field field, Object value, List<String> warnings) {
        switch (field.name) {
            case "logicalName" -> server.setLogicalName(asString(value));
            case "IP" -> server.setIP(asString(value));
            case "port" -> server.setPort(asString(value));
            case "user" -> server.setUser(asString(value));
            case "passwd" -> server.setPasswd(asString(value));
            case "pwdIsEncoded" -> server.setPwdIsEncoded(asBoolean(value));
            case "defaultNamespace" -> server.setDefaultNamespace(asString(value));
            case "loginTimeout" -> server.setLoginTimeout(asInt(value));
            case "showSystemsObjects" -> server.setShowSystemsObjects(asBoolean(value));
            case "showSystemsNamespaces" -> server.setShowSystemsNamespaces(asBoolean(value));
            case "serverversion" -> server.setServerversion(asString(value));
            case "versionInfo" -> server.setVersionInfo(asString(value));
            // A non-numeric value becomes 0, which yields a Date at the epoch rather than an
            // error.
            case "cachetimestamp" -> server.setCachetimestamp(new Date(asLong(value)));
            case "webserver" -> server.setWebserver(asString(value));
            case "webserverport" -> server.setWebserverport(asString(value));
            case "webUrlFromCache" -> server.setWebUrlFromCache(asString(value));
            case "driverVersion" -> server.setDriverVersion(asString(value));
            case "driverClassName" -> server.setDriverClassName(asString(value));
            case "driverPrefix" -> server.setDriverPrefix(asString(value));
            case "createHelperClassesOnServer" -> server.setCreateHelperClassesOnServer(asBoolean(value));
            case "JDBCConnection" -> server.setJDBCConnection(asBoolean(value));
            case "jdbcUrl" -> server.setJdbcUrl(asString(value));
            case "dontUseSYSNamespaces" -> server.setDontUseSYSNamespaces(asBoolean(value));
            case "imagepath" -> server.setImagepath(asString(value));
            case "useRemoteNamespaces" -> server.setUseRemoteNamespaces(asBoolean(value));
            case "checkNamespacesAvailability" -> server.setCheckNamespacesAvailability(asBoolean(value));
            case "tlsTrustServerCertificate" -> server.setTlsTrustServerCertificate(asBoolean(value));
            case "tlsHostNameInCertificate" -> server.setTlsHostNameInCertificate(asString(value));
            case "tlsConfigName" -> server.setTlsConfigName(asString(value));
            case "webserverUseHttps" -> server.setWebserverUseHttps(asBoolean(value));
            case "webserverConfigured" -> server.setWebserverConfirmedByUser(asBoolean(value));
            case "production" -> server.setProduction(asBoolean(value));
            case "readOnly" -> server.setReadOnlyOverride(asBoolean(value));
            case "neverSavePassword" -> server.setNeverSavePassword(asBoolean(value));
            // Resolution of unknown or odd names is left to Server.environmentOf, and no warning
            // is added here.
            case "environment" -> server.setEnvironment(Server.environmentOf(asString(value)));
            case "environmentFromSystemMode" -> server.setEnvironmentFromSystemMode(asBoolean(value));
            case "cloudTarget" -> {
                // Unbekannter Wert: gewöhnliche JDBC-Verbindung, mit Warnhinweis
                String stored = asString(value);
                // The warning fires only when the result is NONE but the text is not "NONE"
                // ignoring case and surrounding blanks; " none " stays silent, while an
                // unrecognised name such as "FOO" is warned about.
                Server.CloudTarget resolved = Server.cloudTargetOf(stored);
                if (resolved == Server.CloudTarget.NONE
                        && !Server.CloudTarget.NONE.name().equalsIgnoreCase(stored == null ? "" : stored.trim())) {
                    LOG.warn("Unbekanntes Cloud-Ziel '{}' in importierter Serverdefinition ignoriert.", stored);
                    warnings.add("Unbekanntes Cloud-Ziel '" + stored
                            + "' - die Verbindung gilt als gewoehnliche JDBC-Verbindung.");
                }
                server.setCloudTarget(resolved);
            }
            case "azureAuthMode" -> {
                String stored = asString(value);
                // Same pattern as the cloud target: SQL_PASSWORD is the fallback, and a warning is
                // added only when the input did not literally name SQL_PASSWORD.
                Server.AzureAuthMode resolved = Server.azureAuthModeOf(stored);
                if (resolved == Server.AzureAuthMode.SQL_PASSWORD
                        && !Server.AzureAuthMode.SQL_PASSWORD.name()
                                .equalsIgnoreCase(stored == null ? "" : stored.trim())) {
                    LOG.warn("Unbekannte Azure-Anmeldeart '{}' in importierter Serverdefinition ignoriert.", stored);
                    warnings.add("Unbekannte Anmeldeart '" + stored + "' - es gilt Benutzer und Passwort.");
                }
                server.setAzureAuthMode(resolved);
            }
            case "tlsMode" -> {
                // Unbekannter Wert: Treibervorgabe, mit Warnhinweis
                String stored = asString(value);
                // DRIVER_DEFAULT serves as the fallback; input that does not name it but resolves
                // to it is reported as unknown.
                Server.TlsMode resolved = Server.tlsModeOf(stored);
                if (resolved == Server.TlsMode.DRIVER_DEFAULT
                        && !Server.TlsMode.DRIVER_DEFAULT.name().equalsIgnoreCase(stored == null ? "" : stored.trim())) {
                    LOG.warn("Unbekannter TLS-Modus '{}' in importierter Serverdefinition ignoriert.", stored);
                    warnings.add("Unbekannter TLS-Modus '" + stored + "' - die Treibervorgabe wird verwendet.");
                }
                server.setTlsMode(resolved);
            }
            // The value must be a Map. From JSON it is the TreeMap<String, String> built in
            // fromJson. ConfigBeans drops the legacy credential keys, as on loading the configuration.
            case "properties" -> ConfigBeans.write(server, "properties", value);
            case "cachingStrategy" -> {
                // The enum name is matched exactly, case included, by valueOf.
                String strategy = asString(value);
                try {
                    // On an unknown name the setter is not called, so the server keeps its current
                    // strategy, which for a fresh import is the default of a new Server.
                    server.setCachingStrategy(Server.CachingStrategy.valueOf(strategy));
                } catch (IllegalArgumentException | NullPointerException unknown) {
                    LOG.warn("Unbekannte Caching-Strategie '" + strategy + "' in importierter Serverdefinition ignoriert.");
                    warnings.add("Unbekannte Caching-Strategie '" + strategy + "' - Standardwert wird verwendet.");
                }
            }
            // Reached by a FIELDS entry without a case here, which would then be dropped on import
            // with no warning.
            default -> {
            }
        }
    }

    private static String asString(Object value) {
        // Non-strings are turned into text, e.g. an Integer 8080 becomes "8080".
        return value instanceof String s ? s : String.valueOf(value);
    }

    private static boolean asBoolean(Object value) {
        // Non-Booleans are parsed as text, so "TRUE" gives true and "yes" or "1" give false.
        return value instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value));
    }

    private static int asInt(Object value) {
        // Only numbers convert; a Long is truncated to int, and text such as "30" yields 0.
        return value instanceof Number n ? n.intValue() : 0;
    }

    private static long asLong(Object value) {
        // Same rule with long, as used for the timestamp in milliseconds.
        return value instanceof Number n ? n.longValue() : 0L;
    }

    // ------------------------------------------------------------------ Anzeige

    /** Erzeugt eine lesbare Zusammenfassung der Serverdefinition (Passwort wird nicht angezeigt). */
    public static String describe(Server server) {
        // Labels are English, and line skips null or empty values, so absent settings leave no
        // line.
        StringBuilder sb = new StringBuilder();
        line(sb, "Name", server.getLogicalName());
        // JDBC connections show the URL; otherwise host and port are joined with a colon.
        if (server.isJDBCConnection()) {
            line(sb, "Type", "JDBC");
            line(sb, "JDBC URL", server.getJdbcUrl());
        } else {
            line(sb, "Type", "IRIS / Cache");
            line(sb, "Host:Port", server.getIP() + ":" + server.getPort());
        }
        line(sb, "User", server.getUser());
        // The password itself is never written out, only whether one is set.
        line(sb, "Password", isEmpty(server.getPasswd()) ? "not included" : "included (not shown)");
        if (server.isNeverSavePassword()) {
            line(sb, "Password policy", "never save the password for this connection");
        }
        line(sb, "Namespace", server.getDefaultNamespace());
        // Einordnung nur anzeigen, wenn eine vergeben ist
        if (server.getEnvironment() != Server.Environment.UNCLASSIFIED) {
            line(sb, "Classification", classificationName(server.getEnvironment()));
        }
        // Uses the derived isReadOnly, not the override that read exports.
        if (server.isReadOnly()) {
            line(sb, "Read-only", "yes - SQL Data Lens blocks writes on this connection");
        }
        line(sb, "Driver", server.getDriverClassName());
        line(sb, "Driver version", server.getDriverVersion());
        // The portal line appears only when isWebserverConfigured reports true.
        if (server.isWebserverConfigured()) {
            line(sb, "Web portal", server.getWebserverHost() + ":" + server.getWebserverPort());
        }
        Properties properties = server.getProperties();
        // Only the number of properties and their sorted names are shown, never the values, e.g.
        // "2: a, b".
        if (properties != null && !properties.isEmpty()) {
            line(sb, "Properties", properties.size() + ": "
                    + String.join(", ", new TreeMap<>(toStringMap(properties)).keySet()));
        }
        return sb.toString();
    }

    /** Anzeigename der Einordnung. */
    private static String classificationName(Server.Environment environment) {
        // The default branch covers UNCLASSIFIED and any constant added later.
        return switch (environment) {
            case DEVELOPMENT -> "Development";
            case TEST -> "Test";
            case PRODUCTION -> "Production";
            case FAILOVER -> "Failover";
            default -> "Unclassified";
        };
    }

    private static Map<String, String> toStringMap(Properties properties) {
        Map<String, String> map = new HashMap<>();
        // stringPropertyNames includes keys from the defaults and leaves out entries whose key or
        // value is not a String.
        for (String property : properties.stringPropertyNames()) {
            map.put(property, properties.getProperty(property));
        }
        return map;
    }

    private static void line(StringBuilder sb, String label, String value) {
        if (isEmpty(value)) {
            return;
        }
        // The label plus colon is left-aligned in 16 columns, so "Name:" gets 11 trailing spaces,
        // and %n adds the platform line separator.
        sb.append(String.format("%-16s%s%n", label + ":", value));
    }

    /** {@code true} bei null oder leerem Text. */
    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** URL-Kodierung für den Transport in einer E-Mail: Leerzeichen als %20, nicht als '+'. */
    static String urlEncode(String raw) {
        // URLEncoder uses form encoding, turning a space into '+' and a literal '+' into %2B, so
        // the replace only touches spaces: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
        return URLEncoder.encode(raw, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** URL-Dekodierung; '%20' und '+' ergeben jeweils ein Leerzeichen. */
    static String urlDecode(String text) {
        // %20 is turned back into '+' first and the decoder then makes it a space, while %2B still
        // decodes to '+'; a malformed escape throws IllegalArgumentException, which decodeMailText
        // reports.
        return URLDecoder.decode(text.replace("%20", "+"), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ Typen

    /** Datentyp eines Feldes - bestimmt das JSON-Typverhalten beim Schreiben/Einlesen. */
    enum Kind { STRING, INT, BOOLEAN, DATE_MILLIS, STRING_MAP, ENUM_NAME }

    /** Deklaration eines übertragbaren Feldes: Schlüssel im JSON-Knoten plus Datentyp. */
    static final class Field {
        /**
         * Exchange key, used as the JSON key and as the switch label in read and applyField.
         */
        final String name;
        /**
         * Selects the reading rule in fromJson; export does not look at it and relies on the
         * value's runtime type.
         */
        final Kind kind;

        /**
         * Plain holder with no checks; entries are created only in the FIELDS list.
         */
        Field(String name, Kind kind) {
            this.name = name;
            this.kind = kind;
        }
    }

    /**
     * Eine importierte Serverdefinition samt der gelesenen Feldwerte.
     *
     * @param server   der aus den Feldern aufgebaute Server
     * @param fields   die gelesenen Feldwerte (ein Eintrag je vorhandenem Feld)
     * @param warnings die Warnhinweise des Imports
     */
    public record Imported(Server server, Map<String, Object> fields, List<String> warnings) {

        public Imported {
            // The field map is wrapped read-only, while warnings is kept as given, so every entry
            // of one import shares the same list.
            fields = Collections.unmodifiableMap(fields);
        }
    }

    /** Ergebnis eines Import-Vorgangs. */
    public record Result(List<Imported> imported, Format format, List<String> warnings) {

        public Result {
            // Both lists become read-only views; changes made afterwards to the underlying lists
            // still show through them.
            imported = Collections.unmodifiableList(imported);
            warnings = Collections.unmodifiableList(warnings);
        }
    }

    /** Erkanntes Austausch-Format. */
    public enum Format {
        /** JSON-Format, Version 1. */
        JSON_V1,
        /** Altes XML-Format (siehe {@link #decodePayload}). */
        LEGACY_XML
    }
}
