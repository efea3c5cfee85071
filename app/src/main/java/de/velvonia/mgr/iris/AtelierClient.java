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
 * Client for the InterSystems Atelier REST API served by the instance web server.
 */
public final class AtelierClient implements AutoCloseable {

	/** Shared class-scoped log; bound to AtelierClient.class. */
	private static final Log log = Log.get(AtelierClient.class);

	/**
	 * Bounds only connection setup; requestTimeout is applied per request in newRequest and is the
	 * figure quoted in timeout messages.
	 */
	private static final Duration connectTimeout = Duration.ofSeconds(10);
	private static final Duration requestTimeout = Duration.ofSeconds(30);

	/** The server this client talks to (never null). */
	private final Server server;
	/** The user name for HTTP Basic authentication (never null). */
	private final String user;
	/** Base URL of the web server. */
	private final String webserverUrl;
	/** The underlying HTTP client with a shared cookie handler (never null). */
	private final HttpClient httpClient;
	/** Negotiated server descriptor, or {@code null} before the first {@link #getDescriptor()}. */
	private AtelierDescriptor descriptor;
	/** The lock used to protect descriptor initialisation. */
	private final Object lock = new Object();
	/** Client-side cache of fetched documents keyed by {@code namespace + " " + documentName}. */
	private final Map<String, CachedDocument> cache = new ConcurrentHashMap<>();

	/**
	 * Creates a client for {@code serverConfig.getWebserverUrl()}, using HTTP Basic with the user's name and password; the password is read
	 * lazily and never logged.
	 */
	public AtelierClient(final Server serverConfig) {
		this.server = serverConfig;
		this.user = serverConfig.getUser();
		this.webserverUrl = serverConfig.getWebserverUrl();
		// Cookies the server sets are kept and sent back on later calls of this client; every
		// request still carries Basic credentials.
		this.httpClient = HttpClient.newBuilder()
				.connectTimeout(connectTimeout)
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
				.build();
	}

	/**
	 * Returns the negotiated server descriptor, loaded once per client and cached.
	 *
	 * @return the cached Atelier descriptor, loaded once per client (never {@code null})
	 * @throws IrisServerException if the descriptor cannot be negotiated
	 */
	public AtelierDescriptor getDescriptor() throws IrisServerException {
		// The lock is held across the network call, so concurrent first callers wait for a single
		// negotiation. The descriptor is stored only on success, so a failed negotiation is
		// retried on the next call.
		synchronized (this.lock) {
			if (this.descriptor != null) {
				return this.descriptor;
			}
			// Checked before any request, so a missing address gives NO_WEBSERVER instead of a URL
			// or network error.
			if (!this.server.hasWebserver()) {
				throw new IrisServerException(IrisServerException.ErrorCode.NO_WEBSERVER,
						"No web server address could be determined for this connection - neither from the 'Webserver'/'Webserverport' fields (Server tab) nor from the connection host itself, or the server version does not support one. The Atelier REST API needs it for source code, class browsing and the Management Portal links.");
			}
			final HttpResponse<String> response = this.send(this.newRequest(this.webserverUrl + "/api/atelier/").GET());
			final JSONObject body = this.checkResponse(response, "/api/atelier/");
			try {
				final JSONObject content = body.getJSONObject("result").getJSONObject("content");
				// A missing api key counts as version 1, and a missing namespaces array gives an
				// empty list.
				final int api = content.optInt("api", 1);
				final String version = content.optString("version", "");
				final List<String> namespaces = new ArrayList<>();
				final JSONArray ns = content.optJSONArray("namespaces");
				if (ns != null) {
					for (int i = 0; i < ns.length(); i++) {
						namespaces.add(ns.getString(i));
					}
				}
				this.descriptor = new AtelierDescriptor(version, api, List.copyOf(namespaces));
				AtelierClient.log.info("Atelier-Version verhandelt fuer {}: api={}, server='{}'", Redact.server(this.server), api, version);
				return this.descriptor;
			} catch (final JSONException e) {
				throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, response.statusCode(),
						"The Atelier server descriptor at " + this.webserverUrl + "/api/atelier/ could not be understood (unexpected JSON shape).", e);
			}
		}
	}

	/** Returns {@code true} when the negotiated API version is at least {@code feature}'s minimum. */
	public boolean isApiAtLeast(final ApiFeature feature) throws IrisServerException {
		// Negotiates on first use, so it can throw the same network and login errors as any
		// request.
		return this.getDescriptor().api >= feature.minApi;
	}

	/**
	 * Fetches one IRIS document (e.g. {@code Foo.Bar.cls}), as the JSON {@code content} array joined with newlines, cached by ETag.
	 *
	 * @param namespace the namespace the document lives in
	 * @param docName   simple name incl. extension, e.g. {@code Foo.Bar.cls}
	 * @return the document source
	 * @throws IrisServerException if the request fails or the document is missing
	 */
	public String getDocument(final String namespace, final String docName) throws IrisServerException {
		final AtelierDescriptor desc = this.getDescriptor();
		final String cacheKey = namespace + " " + docName;
		final CachedDocument cached = this.cache.get(cacheKey);
		final String path = "/api/atelier/v" + desc.getApi() + "/" + AtelierClient.encodePathSegment(namespace) + "/doc/"
				+ AtelierClient.encodePathSegment(docName);
		final HttpRequest.Builder request = this.newRequest(this.webserverUrl + path).GET();
		if (cached != null && cached.etag != null) {
			request.header("If-None-Match", cached.etag);
		}
		final HttpResponse<String> response = this.send(request);
		// cached is the snapshot taken before the request, so a 304 is answered from it even if
		// the entry was evicted in the meantime. A 304 without a snapshot falls through to
		// checkResponse, whose empty-body rule turns it into PROTOCOL_ERROR.
		if (response.statusCode() == 304 && cached != null) {
			AtelierClient.log.debug("Atelier-Dokument {}/{} unveraendert (304) - gecachte Fassung wird verwendet", namespace, docName);
			return cached.content;
		}
		final JSONObject body = this.checkResponse(response, path);
		final JSONObject resultOb;
		try {
			resultOb = body.getJSONObject("result");
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, response.statusCode(),
					"The response for document '" + docName + "' in namespace '" + namespace + "' could not be understood (unexpected JSON shape).", e);
		}
		final String status = resultOb.optString("status", "");
		// The Atelier status is read before the HTTP code so that a 4xx/5xx carrying a JSON status
		// is classified by documentError, which maps 404 and missing-document statuses to
		// NOT_FOUND. Only an error code without a status reaches the generic SERVER_ERROR below.
		if (!status.isEmpty()) {
			throw AtelierClient.documentError(namespace, docName, response.statusCode(), status);
		}
		if (response.statusCode() >= 400) {
			throw new IrisServerException(IrisServerException.ErrorCode.SERVER_ERROR, response.statusCode(),
					"The Atelier server rejected the request for document '" + docName + "' in namespace '" + namespace + "' (HTTP "
							+ response.statusCode() + ").");
		}
		final StringBuilder content = new StringBuilder();
		final JSONArray lines = resultOb.optJSONArray("content");
		if (lines != null) {
			for (int i = 0; i < lines.length(); i++) {
				// A newline follows every line, the last included: ["a","b"] gives "a\nb\n", and
				// an absent or empty array gives "".
				content.append(lines.optString(i, "")).append('\n');
			}
		}
		final String fetched = content.toString();
		final String etag = response.headers().firstValue("ETag").orElse(null);
		// Without a non-blank ETag the old entry is dropped, so the cache never keeps a version
		// older than the one just returned.
		if (etag != null && !etag.isBlank()) {
			this.cache.put(cacheKey, new CachedDocument(etag, fetched));
		} else {
			this.cache.remove(cacheKey);
		}
		return fetched;
	}

	/**
	 * Fetches a class definition ({@code name.cls}), appending {@code .cls} if missing.
	 *
	 * @param namespace the namespace the class lives in
	 * @param className class name, with or without {@code .cls}
	 * @return the class source
	 * @throws IrisServerException if the request fails or the class is missing
	 */
	public String getClassSource(final String namespace, final String className) throws IrisServerException {
		// The suffix check is case-sensitive: "Foo.CLS" becomes "Foo.CLS.cls".
		final String doc = className.endsWith(".cls") ? className : className + ".cls";
		return this.getDocument(namespace, doc);
	}

	/**
	 * Saves a single IRIS document from its source lines (PUT {@code .../doc/<name>?ignoreConflict=1}); create-or-replace. Evicts any
	 * cached copy.
	 *
	 * @param namespace the namespace to save the document into
	 * @param docName   document name with extension (e.g. {@code Foo.cls})
	 * @param lines     source lines written to the document content
	 * @throws IrisServerException if the save fails
	 */
	public void saveDocument(final String namespace, final String docName, final List<String> lines) throws IrisServerException {
		final AtelierDescriptor desc = this.getDescriptor();
		// ignoreConflict=1 is appended after encoding, so it stays a query parameter and never
		// becomes part of the document name.
		final String path = "/api/atelier/v" + desc.getApi() + "/" + AtelierClient.encodePathSegment(namespace) + "/doc/"
				+ AtelierClient.encodePathSegment(docName) + "?ignoreConflict=1";
		final JSONObject body = new JSONObject();
		try {
			body.put("enc", false);
			body.put("content", new JSONArray(lines));
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR,
					"Could not build the import request body for '" + docName + "' in namespace '" + namespace + "'.", e);
		}
		final HttpRequest.Builder req = this.newRequest(this.webserverUrl + path)
				.header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
		final HttpResponse<String> resp = this.send(req);
		final JSONObject parsed = this.checkResponse(resp, path);
		final JSONObject resultOb;
		try {
			resultOb = parsed.getJSONObject("result");
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, resp.statusCode(),
					"The response for saving document '" + docName + "' in namespace '" + namespace + "' could not be understood (unexpected JSON shape).", e);
		}
		final String status = resultOb.optString("status", "");
		if (!status.isEmpty()) {
			throw AtelierClient.documentError(namespace, docName, resp.statusCode(), status);
		}
		if (resp.statusCode() >= 400) {
			throw new IrisServerException(IrisServerException.ErrorCode.SERVER_ERROR, resp.statusCode(),
					"The Atelier server rejected saving document '" + docName + "' in namespace '" + namespace + "' (HTTP " + resp.statusCode() + ").");
		}
		// The cached copy is evicted only after a successful save; on any failure above it stays.
		this.cache.remove(namespace + " " + docName);
	}

	/**
	 * Compiles documents (POST {@code .../action/compile}), {@code qspec} as the {@code flags} query (e.g. {@code cuk}); errors from the
	 * structured {@code status.errors} (XML-entity-decoded), console echoes kept separately.
	 *
	 * @param namespace the namespace to compile in
	 * @param docNames  full document names to compile (e.g. {@code Foo.Bar.cls})
	 * @param qspec     compiler flags (e.g. {@code cuk}); empty for default
	 * @return the compile result with its success flag, summary, errors and console
	 * @throws IrisServerException if the request fails
	 */
	public CompileResult compile(final String namespace, final List<String> docNames, final String qspec) throws IrisServerException {
		final AtelierDescriptor desc = this.getDescriptor();
		// qspec must not be null; when it is empty, the flags parameter is omitted.
		final String path = "/api/atelier/v" + desc.getApi() + "/" + AtelierClient.encodePathSegment(namespace) + "/action/compile"
				+ (qspec.isEmpty() ? "" : "?flags=" + URLEncoder.encode(qspec, StandardCharsets.UTF_8));
		final JSONArray docs = new JSONArray(docNames);
		final HttpRequest.Builder req = this.newRequest(this.webserverUrl + path)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(docs.toString(), StandardCharsets.UTF_8));
		final HttpResponse<String> resp = this.send(req);
		final JSONObject parsed = this.checkResponse(resp, path);
		final JSONObject status;
		try {
			// Compile results are read from the top-level status, not from result.
			status = parsed.getJSONObject("status");
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, resp.statusCode(),
					"The response for compiling " + docNames + " in namespace '" + namespace + "' could not be understood (unexpected JSON shape).", e);
		}
		final List<String> errors = new ArrayList<>();
		final JSONArray errorsArray = status.optJSONArray("errors");
		if (errorsArray != null) {
			for (int i = 0; i < errorsArray.length(); i++) {
				final Object o = errorsArray.opt(i);
				// An object entry contributes its error text, falling back to the whole object's
				// JSON; any other entry is stringified.
				final String err = o instanceof JSONObject ? ((JSONObject) o).optString("error", o.toString()) : String.valueOf(o);
				errors.add(AtelierClient.unescapeXml(err));
			}
		}
		final List<String> console = new ArrayList<>();
		final JSONArray consoleArray = parsed.optJSONArray("console");
		if (consoleArray != null) {
			for (int i = 0; i < consoleArray.length(); i++) {
				console.add(consoleArray.optString(i, ""));
			}
		}
		final String summary = AtelierClient.unescapeXml(status.optString("summary", ""));
		// Success means no structured errors; summary and console never affect it.
		return new CompileResult(errors.isEmpty(), summary, List.copyOf(errors), List.copyOf(console));
	}

	/**
	 * Deletes an IRIS document (DELETE {@code .../doc/<name>}), the inverse of {@link #saveDocument}.
	 * Uses the simple name in the path; clears the cache. A 404 yields {@link IrisServerException.ErrorCode#NOT_FOUND}.
	 *
	 * @param namespace the namespace containing the document
	 * @param docName   simple name with extension, e.g. {@code Foo.Bar.cls}
	 * @throws IrisServerException if the delete fails
	 */
	public void deleteDocument(final String namespace, final String docName) throws IrisServerException {
		final AtelierDescriptor desc = this.getDescriptor();
		final String path = "/api/atelier/v" + desc.getApi() + "/" + AtelierClient.encodePathSegment(namespace) + "/doc/"
				+ AtelierClient.encodePathSegment(docName);
		final HttpResponse<String> resp = this.send(this.newRequest(this.webserverUrl + path).DELETE());
		// Checked before checkResponse so a 404 yields NOT_FOUND whatever its body; otherwise an
		// empty body would become SERVER_ERROR and a non-JSON body PROTOCOL_ERROR.
		if (resp.statusCode() == 404) {
			throw new IrisServerException(IrisServerException.ErrorCode.NOT_FOUND, 404,
					"Document '" + docName + "' does not exist in namespace '" + namespace + "'.");
		}
		final JSONObject parsed = this.checkResponse(resp, path);
		final String status;
		try {
			final JSONObject resultOb = parsed.getJSONObject("result");
			status = resultOb.optString("status", "");
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, resp.statusCode(),
					"The response for deleting document '" + docName + "' in namespace '" + namespace + "' could not be understood (unexpected JSON shape).", e);
		}
		if (!status.isEmpty()) {
			throw AtelierClient.documentError(namespace, docName, resp.statusCode(), status);
		}
		if (resp.statusCode() >= 400) {
			throw new IrisServerException(IrisServerException.ErrorCode.SERVER_ERROR, resp.statusCode(),
					"The Atelier server rejected deleting document '" + docName + "' in namespace '" + namespace + "' (HTTP " + resp.statusCode() + ").");
		}
		// Evicted only after the server confirmed the delete.
		this.cache.remove(namespace + " " + docName);
	}

	/** Matches the five predefined XML entities plus numeric references. */
	private static final Pattern entityPattern = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos);");

	/** Single-pass XML-entity decoder; unknown or malformed entities are left untouched. */
	private static String unescapeXml(final String s) {
		// null and strings without '&' are returned unchanged.
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		final Matcher m = AtelierClient.entityPattern.matcher(s);
		final StringBuilder sb = new StringBuilder(s.length());
		int last = 0;
		// Decoding is one pass over the input and replacements are never rescanned, so "&amp;lt;"
		// becomes "&lt;", not "<".
		while (m.find()) {
			sb.append(s, last, m.start());
			final String body = m.group(1);
			String repl;
			switch (body) {
			case "amp":
				repl = "&";
				break;
			case "lt":
				repl = "<";
				break;
			case "gt":
				repl = ">";
				break;
			case "quot":
				repl = "\"";
				break;
			case "apos":
				repl = "'";
				break;
			default:
				// "&#60;" and "&#x3C;" both give "<". A decimal reference with hex letters or an
				// int overflow throws NumberFormatException, and a code point above 0x10FFFF makes
				// Character.toChars throw; both are IllegalArgumentException, so such a reference
				// is kept verbatim.
				try {
					final int cp = (body.startsWith("#x") || body.startsWith("#X"))
							? Integer.parseInt(body.substring(2), 16)
							: Integer.parseInt(body.substring(1));
					repl = new String(Character.toChars(cp));
				} catch (final IllegalArgumentException ex) { // NOSONAR - an unknown/malformed entity is left untouched, valid ones are decoded
					repl = m.group();
				}
				break;
			}
			sb.append(repl);
			last = m.end();
		}
		sb.append(s, last, s.length());
		return sb.toString();
	}

	/**
	 * Searches for {@code pattern} (literal substring, or regex with {@code isRegex}) across the namespace's classes/routines, via
	 * {@code GET .../{ns}/action/search}. Matches are grouped by document from the structured JSON; {@code capped} flags truncation at
	 * {@code max}.
	 *
	 * @param namespace      IRIS namespace to search
	 * @param pattern        literal text to find, unless {@code isRegex}
	 * @param documentsGlob  comma-separated document globs (defaults to {@code *.cls,*.mac,*.int,*.inc})
	 * @param isRegex        whether {@code pattern} is a regular expression
	 * @param caseSensitive  whether matching is case-sensitive
	 * @param includeSystem  whether to include system documents
	 * @param includeGen     whether to include generated documents
	 * @param max            maximum number of matches to return
	 * @return the grouped search result, flagged {@code capped} if the limit was reached
	 * @throws IrisServerException if the search fails
	 */
	public SearchResult search(final String namespace, final String pattern, final String documentsGlob, final boolean isRegex,
			final boolean caseSensitive, final boolean includeSystem, final boolean includeGen, final int max) throws IrisServerException {
		final AtelierDescriptor desc = this.getDescriptor();
		final String documents = (documentsGlob == null || documentsGlob.isBlank()) ? "*.cls,*.mac,*.int,*.inc" : documentsGlob;
		// '(?i)' for case-insensitive, '.*'..'.*' for a substring match
		final String inline = caseSensitive ? "" : "(?i)";
		final String body = isRegex ? pattern : AtelierClient.quoteForRegex(pattern);
		// Literal text is regex-quoted, so the server can always run in regex mode. The pattern is
		// wrapped to match anywhere in a line: literal "a.b", case-insensitive, is sent as
		// "(?i).*(?:a\.b).*". The non-capturing group keeps an alternation such as "x|y" inside
		// both wildcards.
		final String query = inline + ".*(?:" + body + ").*";
		final String path = "/api/atelier/v" + desc.getApi() + "/" + AtelierClient.encodePathSegment(namespace) + "/action/search";
		// max below 1 is sent as 1.
		final String qs = "?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
				+ "&documents=" + URLEncoder.encode(documents, StandardCharsets.UTF_8)
				+ "&regex=1"
				+ "&sys=" + (includeSystem ? 1 : 0)
				+ "&gen=" + (includeGen ? 1 : 0)
				+ "&max=" + Math.max(1, max);
		final HttpResponse<String> resp = this.send(this.newRequest(this.webserverUrl + path + qs).GET());
		final JSONObject body1 = this.checkResponse(resp, path);
		// errors reported in status.errors fail the search instead of returning empty results
		final JSONObject st = body1.optJSONObject("status");
		final JSONArray errs = st != null ? st.optJSONArray("errors") : null;
		if (errs != null && errs.length() > 0) {
			throw new IrisServerException(IrisServerException.ErrorCode.INVALID_REQUEST, resp.statusCode(), AtelierClient.summarizeError(st, errs));
		}
		final List<SearchDocumentMatches> byDoc = new ArrayList<>();
		int total = 0;
		try {
			final JSONArray result = body1.optJSONArray("result");
			if (result != null) {
				for (int i = 0; i < result.length(); i++) {
					final JSONObject docOb = result.getJSONObject(i);
					final List<SearchMatch> matches = new ArrayList<>();
					final JSONArray ms = docOb.optJSONArray("matches");
					if (ms != null) {
						for (int j = 0; j < ms.length(); j++) {
							final JSONObject mo = ms.getJSONObject(j);
							// member wins over attr and line over attrline; loc is null and line
							// is -1 when neither key is present.
							final String loc = mo.has("member") ? mo.optString("member") : (mo.has("attr") ? mo.optString("attr") : null);
							final int line = mo.has("line") ? mo.optInt("line") : (mo.has("attrline") ? mo.optInt("attrline") : -1);
							matches.add(new SearchMatch(loc, line, mo.optString("text", "")));
						}
					}
					byDoc.add(new SearchDocumentMatches(docOb.optString("doc", ""), List.copyOf(matches)));
					total += matches.size();
				}
			}
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, resp.statusCode(),
					"The search response for namespace '" + namespace + "' could not be understood (unexpected JSON shape).", e);
		}
		boolean capped = false;
		final JSONArray console = body1.optJSONArray("console");
		if (console != null && console.length() > 0) {
			final String last = console.optString(console.length() - 1, "");
			// Truncation can only be detected from the last console line, matched
			// case-insensitively. total counts matches, not documents.
			capped = last.toLowerCase(Locale.ROOT).contains("maximum search limit reached");
		}
		return new SearchResult(List.copyOf(byDoc), total, capped);
	}

	/**
	 * Fetches structural indices via {@code POST .../action/index} ({@code ["Foo.cls",...]}). A failing doc yields an error index rather
	 * than aborting the batch.
	 *
	 * @param namespace IRIS namespace to index
	 * @param docNames  full document names, e.g. {@code Foo.Bar.cls}
	 * @return one {@link ClassIndex} per returned document
	 * @throws IrisServerException if the request fails
	 */
	public List<ClassIndex> indexDocuments(final String namespace, final List<String> docNames) throws IrisServerException {
		final AtelierDescriptor desc = this.getDescriptor();
		final String path = "/api/atelier/v" + desc.getApi() + "/" + AtelierClient.encodePathSegment(namespace) + "/action/index";
		final JSONArray docs = new JSONArray();
		for (final String n : docNames) {
			// Every name not ending in ".cls" gets it appended whatever its own extension, so
			// "Foo.mac" is sent as "Foo.mac.cls".
			docs.put(n.endsWith(".cls") ? n : n + ".cls");
		}
		final HttpResponse<String> resp = this.send(this.newRequest(this.webserverUrl + path)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(docs.toString(), StandardCharsets.UTF_8)));
		final JSONObject body = this.checkResponse(resp, path);
		final JSONObject status = body.optJSONObject("status");
		final JSONArray errs = status != null ? status.optJSONArray("errors") : null;
		// A batch-level error in status.errors fails the whole call, unlike the per-document
		// status handled below.
		if (errs != null && errs.length() > 0) {
			throw new IrisServerException(IrisServerException.ErrorCode.INVALID_REQUEST, resp.statusCode(), AtelierClient.summarizeError(status, errs));
		}
		final List<ClassIndex> indices = new ArrayList<>();
		try {
			final JSONObject resultOb = body.optJSONObject("result");
			final JSONArray content = resultOb != null ? resultOb.optJSONArray("content") : null;
			if (content != null) {
				for (int i = 0; i < content.length(); i++) {
					final JSONObject entry = content.getJSONObject(i);
					final String name = entry.optString("name", "");
					final String error = entry.optString("status", "");
					final JSONObject c = entry.optJSONObject("content");
					// A per-document failure becomes an error entry instead of aborting the batch.
					// An entry with neither status nor content is reported as "no content".
					if (error.isEmpty() && c != null) {
						final String classDesc = AtelierClient.getDescription(c);
						final JSONArray superOb = c.optJSONArray("super");
						final List<String> supers = new ArrayList<>();
						if (superOb != null) {
							for (int s = 0; s < superOb.length(); s++) {
								supers.add(superOb.optString(s, ""));
							}
						}
						indices.add(ClassIndex.of(name, classDesc, List.copyOf(supers),
								c.optBoolean("depr", false), c.optBoolean("depl", false), c.optBoolean("final", false), c.optBoolean("hidden", false),
								AtelierClient.parseMembers(c.optJSONArray("methods"), true),
								AtelierClient.parseMembers(c.optJSONArray("properties"), false),
								AtelierClient.parseMembers(c.optJSONArray("parameters"), false)));
					} else {
						indices.add(ClassIndex.ofError(name, error.isEmpty() ? "no content" : error));
					}
				}
			}
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, resp.statusCode(),
					"The action/index response for namespace '" + namespace + "' could not be understood (unexpected JSON shape).", e);
		}
		return List.copyOf(indices);
	}

	/**
	 * Parses one index method/property/parameter entry {name, desc, args, returntype, final, type, internal, private, ...}. Methods render
	 * as {@code name(arg As type, ...) As returntype}, other members as {@code name As type}.
	 */
	private static ClassMember parseMember(final JSONObject ob, final boolean method) {
		final String name = ob.optString("name", "");
		final String desc = AtelierClient.getDescription(ob);
		final boolean deprecated = ob.optBoolean("depr", false);
		final boolean finalMember = ob.optBoolean("final", false);
		final boolean internal = ob.optBoolean("internal", false);
		final boolean privateMember = ob.optBoolean("private", false);
		final String sig;
		if (method) {
			final StringBuilder arglist = new StringBuilder();
			final JSONArray argsArr = ob.optJSONArray("args");
			if (argsArr != null) {
				for (int i = 0; i < argsArr.length(); i++) {
					final JSONObject arg = argsArr.optJSONObject(i);
					// Non-object entries are skipped before the separator is written, so they
					// leave no stray ", ".
					if (arg == null) {
						continue;
					}
					if (arglist.length() > 0) {
						arglist.append(", ");
					}
					arglist.append(arg.optString("name", ""));
					final String argType = arg.optString("type", "");
					if (!argType.isEmpty()) { // untyped args keep the bare name
						arglist.append(" As ").append(argType);
					}
				}
			}
			final String ret = ob.optString("returntype", "");
			// Example: name "Run", args [{"name":"a","type":"%String"},{"name":"b"}] and
			// returntype "%Status" give "Run(a As %String, b) As %Status".
			sig = name + "(" + arglist + ")" + (ret.isEmpty() ? "" : " As " + ret);
		} else {
			final String type = ob.optString("type", "");
			sig = type.isEmpty() ? name : name + " As " + type; // no type (untyped property/parameter) - signature is just the NAME, not "NAME As "
		}
		return new ClassMember(name, desc, sig, deprecated, finalMember, internal, privateMember);
	}

	/** {@link #parseMember} over an optional JSON member/property array, in order. */
	private static List<ClassMember> parseMembers(final JSONArray arr, final boolean method) {
		final List<ClassMember> out = new ArrayList<>();
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				final JSONObject o = arr.optJSONObject(i);
				if (o != null) {
					out.add(AtelierClient.parseMember(o, method));
				}
			}
		}
		return List.copyOf(out);
	}

	/**
	 * Flattens the index's {@code desc} (string or array of strings, joined with newlines) to one XML-entity-decoded string; anything else
	 * yields an empty string.
	 */
	private static String getDescription(final JSONObject c) {
		final Object descOb = c.opt("desc");
		// Array lines are joined without a trailing newline, unlike getDocument, and entities are
		// decoded after joining.
		if (descOb instanceof final JSONArray arr) {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < arr.length(); i++) {
				if (i > 0) {
					sb.append('\n');
				}
				sb.append(arr.optString(i, ""));
			}
			return AtelierClient.unescapeXml(sb.toString());
		}
		return descOb instanceof String ? AtelierClient.unescapeXml((String) descOb) : "";
	}

	private static String quoteForRegex(final String s) {
		final StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			// Each regex metacharacter gets a backslash, so "a(b)" becomes "a\(b\)" and the server
			// matches the text literally.
			if ("\\.^$|?*+()[]{}".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static IrisServerException documentError(final String namespace, final String docName, final int httpStatus, final String status) {
		// A document counts as missing on HTTP 404, or when the status text contains "#16005" or,
		// in any case, "does not exist". Every other non-empty status becomes SERVER_ERROR with
		// the raw status text appended.
		final boolean notFound = httpStatus == 404 || status.contains("#16005") || status.toLowerCase(Locale.ROOT).contains("does not exist");
		if (notFound) {
			return new IrisServerException(IrisServerException.ErrorCode.NOT_FOUND, httpStatus,
					"Document '" + docName + "' does not exist in namespace '" + namespace + "' (" + status + ").");
		}
		return new IrisServerException(IrisServerException.ErrorCode.SERVER_ERROR, httpStatus,
				"The Atelier server reported a problem for document '" + docName + "' in namespace '" + namespace + "': " + status);
	}

	private JSONObject checkResponse(final HttpResponse<String> response, final String path) throws IrisServerException {
		final int code = response.statusCode();
		// 401 and 403 are classified before the body is read, so their messages never depend on
		// what the web server returns with them.
		if (code == 401) {
			throw new IrisServerException(IrisServerException.ErrorCode.AUTH_FAILED, code,
					"Login to the Atelier web server at " + this.webserverUrl + " was rejected for user '" + this.user + "'. "
							+ this.server.describeWebserverOrigin()
							+ ". Check that this really is the web server of this connection before you suspect the password.");
		}
		if (code == 403) {
			throw new IrisServerException(IrisServerException.ErrorCode.FORBIDDEN, code,
					"User '" + this.user + "' is not allowed to use the Atelier web server at " + this.webserverUrl
							+ " (HTTP 403). This usually means the user is missing the '%Development' resource. "
							+ this.server.describeWebserverOrigin() + ".");
		}
		final String body = response.body();
		// An empty body is SERVER_ERROR for HTTP 4xx/5xx and PROTOCOL_ERROR otherwise, since a
		// success must carry Atelier JSON.
		if (body == null || body.isBlank()) {
			if (code >= 400) {
				throw new IrisServerException(IrisServerException.ErrorCode.SERVER_ERROR, code,
						"The Atelier web server at " + this.webserverUrl + path + " answered with HTTP " + code + " and no further details.");
			}
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, code,
					"The Atelier web server at " + this.webserverUrl + path + " sent an empty response (HTTP " + code + ").");
		}
		try {
			// Any other status, including 4xx/5xx with a JSON body, is returned parsed; callers
			// check the Atelier status and the HTTP code themselves.
			return new JSONObject(body);
		} catch (final JSONException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.PROTOCOL_ERROR, code,
					"The response from " + this.webserverUrl + path + " was not valid Atelier JSON (HTTP " + code
							+ "). Is the web server suppressing detailed errors, or is this not an Atelier endpoint?", e);
		}
	}

	/** Builds the message for a failed Atelier search/index call from the response status array. */
	private static String summarizeError(final JSONObject status, final JSONArray errs) {
		// A non-blank summary wins; otherwise the first error's text is used, and a first entry
		// that is not an object gives the generic message.
		final String summary = status.optString("summary", "");
		if (!summary.isBlank()) {
			return "The Atelier server rejected the request: " + summary;
		}
		try {
			return "The Atelier server rejected the request: " + errs.getJSONObject(0).optString("error", "unknown error");
		} catch (final JSONException e) {
			return "The Atelier server rejected the request with an unspecified error.";
		}
	}

	/**
	 * Returns the password for HTTP Basic auth.
	 */
	private String getPassword() throws IrisServerException {
		final String password;
		try {
			password = this.server.readPassword();
		} catch (final PasswordUnreadableException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.NO_PASSWORD,
					"The password stored for this connection cannot be read on this computer or Windows account, so no login to the Atelier web server at "
							+ this.webserverUrl + " is possible. Open the connection properties and enter the password again.", e);
		}
		// An empty password is treated like a missing one, so no request is ever built with blank
		// credentials.
		if (password == null || password.isEmpty()) {
			throw new IrisServerException(IrisServerException.ErrorCode.NO_PASSWORD,
					"No password is available for user '" + this.user + "' on this connection, so no login to the Atelier web server at " + this.webserverUrl
							+ " is possible. Connect to the server (or store the password in the connection properties) and try again.");
		}
		return password;
	}

	/**
	 * Creates an Atelier request builder with HTTP Basic; the password is resolved per call, never cached. Every Atelier call goes
	 * through here.
	 */
	private HttpRequest.Builder newRequest(final String url) throws IrisServerException {
		try {
			// The password is read for every request, so a changed stored password takes effect
			// without a new client. The header value is "user:password" in UTF-8, Base64-encoded.
			final String credentials = this.user + ":" + this.getPassword();
			final String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
			return HttpRequest.newBuilder(new URI(url))
					.timeout(AtelierClient.requestTimeout)
					.header("Accept", "application/json")
					.header("Authorization", "Basic " + encoded);
		} catch (final URISyntaxException e) {
			// A malformed URL is thrown unchecked, not as IrisServerException.
			throw new IllegalArgumentException("Invalid Atelier request URL: " + url, e);
		}
	}

	/**
	 * Sends the request and always returns the body; non-2xx statuses are classified by {@link #checkResponse}, only transport failures
	 * (network, timeout) throw here.
	 */
	private HttpResponse<String> send(final HttpRequest.Builder request) throws IrisServerException {
		final HttpRequest httpRequest = request.build();
		try {
			// HttpTimeoutException, ConnectException and UnknownHostException are all
			// IOExceptions, so their catches must precede the IOException one or the code would
			// not compile.
			return this.httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (final HttpTimeoutException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.NETWORK,
					"The Atelier web server at " + this.webserverUrl + " did not answer in time (" + AtelierClient.requestTimeout.getSeconds()
							+ " s). Check that " + Redact.server(this.server) + " is reachable and that the web server is running.", e);
		} catch (final ConnectException | UnknownHostException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.NETWORK,
					"Could not reach the Atelier web server at " + this.webserverUrl + " (" + e.getClass().getSimpleName() + "). "
							+ this.server.describeWebserverOrigin() + ". Check that a private web server is running there.", e);
		} catch (final IOException e) {
			throw new IrisServerException(IrisServerException.ErrorCode.NETWORK,
					"Communication with the Atelier web server at " + this.webserverUrl + " failed: " + e.getMessage(), e);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag that the interrupted send cleared, so callers can still
			// observe the interruption.
			Thread.currentThread().interrupt();
			throw new IrisServerException(IrisServerException.ErrorCode.NETWORK,
					"The request to the Atelier web server at " + this.webserverUrl + " was interrupted.", e);
		}
	}

	/** Percent-encodes a single Atelier URL path segment; {@link URLEncoder} targets form-POST, not paths. */
	private static String encodePathSegment(final String segment) {
		final StringBuilder sb = new StringBuilder(segment.length() + 8);
		// Works on the UTF-8 bytes and keeps only unreserved characters: "%SYS" becomes "%25SYS",
		// "a b" becomes "a%20b" where URLEncoder would give "a+b", and "/" becomes "%2F", so a
		// name can never add path segments.
		for (final byte b : segment.getBytes(StandardCharsets.UTF_8)) {
			final int c = b & 0xFF;
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(String.format("%02X", c));
			}
		}
		return sb.toString();
	}

	@Override
	public void close() {
		this.httpClient.close();
		this.cache.clear();
	}
}
