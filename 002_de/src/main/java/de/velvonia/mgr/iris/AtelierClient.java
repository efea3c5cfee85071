package de.velvonia.mgr.iris;

import de.velvonia.log.Log;
import de.velvonia.log.Redact;
import de.velvonia.mgr.PasswordUnreadableException;
import de.melbedor.cachemonitor.config.Server;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.monoid.json.JSONArray;
import us.monoid.json.JSONException;
import us.monoid.json.JSONObject;

/**
 * Thin client for the Atelier REST API of an InterSystems server. All methods are blocking.
 * The underlying {@link HttpClient} is shared by all calls, and the cached server version is
 * guarded by a lock.
 */
public final class AtelierClient implements AutoCloseable {

    private static final Log LOG = Log.get(AtelierClient.class);

    /**
     * Bounds only TCP connection setup. REQUEST_TIMEOUT separately bounds each request until the
     * response arrives; newRequest sets it on every request.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final Server server;
    private final String user;
    /**
     * Read once at construction, so later changes on server are not seen here. The password is
     * different: getPassword reads it per request.
     */
    private final String baseUrl;
    private final HttpClient httpClient;

    /**
     * Guards only cachedVersion. documentCache is a concurrent map and is not covered by this
     * lock.
     */
    private final Object lock = new Object();
    /** Negotiated once per connection; null until the first call. */
    private AtelierVersion cachedVersion;
    /** Document cache for ETag revalidation, keyed by namespace + document name. */
    private final Map<String, CachedDocument> documentCache = new ConcurrentHashMap<>();

    /**
     * Each instance builds its own HttpClient and CookieManager with the default in-memory store,
     * so session cookies are never shared between instances.
     */
    public AtelierClient(Server server) {
        this.server = server;
        this.user = server.getUser();
        this.baseUrl = server.getWebserverUrl();

        // Session cookies are kept and sent back on subsequent requests.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
                .build();
        // Basic auth is sent preemptively on every request (newRequest).
    }

    /**
     * The server descriptor: negotiated API level plus the namespaces the Atelier API offers.
     * Determined once via {@code GET /api/atelier/} and cached.
     */
    public final AtelierVersion getVersion() throws AtelierException {
        // The lock is held across the HTTP call, so concurrent callers wait for the first
        // descriptor request instead of sending their own. A failed request leaves cachedVersion
        // null, so the next call retries.
        synchronized (lock) {
            if (cachedVersion != null) {
                return cachedVersion;
            }
            if (!server.hasWebserver()) {
                throw new AtelierException(ErrorCode.NO_WEBSERVER, "No web server address could be "
                        + "determined for this connection - neither from the 'Webserver'/'Webserverport' "
                        + "fields (Server tab) nor from the connection host itself, or the server version "
                        + "does not support one. The Atelier REST API needs it for source code, class "
                        + "browsing and the Management Portal links.");
            }

            String path = "/api/atelier/";
            // This path carries no version segment because this response supplies the vN level
            // that every other path uses.
            HttpResponse<String> response = send(newRequest(baseUrl + path).GET());
            JSONObject root = parseResponse(response, path);

            try {
                JSONObject content = root.getJSONObject("result").getJSONObject("content");
                // If these fields are absent, api defaults to 1 and version to an empty string. A
                // missing result or content object throws JSONException, which becomes
                // PROTOCOL_ERROR.
                int api = content.optInt("api", 1);
                String versionString = content.optString("version", "");

                List<String> namespaces = new ArrayList<>();
                JSONArray namespaceArray = content.optJSONArray("namespaces");
                if (namespaceArray != null) {
                    for (int i = 0; i < namespaceArray.length(); i++) {
                        namespaces.add(namespaceArray.getString(i));
                    }
                }
                // List.copyOf makes the namespace list immutable, so the cached descriptor can be
                // handed to every caller.
                cachedVersion = new AtelierVersion(versionString, api, List.copyOf(namespaces));
                LOG.info("Atelier-Version verhandelt fuer {}: api={}, server='{}'",
                        Redact.server(server), api, versionString);
                return cachedVersion;
            } catch (JSONException e) {
                throw new AtelierException(ErrorCode.PROTOCOL_ERROR, response.statusCode(),
                        "The Atelier server descriptor at " + baseUrl + path
                                + " could not be understood (unexpected JSON shape).", e);
            }
        }
    }

    /**
     * Reads a document and returns its content as a string with LF line endings and one
     * trailing newline. Goes through the ETag cache: a known document is revalidated via
     * {@code If-None-Match}, and a {@code 304} is answered from the cache.
     */
    public final String getDocument(String namespace, String docName) throws AtelierException {
        // This can already throw NO_WEBSERVER or any descriptor error before the document itself
        // is requested.
        AtelierVersion version = getVersion();
        // The key is namespace, a space, then the document name, e.g. "USER Demo.Mux.cls".
        // saveDocument and deleteDocument must build the identical key to invalidate an entry.
        String cacheKey = namespace + " " + docName;
        // Read before the request. A concurrent save or delete may replace or remove the entry
        // meanwhile, and the copy read here is still the one returned on 304.
        CachedDocument cached = documentCache.get(cacheKey);

        String path = "/api/atelier/v" + version.getApiLevel() + "/" + encodePathSegment(namespace)
                + "/doc/" + encodePathSegment(docName);

        HttpRequest.Builder request = newRequest(baseUrl + path).GET();
        if (cached != null && cached.etag != null) {
            request.header("If-None-Match", cached.etag);
        }

        HttpResponse<String> response = send(request);
        // A 304 without a cached entry is not answered here. It continues to parseResponse, which
        // rejects an empty body.
        if (response.statusCode() == 304 && cached != null) {
            LOG.debug("Atelier-Dokument {}/{} unveraendert (304) - gecachte Fassung wird verwendet",
                    namespace, docName);
            return cached.content;
        }

        JSONObject root = parseResponse(response, path);
        JSONObject result;
        try {
            result = root.getJSONObject("result");
        } catch (JSONException e) {
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR, response.statusCode(),
                    "The response for document '" + docName + "' in namespace '" + namespace
                            + "' could not be understood (unexpected JSON shape).", e);
        }
        // A non-empty status field in the result reports an error.
        String status = result.optString("status", "");
        // Checked before the HTTP status, so a missing document reported with a 4xx code maps to
        // NOT_FOUND through documentError instead of a generic SERVER_ERROR.
        if (!status.isEmpty()) {
            throw documentError(namespace, docName, response.statusCode(), status);
        }
        if (response.statusCode() >= 400) {
            throw new AtelierException(ErrorCode.SERVER_ERROR, response.statusCode(),
                    "The Atelier server rejected the request for document '" + docName
                            + "' in namespace '" + namespace + "' (HTTP " + response.statusCode() + ").");
        }

        // Every line, including the last, gets an LF: ["a","b"] gives "a\nb\n". A missing or empty
        // content array gives an empty string.
        StringBuilder content = new StringBuilder();
        JSONArray lines = result.optJSONArray("content");
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                content.append(lines.optString(i, "")).append('\n');
            }
        }
        String text = content.toString();

        // Only a non-blank ETag is stored. This also keeps null values out of the
        // ConcurrentHashMap.
        String etag = response.headers().firstValue("ETag").orElse(null);
        if (etag != null && !etag.isBlank()) {
            documentCache.put(cacheKey, new CachedDocument(etag, text));
        } else {
            // Without an ETag nothing can be revalidated later - do not cache at all.
            documentCache.remove(cacheKey);
        }
        return text;
    }

    /**
     * Reads a class source; {@code .cls} is appended to the name when missing.
     */
    public final String getClassSource(String namespace, String docNameOrClass) throws AtelierException {
        String docName = docNameOrClass;
        // The suffix test is case-sensitive: "Demo.Mux.CLS" becomes "Demo.Mux.CLS.cls".
        if (!docName.endsWith(".cls")) {
            docName = docName + ".cls";
        }
        return getDocument(namespace, docName);
    }

    /**
     * Writes a document into a namespace. {@code ignoreConflict=1} makes a save win even
     * against a concurrent change on the server.
     *
     * @param lines the document as lines, without trailing newlines
     * @throws AtelierException with code NOT_FOUND if the document is reported as missing,
     *                          PROTOCOL_ERROR if the JSON shape is unexpected
     */
    public final void saveDocument(String namespace, String docName, List<String> lines) throws AtelierException {
        AtelierVersion version = getVersion();
        String path = "/api/atelier/v" + version.getApiLevel() + "/" + encodePathSegment(namespace)
                + "/doc/" + encodePathSegment(docName) + "?ignoreConflict=1";

        JSONObject body = new JSONObject();
        try {
            // enc false sends content as plain, unencoded lines; each list element becomes one
            // document line.
            body.put("enc", false);
            body.put("content", new JSONArray(lines));
        } catch (JSONException e) {
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR,
                    "Could not build the import request body for '" + docName + "' in namespace '"
                            + namespace + "'.", e);
        }

        HttpRequest.Builder request = newRequest(baseUrl + path)
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        HttpResponse<String> response = send(request);
        JSONObject root = parseResponse(response, path);

        JSONObject result;
        try {
            result = root.getJSONObject("result");
        } catch (JSONException e) {
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR, response.statusCode(),
                    "The response for saving document '" + docName + "' in namespace '" + namespace
                            + "' could not be understood (unexpected JSON shape).", e);
        }
        String status = result.optString("status", "");
        // Same order as getDocument: the status text decides NOT_FOUND before the HTTP code is
        // checked. The cache entry is removed only after both checks pass.
        if (!status.isEmpty()) {
            throw documentError(namespace, docName, response.statusCode(), status);
        }
        if (response.statusCode() >= 400) {
            throw new AtelierException(ErrorCode.SERVER_ERROR, response.statusCode(),
                    "The Atelier server rejected saving document '" + docName + "' in namespace '"
                            + namespace + "' (HTTP " + response.statusCode() + ").");
        }
        // The document has changed; the cached ETag no longer matches.
        documentCache.remove(namespace + " " + docName);
    }

    /**
     * Compiles one or more documents in a namespace. The result is successful exactly when the
     * server reports no status error; the console output is kept in
     * {@link CompileResult#getConsole()}.
     *
     * @param flags compile flags, e.g. {@code "ck"} - empty for none
     * @throws AtelierException PROTOCOL_ERROR if the JSON shape is unexpected
     */
    public final CompileResult compile(String namespace, List<String> fileNames, String flags)
            throws AtelierException {
        AtelierVersion version = getVersion();
        // The flags parameter is added only when non-empty, and it is URL-encoded. A null flags
        // value throws NullPointerException here.
        String path = "/api/atelier/v" + version.getApiLevel() + "/" + encodePathSegment(namespace)
                + "/action/compile" + (flags.isEmpty() ? "" : "?flags=" + URLEncoder.encode(flags, StandardCharsets.UTF_8));

        // The body is a plain JSON array of document names, e.g. ["Demo.Mux.cls"].
        JSONArray body = new JSONArray(fileNames);
        HttpRequest.Builder request = newRequest(baseUrl + path)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        HttpResponse<String> response = send(request);
        JSONObject root = parseResponse(response, path);

        JSONObject status;
        try {
            // Unlike the document calls, the outcome is read from the top-level status object, not
            // from result. A missing status is a PROTOCOL_ERROR.
            status = root.getJSONObject("status");
        } catch (JSONException e) {
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR, response.statusCode(),
                    "The response for compiling " + fileNames + " in namespace '" + namespace
                            + "' could not be understood (unexpected JSON shape).", e);
        }

        List<String> errors = new ArrayList<>();
        JSONArray errorArray = status.optJSONArray("errors");
        if (errorArray != null) {
            for (int i = 0; i < errorArray.length(); i++) {
                Object entry = errorArray.opt(i);
                // Entries may be plain strings or objects with an "error" field.
                String message = entry instanceof JSONObject
                        ? ((JSONObject) entry).optString("error", entry.toString())
                        : String.valueOf(entry);
                errors.add(unescapeXml(message));
            }
        }

        List<String> console = new ArrayList<>();
        // Console lines come from the root object, not from status. A missing console array gives
        // an empty list.
        JSONArray consoleArray = root.optJSONArray("console");
        if (consoleArray != null) {
            for (int i = 0; i < consoleArray.length(); i++) {
                console.add(consoleArray.optString(i, ""));
            }
        }

        String summary = unescapeXml(status.optString("summary", ""));
        // Success depends only on the error list. A non-empty summary does not by itself mark a
        // failure.
        return new CompileResult(errors.isEmpty(), summary, List.copyOf(errors), List.copyOf(console));
    }

    /**
     * Unescapes the predefined XML entities in compiler messages (e.g. {@code 0&lt;/false&gt;}
     * for {@code 0</false>}), including numeric character references. Anything that is not a
     * known entity is left untouched, as are null and strings without an ampersand.
     */
    private static String unescapeXml(String text) {
        // This fast path returns the same instance, including null.
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        Matcher matcher = ENTITY_PATTERN.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int last = 0;
        // Single pass over the original text, so replacements are never rescanned: "&amp;lt;"
        // becomes "&lt;", not "<".
        while (matcher.find()) {
            out.append(text, last, matcher.start());
            String entity = matcher.group(1);
            String replacement;
            switch (entity) {
                case "lt" -> replacement = "<";
                case "gt" -> replacement = ">";
                case "amp" -> replacement = "&";
                case "quot" -> replacement = "\"";
                case "apos" -> replacement = "'";
                default -> {
                    // Numeric character reference: decimal "#65" or hexadecimal "#x41".
                    try {
                        // The pattern admits hex digits without the x, e.g. "&#1F;". The decimal
                        // parse then throws and the reference is kept. Ints that overflow and code
                        // points above 0x10FFFF also fail here.
                        int code = entity.startsWith("#x") || entity.startsWith("#X")
                                ? Integer.parseInt(entity.substring(2), 16)
                                : Integer.parseInt(entity.substring(1));
                        replacement = new String(Character.toChars(code));
                    } catch (IllegalArgumentException e) {
                        replacement = matcher.group(); // not an unescapable reference - keep as-is
                    }
                }
            }
            out.append(replacement);
            last = matcher.end();
        }
        out.append(text, last, text.length());
        return out.toString();
    }

    /**
     * Only these five names and numeric references match; "&nbsp;" and a bare "&" are left as they
     * are.
     */
    private static final Pattern ENTITY_PATTERN =
            Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    /**
     * Searches a namespace with a regular expression; literal text is escaped so it is matched
     * verbatim. {@code documents} is a comma-separated list of patterns (e.g.
     * {@code "*.cls,*.mac,*.int"}); blank means {@code *.cls,*.mac,*.int,*.inc}. Matching is
     * case-insensitive unless requested otherwise, via a leading {@code (?i)} group.
     *
     * <p>Truncation is reported via the server's "maximum search limit reached" console
     * message, not the status errors.
     */
    public final SearchResult search(String namespace, String term, String documents, boolean regex,
                                     boolean caseSensitive, boolean includeSystem, boolean includeGenerated,
                                     int maxResults) throws AtelierException {
        AtelierVersion version = getVersion();
        // A null or blank documents value falls back to the four default patterns.
        String docs = documents == null || documents.isBlank() ? "*.cls,*.mac,*.int,*.inc" : documents;

        // Wrapped in .*(?:...).* so the pattern spans the whole line and a user alternation stays
        // grouped. Term "a|b" gives ".*(?:a|b).*", or "(?i).*(?:a|b).*" when caseSensitive is
        // false.
        String pattern = (caseSensitive ? "" : "(?i)")
                + ".*(?:" + (regex ? term : escapeRegex(term)) + ").*";
        String path = "/api/atelier/v" + version.getApiLevel() + "/" + encodePathSegment(namespace)
                + "/action/search";
        // regex=1 is sent even for literal terms because escapeRegex has already turned them into
        // an equivalent regular expression. A maxResults below 1 is raised to 1.
        String url = baseUrl + path + "?query=" + URLEncoder.encode(pattern, StandardCharsets.UTF_8)
                + "&documents=" + URLEncoder.encode(docs, StandardCharsets.UTF_8)
                + "&regex=1&sys=" + (includeSystem ? 1 : 0)
                + "&gen=" + (includeGenerated ? 1 : 0)
                + "&max=" + Math.max(1, maxResults);

        HttpResponse<String> response = send(newRequest(url).GET());
        JSONObject root = parseResponse(response, path);

        // Search problems arrive as status errors.
        JSONObject status = root.optJSONObject("status");
        JSONArray errors = status != null ? status.optJSONArray("errors") : null;
        // Checked before the result array: any error entry aborts with INVALID_REQUEST, even if
        // results were also sent.
        if (errors != null && errors.length() > 0) {
            throw new AtelierException(ErrorCode.INVALID_REQUEST, response.statusCode(),
                    errorSummary(status, errors));
        }

        List<SearchGroup> results = new ArrayList<>();
        int count = 0;
        try {
            JSONArray resultArray = root.optJSONArray("result");
            if (resultArray != null) {
                for (int i = 0; i < resultArray.length(); i++) {
                    // A result or match entry that is not an object throws JSONException, which
                    // becomes PROTOCOL_ERROR.
                    JSONObject group = resultArray.getJSONObject(i);
                    List<SearchMatch> matches = new ArrayList<>();
                    JSONArray matchArray = group.optJSONArray("matches");
                    if (matchArray != null) {
                        for (int j = 0; j < matchArray.length(); j++) {
                            JSONObject match = matchArray.getJSONObject(j);
                            // Matches carry either member/line or attr/attrline.
                            String member = match.has("member") ? match.optString("member")
                                    : match.has("attr") ? match.optString("attr") : null;
                            // Without line or attrline the line is -1. Without member or attr the
                            // member is null.
                            int line = match.has("line") ? match.optInt("line")
                                    : match.has("attrline") ? match.optInt("attrline") : -1;
                            matches.add(new SearchMatch(member, line, match.optString("text", "")));
                        }
                    }
                    results.add(new SearchGroup(group.optString("doc", ""), List.copyOf(matches)));
                    // count sums the matches across all groups; it is not the number of documents.
                    count += matches.size();
                }
            }
        } catch (JSONException e) {
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR, response.statusCode(),
                    "The search response for namespace '" + namespace
                            + "' could not be understood (unexpected JSON shape).", e);
        }

        boolean truncated = false;
        JSONArray console = root.optJSONArray("console");
        if (console != null && console.length() > 0) {
            // Only the last console line is inspected, lower-cased with Locale.ROOT before the
            // comparison.
            String lastMessage = console.optString(console.length() - 1, "");
            truncated = lastMessage.toLowerCase(Locale.ROOT).contains("maximum search limit reached");
        }
        return new SearchResult(List.copyOf(results), count, truncated);
    }

    /**
     * Deletes a document from a namespace. 404 is mapped to a specific
     * {@link ErrorCode#NOT_FOUND} error; a status reported by the server is mapped via
     * {@link #documentError}.
     */
    public final void deleteDocument(String namespace, String name) throws AtelierException {
        AtelierVersion version = getVersion();
        String path = "/api/atelier/v" + version.getApiLevel() + "/" + encodePathSegment(namespace)
                + "/doc/" + encodePathSegment(name);
        HttpResponse<String> response = send(newRequest(baseUrl + path).DELETE());
        // Checked before parseResponse, so a 404 with an empty or non-JSON body still yields
        // NOT_FOUND. 401 and 403 are still handled there.
        if (response.statusCode() == 404) {
            throw new AtelierException(ErrorCode.NOT_FOUND, 404,
                    "Document '" + name + "' does not exist in namespace '" + namespace + "'.");
        }
        JSONObject root = parseResponse(response, path);
        JSONObject result;
        try {
            result = root.getJSONObject("result");
        } catch (JSONException e) {
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR, response.statusCode(),
                    "The response for deleting document '" + name + "' in namespace '" + namespace
                            + "' could not be understood (unexpected JSON shape).", e);
        }
        String status = result.optString("status", "");
        if (!status.isEmpty()) {
            throw documentError(namespace, name, response.statusCode(), status);
        }
        if (response.statusCode() >= 400) {
            throw new AtelierException(ErrorCode.SERVER_ERROR, response.statusCode(),
                    "The Atelier server rejected deleting document '" + name + "' in namespace '"
                            + namespace + "' (HTTP " + response.statusCode() + ").");
        }
        documentCache.remove(namespace + " " + name); // document no longer exists
    }

    /** Maps a document error status to NOT_FOUND or a generic server error. */
    private static AtelierException documentError(String namespace, String docName, int httpStatus,
                                                 String status) {
        // A 404, error #16005 or a "does not exist" text means the document is missing.
        if (httpStatus == 404 || status.contains("#16005")
                || status.toLowerCase(Locale.ROOT).contains("does not exist")) {
            return new AtelierException(ErrorCode.NOT_FOUND, httpStatus,
                    "Document '" + docName + "' does not exist in namespace '" + namespace
                            + "' (" + status + ").");
        }
        return new AtelierException(ErrorCode.SERVER_ERROR, httpStatus,
                "The Atelier server reported a problem for document '" + docName
                        + "' in namespace '" + namespace + "': " + status);
    }

    /**
     * Returns the parsed JSON body of a response or throws a meaningful
     * {@link AtelierException}. Deliberately does <i>not</i> demand a success status code:
     * error responses with a JSON body are parsed and returned as well.
     */
    private JSONObject parseResponse(HttpResponse<String> response, String path) throws AtelierException {
        int status = response.statusCode();
        // 401 and 403 are classified before the body is read, so their message does not depend on
        // what the web server sends.
        if (status == 401) {
            throw new AtelierException(ErrorCode.AUTH_FAILED, status,
                    "Login to the Atelier web server at " + baseUrl + " was rejected for user '" + user
                            + "'. " + server.describeWebserverOrigin() + ". Check that this really is the"
                            + " web server of this connection before you suspect the password.");
        }
        if (status == 403) {
            throw new AtelierException(ErrorCode.FORBIDDEN, status,
                    "User '" + user + "' is not allowed to use the Atelier web server at " + baseUrl
                            + " (HTTP 403). This usually means the user is missing the '%Development'"
                            + " resource. " + server.describeWebserverOrigin() + ".");
        }

        String body = response.body();
        // An empty body cannot be parsed. Statuses of 400 and above map to SERVER_ERROR; anything
        // else, including 2xx and 304, maps to PROTOCOL_ERROR.
        if (body == null || body.isBlank()) {
            // No body at all.
            if (status >= 400) {
                throw new AtelierException(ErrorCode.SERVER_ERROR, status,
                        "The Atelier web server at " + baseUrl + path + " answered with HTTP " + status
                                + " and no further details.");
            }
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR, status,
                    "The Atelier web server at " + baseUrl + path + " sent an empty response (HTTP "
                            + status + ").");
        }
        try {
            // Any non-JSON body, e.g. an HTML error page, becomes PROTOCOL_ERROR whatever the HTTP
            // status.
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new AtelierException(ErrorCode.PROTOCOL_ERROR, status,
                    "The response from " + baseUrl + path + " was not valid Atelier JSON (HTTP "
                            + status + "). Is the web server suppressing detailed errors, or is this"
                            + " not an Atelier endpoint?", e);
        }
    }

    /** Escapes the regex metacharacters \ . ^ $ | ? * + ( ) [ ] { } with a backslash. */
    private static String escapeRegex(String text) {
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Example: "a.b(c)" becomes "a\.b\(c\)". A hyphen is not escaped because it has no
            // special meaning outside a character class.
            if ("\\.^$|?*+()[]{}".indexOf(ch) >= 0) {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }

    /** Best-effort error text for the user: summary, then the first error entry. */
    private static String errorSummary(JSONObject status, JSONArray errors) {
        String summary = status.optString("summary", "");
        // A non-blank summary takes precedence over the error entries.
        if (!summary.isBlank()) {
            return "The Atelier server rejected the request: " + summary;
        }
        try {
            // Callers pass a non-empty errors array. If its first entry is a plain string,
            // getJSONObject throws and the generic message is used.
            return "The Atelier server rejected the request: "
                    + errors.getJSONObject(0).optString("error", "unknown error");
        } catch (JSONException e) {
            return "The Atelier server rejected the request with an unspecified error.";
        }
    }

    /**
     * The plaintext password of the connection. Read per request instead of stored in a field.
     */
    private String getPassword() throws AtelierException {
        String password;
        try {
            password = server.readPassword();
        } catch (PasswordUnreadableException e) {
            throw new AtelierException(ErrorCode.NO_PASSWORD,
                    "The password stored for this connection cannot be read on this computer or Windows"
                            + " account, so no login to the Atelier web server at " + baseUrl
                            + " is possible. Open the connection properties and enter the password again.", e);
        }
        // An empty password is treated like a missing one, so no request is sent without it.
        if (password == null || password.isEmpty()) {
            throw new AtelierException(ErrorCode.NO_PASSWORD,
                    "No password is available for user '" + user + "' on this connection, so no login to"
                            + " the Atelier web server at " + baseUrl
                            + " is possible. Connect to the server (or store the password in the connection"
                            + " properties) and try again.");
        }
        return password;
    }

    private HttpRequest.Builder newRequest(String url) throws AtelierException {
        try {
            // Computed per request from the current password. For example, user "a" with password
            // "b" gives "Basic YTpi".
            String encoded = Base64.getEncoder()
                    .encodeToString((user + ":" + getPassword()).getBytes(StandardCharsets.UTF_8));
            // Path segments and query values are encoded by the callers, so only an unparseable
            // baseUrl is expected to fail here. That failure is an unchecked
            // IllegalArgumentException, not an AtelierException.
            return HttpRequest.newBuilder(new URI(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .header("Authorization", "Basic " + encoded);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid Atelier request URL: " + url, e);
        }
    }

    /**
     * Sends a request, translating transport problems into meaningful {@link ErrorCode#NETWORK}
     * errors instead of bare {@link IOException}s.
     */
    private HttpResponse<String> send(HttpRequest.Builder request) throws AtelierException {
        HttpRequest built = request.build();
        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            // HttpTimeoutException and ConnectException are IOExceptions, so they must be caught
            // before the general handler; connect timeouts are HttpTimeoutExceptions too and land
            // in the first branch.
            return httpClient.send(built, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException e) {
            throw new AtelierException(ErrorCode.NETWORK, "The Atelier web server at " + baseUrl
                    + " did not answer in time (" + REQUEST_TIMEOUT.getSeconds() + " s). Check that "
                    + Redact.server(server) + " is reachable and that the web server is running.", e);
        } catch (ConnectException | UnknownHostException e) {
            throw new AtelierException(ErrorCode.NETWORK, "Could not reach the Atelier web server at "
                    + baseUrl + " (" + e.getClass().getSimpleName() + "). "
                    + server.describeWebserverOrigin() + ". Check that a private web server is running there.", e);
        } catch (IOException e) {
            throw new AtelierException(ErrorCode.NETWORK, "Communication with the Atelier web server at "
                    + baseUrl + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new AtelierException(ErrorCode.NETWORK, "The request to the Atelier web server at "
                    + baseUrl + " was interrupted.", e);
        }
    }

    /**
     * Percent-encodes one path segment: every UTF-8 byte except the unreserved characters
     * {@code A-Z a-z 0-9 - . _ ~} becomes {@code %XX}, so a space becomes {@code %20}.
     */
    private static String encodePathSegment(String segment) {
        StringBuilder encoded = new StringBuilder(segment.length() + 8);
        // Works on UTF-8 bytes, so "ä" becomes "%C3%A4". A "/" becomes "%2F", which keeps a name
        // inside one path segment.
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            // Masks the signed byte to 0..255, so bytes above 127 are compared and formatted
            // correctly.
            int c = b & 0xFF;
            boolean unreserved = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~';
            if (unreserved) {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(String.format("%02X", c));
            }
        }
        return encoded.toString();
    }

    /**
     * Closes the underlying HTTP client and clears the document cache.
     */
    @Override
    public final void close() {
        // cachedVersion is kept; only the document cache is cleared.
        httpClient.close();
        documentCache.clear();
    }
}
