/*
 * Stand-in for the IRIS web server's Atelier REST API (/api/atelier/...). It is not IRIS: it serves a folder
 * of plain text documents so that AtelierClient can be tested and run without an IRIS instance.
 */
package standin.atelier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * A localhost HTTP server over {@code <folder>/<NAMESPACE>/<Name.cls|.mac|.int|.inc>} (UTF-8, one line per
 * {@code content} item). Namespaces are the subfolders (matched ignoring case). Every request needs HTTP Basic
 * with the user (ignoring case) and password given at start, else 401 without a body.
 * <ul>
 * <li>{@code GET /api/atelier/}: descriptor (api {@value #API}, namespaces); any {@code /vN/} is accepted below it.</li>
 * <li>{@code GET|PUT|DELETE /api/atelier/vN/{ns}/doc/{name}}: ETag = CRC32 and length of the file; {@code If-None-Match}
 * gives 304; PUT takes {@code {"enc":false,"content":[...]}} (409 only if {@code If-Match} differs and
 * {@code ignoreConflict=1} is absent); a missing document is 404 with {@code result.status} "... does not exist".</li>
 * <li>{@code POST .../action/compile}: the compile check reports every line starting with {@code ERROR} (column 1, any
 * document) and, in a {@code .cls}, unbalanced braces (counted outside {@code "..."} and outside lines starting with
 * {@code //}, {@code ;} or {@code #;}). Error texts are XML-escaped.</li>
 * <li>{@code GET .../action/search}: {@code query} (regex if {@code regex=1}, else literal; {@code case=0} ignores case),
 * {@code documents} globs, {@code sys=1} adds {@code %} names, {@code gen=1} adds {@code .int} (taken as generated),
 * {@code max} (default 200). {@code line} is the 1-based line of the document.</li>
 * <li>{@code POST .../action/index}: parsed plainly from the {@code .cls} text (declarations start in column 1).</li>
 * </ul>
 */
public final class AtelierStandIn implements AutoCloseable {

	/** API level reported by the descriptor. */
	public static final int API = 2;
	/**
	 * Only names ending in .cls, .mac, .int or .inc pass this check, so in this stub any other
	 * name is refused with 400. The Atelier API on IRIS also serves other documents, such as web
	 * application (CSP) files.
	 */
	private static final Pattern DOC_NAME = Pattern.compile("%?[A-Za-z0-9][A-Za-z0-9.]*\\.(?i:cls|mac|int|inc)");
	private static final String NAME = "([%\\w]+|\"[^\"]*\")";
	private static final Pattern CLASS = Pattern.compile("Class\\s+([%\\w.]+)(?:\\s+Extends\\s+(?:\\(([^)]*)\\)|([%\\w.]+)))?");
	private static final Pattern METHOD = Pattern.compile("(?:Class)?Method\\s+" + NAME + "\\s*\\(");
	private static final Pattern ARG = Pattern.compile("(?:(?:ByRef|Output)\\s+)?([%\\w]+(?:\\.\\.\\.)?)(?:\\s+As\\s+([%\\w.]+))?");
	private static final Pattern AS_TYPE = Pattern.compile("\\s+As\\s+([%\\w.]+)");
	private static final Pattern PROPERTY = Pattern.compile("(?:Property|Relationship)\\s+" + NAME + "(?:\\s+As\\s+((?i:(?:list|array)\\s+of\\s+)?[%\\w.]+))?");
	private static final Pattern PARAMETER = Pattern.compile("Parameter\\s+([%\\w]+)(?:\\s+As\\s+([%\\w.]+))?(?:\\s*=\\s*([^;\\[]*))?");
	private static final Pattern MEMBER = Pattern.compile("(?:ClassMethod|Method|Property|Relationship|Parameter|Query|Index|XData|Trigger|ForeignKey|Storage)\\s+" + NAME);
	private static final Pattern KEYWORDS = Pattern.compile("\\[([^\\]]*)\\]");
	private static final Pattern STRING_ITEM = Pattern.compile("\\G\\s*,?\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final Path folder;
	private final String user;
	private final String password;
	private final HttpServer http;
	private final List<String> requests = new ArrayList<>();

	private AtelierStandIn(final Path folder, final int port, final String user, final String password) throws IOException {
		this.folder = folder;
		this.user = user;
		this.password = password;
		this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.http.createContext("/api/atelier", this::handle);
	}

	/** Starts the stand-in on localhost; {@code port} 0 picks a free port. */
	public static AtelierStandIn start(final Path folder, final int port, final String user, final String password) throws IOException {
		if (!Files.isDirectory(folder)) {
			throw new IOException("Not a folder: " + folder);
		}
		final AtelierStandIn standIn = new AtelierStandIn(folder, port, user, password);
		standIn.http.start();
		return standIn;
	}

	/** Command line: {@code <folder> <port|0> <user> <password>}; serves until the JVM is stopped. */
	public static void main(final String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: java standin.atelier.AtelierStandIn <folder> <port|0> <user> <password>");
			System.exit(2);
		}
		final AtelierStandIn standIn = AtelierStandIn.start(Path.of(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
		System.out.println("Atelier stand-in at http://localhost:" + standIn.getPort() + "/api/atelier/ serving " + args[0]);
	}

	public int getPort() {
		return this.http.getAddress().getPort();
	}

	/** The requests answered so far, each as {@code "METHOD /raw/path -> status"}. */
	public synchronized List<String> requests() {
		return List.copyOf(this.requests);
	}

	@Override
	public void close() {
		this.http.stop(0);
	}

	private record Reply(int code, Object body, String etag) {
	}

	private synchronized void handle(final HttpExchange ex) throws IOException {
		try {
			Reply reply;
			if (!this.authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"IRIS stand-in\"");
				reply = new Reply(401, null, null);
			} else {
				try {
					reply = this.route(ex);
				} catch (final IllegalArgumentException e) {
					reply = fail(400, "Malformed request: " + e.getMessage());
				} catch (final RuntimeException e) {
					reply = fail(500, "Stand-in failure: " + e);
				}
			}
			this.requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " -> " + reply.code());
			if (reply.etag() != null) {
				ex.getResponseHeaders().set("ETag", reply.etag());
			}
			final byte[] bytes = reply.body() == null ? null : json(reply.body()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(reply.code(), bytes == null ? -1 : bytes.length);
			if (bytes != null) {
				ex.getResponseBody().write(bytes);
			}
		} finally {
			ex.close();
		}
	}

	private boolean authorized(final String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		final String pair;
		try {
			pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (final IllegalArgumentException e) {
			return false;
		}
		final int colon = pair.indexOf(':');
		return colon > 0 && pair.substring(0, colon).equalsIgnoreCase(this.user) && pair.substring(colon + 1).equals(this.password);
	}

	private Reply route(final HttpExchange ex) throws IOException {
		final String method = ex.getRequestMethod();
		final String path = ex.getRequestURI().getRawPath();
		final List<String> seg = new ArrayList<>();
		for (final String s : path.substring("/api/atelier".length()).split("/")) {
			if (!s.isEmpty()) {
				seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		}
		final Map<String, String> q = new HashMap<>();
		final String rawQuery = ex.getRequestURI().getRawQuery();
		for (final String p : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			final String[] kv = p.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		if (seg.isEmpty() && method.equals("GET")) {
			return new Reply(200, ok(obj("content", obj("version", "IRIS stand-in (Atelier REST)", "api", API, "namespaces", this.namespaces()))), null);
		}
		final Path ns = seg.size() == 4 && seg.get(0).matches("v\\d+") ? this.namespace(seg.get(1)) : null;
		if (ns == null) {
			return fail(404, seg.size() == 4 ? "Namespace '" + seg.get(1) + "' does not exist." : "No such endpoint: " + method + " " + path);
		}
		final String name = seg.get(3);
		final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		switch (seg.get(2) + " " + name + " " + method) {
		case "action compile POST":
			return compile(ns, q.getOrDefault("flags", ""), strings(body, null));
		case "action search GET":
			return search(ns, q);
		case "action index POST":
			return index(ns, strings(body, null));
		default:
			break;
		}
		final Path file = seg.get(2).equals("doc") ? doc(ns, name) : null;
		if (file == null) {
			return seg.get(2).equals("doc") ? fail(400, "Invalid document name '" + name + "'.") : fail(404, "No such endpoint: " + method + " " + path);
		}
		final boolean exists = Files.isRegularFile(file);
		// In this stub the ETag is the CRC32 and byte length of the file, so saving identical
		// bytes again gives the same tag. IRIS derives the ETag from the document's timestamp
		// instead.
		final String etag = exists ? etag(Files.readAllBytes(file)) : null;
		if (!exists && !method.equals("PUT")) {
			return fail(404, "Document '" + name + "' does not exist.");
		}
		switch (method) {
		case "GET":
			if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				return new Reply(304, null, etag);
			}
			return new Reply(200, ok(obj("name", name, "status", "", "enc", false, "content", lines(file))), etag);
		case "PUT":
			final String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
			if (exists && ifMatch != null && !ifMatch.equals(etag) && !"1".equals(q.get("ignoreConflict"))) {
				return fail(409, "Document '" + name + "' changed on the server; save with ignoreConflict=1 to overwrite.");
			}
			// This stub refuses a body with "enc":true with a 400. The Atelier API on IRIS accepts
			// such content as base64-encoded binary.
			if (body.matches("(?s).*\"enc\"\\s*:\\s*true.*")) {
				return fail(400, "Binary documents (\"enc\":true) are not supported by the stand-in.");
			}
			final StringBuilder text = new StringBuilder();
			strings(body, "content").forEach(line -> text.append(line).append('\n'));
			final byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
			Files.write(file, bytes);
			return new Reply(exists ? 200 : 201, ok(obj("name", name, "status", "", "content", List.of())), etag(bytes));
		case "DELETE":
			Files.delete(file);
			return new Reply(200, ok(obj("name", name, "status", "")), null);
		default:
			return fail(405, "Method " + method + " is not supported here.");
		}
	}

	/**
	 * This stub does not compile anything. It only reports lines starting with ERROR and, in a
	 * .cls, unbalanced braces, so any other mistake passes. IRIS runs its class or routine
	 * compiler here and reports that compiler's errors.
	 */
	private static Reply compile(final Path ns, final String flags, final List<String> names) throws IOException {
		final List<Object> errors = new ArrayList<>();
		final List<String> console = new ArrayList<>(List.of("Compilation started with qualifiers '" + flags + "'"));
		for (final String name : names) {
			final Path file = doc(ns, name);
			if (file == null || !Files.isRegularFile(file)) {
				errors.add(compileError(name, 0, "Document '" + name + "' does not exist."));
				continue;
			}
			console.add("Compiling " + name);
			final boolean cls = name.toLowerCase(Locale.ROOT).endsWith(".cls");
			final List<String> lines = lines(file);
			int depth = 0;
			for (int i = 0; i < lines.size(); i++) {
				final String line = lines.get(i);
				final String t = line.strip();
				if (line.startsWith("ERROR")) {
					errors.add(compileError(name, i + 1, line));
				}
				boolean inString = false;
				for (final char c : cls && !t.startsWith("//") && !t.startsWith(";") && !t.startsWith("#;") ? line.toCharArray() : new char[0]) {
					inString ^= c == '"';
					depth += inString ? 0 : c == '{' ? 1 : c == '}' ? -1 : 0;
					if (depth < 0) {
						errors.add(compileError(name, i + 1, "'}' without a matching '{'"));
						depth = 0;
					}
				}
			}
			if (depth > 0) {
				errors.add(compileError(name, lines.size(), depth + " '{' not closed at the end of the class"));
			}
		}
		console.add(errors.isEmpty() ? "Compilation finished successfully." : "Detected " + errors.size() + " error(s) during compilation.");
		final String summary = errors.isEmpty() ? "" : "Compilation failed with " + errors.size() + " error(s).";
		return new Reply(200, obj("status", obj("errors", errors, "summary", summary), "console", console, "result", obj("content", List.of())), null);
	}

	private static Map<String, Object> compileError(final String doc, final int line, final String text) {
		final String xml = (doc + "(" + line + "): " + text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return obj("error", xml, "doc", doc, "line", line, "severity", 3);
	}

	private static Reply search(final Path ns, final Map<String, String> q) throws IOException {
		final Pattern pattern;
		try {
			final String query = q.getOrDefault("query", "");
			pattern = Pattern.compile("1".equals(q.get("regex")) ? query : Pattern.quote(query), "0".equals(q.get("case")) ? Pattern.CASE_INSENSITIVE : 0);
		} catch (final PatternSyntaxException e) {
			return fail(400, "Invalid regular expression: " + e.getDescription());
		}
		final List<String> globs = new ArrayList<>();
		for (final String g : q.getOrDefault("documents", "*").split(",")) {
			globs.add(Pattern.quote(g.strip()).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
		}
		final Pattern docs = Pattern.compile(String.join("|", globs), Pattern.CASE_INSENSITIVE);
		final int max = Integer.parseInt(q.getOrDefault("max", "200"));
		final List<Object> result = new ArrayList<>();
		int total = 0;
		boolean capped = false;
		try (Stream<Path> files = Files.list(ns)) {
			for (final Path file : files.sorted().toList()) {
				final String name = file.getFileName().toString();
				if (capped || doc(ns, name) == null || !docs.matcher(name).matches() || name.startsWith("%") && !"1".equals(q.get("sys"))
						|| name.toLowerCase(Locale.ROOT).endsWith(".int") && !"1".equals(q.get("gen"))) {
					continue;
				}
				final List<Object> matches = new ArrayList<>();
				final List<String> lines = lines(file);
				String member = null;
				for (int i = 0; i < lines.size() && !capped; i++) {
					final String line = lines.get(i);
					final Matcher m = MEMBER.matcher(line);
					member = m.lookingAt() ? m.group(1) : line.startsWith("Class ") ? null : member;
					if (pattern.matcher(line).find() && !(capped = total == max)) {
						total++;
						matches.add(member == null ? obj("line", i + 1, "text", line) : obj("member", member, "line", i + 1, "text", line));
					}
				}
				if (!matches.isEmpty()) {
					result.add(obj("doc", name, "matches", matches));
				}
			}
		}
		final List<String> console = capped ? List.of("WARNING: maximum search limit reached (" + max + " matches).") : List.of();
		return new Reply(200, obj("status", obj("errors", List.of(), "summary", ""), "console", console, "result", result), null);
	}

	private static Reply index(final Path ns, final List<String> names) throws IOException {
		final List<Object> content = new ArrayList<>();
		for (final String name : names) {
			final Path file = doc(ns, name);
			if (file == null || !name.toLowerCase(Locale.ROOT).endsWith(".cls")) {
				content.add(obj("name", name, "status", "'" + name + "' is not a class document."));
			} else if (!Files.isRegularFile(file)) {
				content.add(obj("name", name, "status", "Document '" + name + "' does not exist."));
			} else {
				content.add(obj("name", name, "status", "", "content", parseClass(lines(file))));
			}
		}
		return new Reply(200, ok(obj("content", content)), null);
	}

	/** Reads the Class, Method/ClassMethod, Property/Relationship and Parameter lines and the {@code ///} lines right above them. */
	private static Map<String, Object> parseClass(final List<String> lines) {
		final Map<String, Object> cls = obj("desc", "", "super", List.of(), "depr", false, "depl", false, "final", false, "hidden", false);
		final List<Object> methods = new ArrayList<>();
		final List<Object> properties = new ArrayList<>();
		final List<Object> parameters = new ArrayList<>();
		final List<String> comment = new ArrayList<>();
		for (final String line : lines) {
			if (line.strip().startsWith("///")) {
				comment.add(line.strip().substring(3).replaceFirst("^ ", ""));
				continue;
			}
			final String desc = String.join("\n", comment);
			comment.clear();
			Matcher m;
			if ((m = CLASS.matcher(line)).lookingAt()) {
				final String supers = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : "";
				final List<String> kw = keywords(line.substring(m.end()));
				cls.putAll(obj("desc", desc, "super", supers.isBlank() ? List.of() : List.of(supers.strip().split("\\s*,\\s*")),
						"depr", kw.contains("deprecated"), "final", kw.contains("final"), "hidden", kw.contains("hidden")));
			} else if ((m = METHOD.matcher(line)).lookingAt()) {
				final List<Object> args = new ArrayList<>();
				int depth = 1;
				int end = m.end();
				boolean inString = false;
				for (int start = end; end < line.length() && depth > 0; end++) {
					final char c = line.charAt(end);
					inString ^= c == '"';
					depth += inString ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
					final Matcher a = ARG.matcher(line.substring(start, end).strip());
					if (!inString && (depth == 0 || depth == 1 && c == ',') && a.lookingAt()) {
						args.add(a.group(2) == null ? obj("name", a.group(1)) : obj("name", a.group(1), "type", a.group(2)));
						start = end + 1;
					}
				}
				final Matcher ret = AS_TYPE.matcher(line.substring(end));
				methods.add(member(obj("name", m.group(1), "desc", desc, "args", args, "returntype", ret.lookingAt() ? ret.group(1) : ""), line.substring(end)));
			} else if ((m = PROPERTY.matcher(line)).lookingAt()) {
				properties.add(member(obj("name", m.group(1), "desc", desc, "type", m.group(2) == null ? "" : m.group(2)), line.substring(m.end())));
			} else if ((m = PARAMETER.matcher(line)).lookingAt()) {
				parameters.add(member(obj("name", m.group(1), "desc", desc, "type", m.group(2) == null ? "" : m.group(2),
						"default", m.group(3) == null ? "" : m.group(3).strip()), line.substring(m.end())));
			}
		}
		cls.putAll(obj("methods", methods, "properties", properties, "parameters", parameters));
		return cls;
	}

	/** Adds the flags from the first {@code [ ... ]} of {@code rest} ("Not Final" stays false). */
	private static Map<String, Object> member(final Map<String, Object> member, final String rest) {
		final List<String> kw = keywords(rest);
		member.putAll(obj("depr", kw.contains("deprecated"), "final", kw.contains("final"), "internal", kw.contains("internal"), "private", kw.contains("private")));
		return member;
	}

	private static List<String> keywords(final String rest) {
		final Matcher m = KEYWORDS.matcher(rest);
		return m.find() ? List.of(m.group(1).strip().toLowerCase(Locale.ROOT).split("\\s*,\\s*")) : List.of();
	}

	private List<String> namespaces() throws IOException {
		try (Stream<Path> dirs = Files.list(this.folder)) {
			return dirs.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
		}
	}

	private Path namespace(final String name) throws IOException {
		return this.namespaces().stream().filter(name::equalsIgnoreCase).findFirst().map(this.folder::resolve).orElse(null);
	}

	private static Path doc(final Path ns, final String name) {
		return DOC_NAME.matcher(name).matches() ? ns.resolve(name) : null;
	}

	private static List<String> lines(final Path file) throws IOException {
		return Files.readString(file, StandardCharsets.UTF_8).lines().toList();
	}

	private static String etag(final byte[] bytes) {
		final CRC32 crc = new CRC32();
		crc.update(bytes);
		return "\"" + Long.toHexString(crc.getValue()) + "-" + bytes.length + "\"";
	}

	private static Map<String, Object> ok(final Object result) {
		return obj("status", obj("errors", List.of(), "summary", ""), "console", List.of(), "result", result);
	}

	private static Reply fail(final int code, final String message) {
		return new Reply(code, obj("status", obj("errors", List.of(obj("error", message)), "summary", message), "console", List.of(), "result", obj("status", message)), null);
	}

	private static Map<String, Object> obj(final Object... keyValues) {
		final Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private static String json(final Object v) {
		final StringBuilder sb = new StringBuilder();
		if (v instanceof final Map<?, ?> map) {
			map.forEach((k, val) -> sb.append(sb.length() == 0 ? "{" : ",").append(json(k)).append(':').append(json(val)));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (v instanceof final List<?> list) {
			list.forEach(val -> sb.append(sb.length() == 0 ? "[" : ",").append(json(val)));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		if (v == null || v instanceof Number || v instanceof Boolean) {
			return String.valueOf(v);
		}
		for (final char c : v.toString().toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return "\"" + sb + "\"";
	}

	/** The JSON string items of the array after {@code "key":} (or of the whole body for {@code null}); all a request body needs. */
	private static List<String> strings(final String body, final String key) {
		final Matcher open = Pattern.compile((key == null ? "^" : "\"" + key + "\"\\s*:") + "\\s*\\[").matcher(body);
		final List<String> items = new ArrayList<>();
		int end = open.find() ? open.end() : -1;
		for (final Matcher m = STRING_ITEM.matcher(body).region(Math.max(end, 0), body.length()); end >= 0 && m.find(); end = m.end()) {
			final String raw = m.group(1);
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (c == '\\') {
					c = raw.charAt(++i);
					c = c == 'u' ? (char) Integer.parseInt(raw.substring(i + 1, (i += 4) + 1), 16)
							: c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
				}
				sb.append(c);
			}
			items.add(sb.toString());
		}
		if (end < 0 || !body.substring(end).strip().startsWith("]")) {
			throw new IllegalArgumentException("expected " + (key == null ? "a JSON array" : "\"" + key + "\": [...]") + " of strings in the body");
		}
		return items;
	}
}
