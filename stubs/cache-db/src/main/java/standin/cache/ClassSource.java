/*
 * Part of the stand-in for a Caché instance (stand-in Caché object binding): reads and edits the UDL text of a class
 * definition, as the class dictionary objects (ClassDefinition, PropertyDefinition, StorageDefinition,
 * CompiledTrigger) see it. Not Caché's class compiler.
 */
package standin.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class in UDL form: {@code /// description} lines, {@code Class Name Extends Super [ keywords ]}, then members at
 * the start of a line ({@code Property Name As %String [ SqlFieldName = NAME ];}, {@code Trigger T [ Event = INSERT ]}
 * followed by a body from a line <code>{</code> to a line <code>}</code>, {@code Storage Default} with XML elements
 * such as {@code <DataLocation>} in its body), each with its own {@code ///} description lines.
 */
public final class ClassSource {

	private static final Pattern CLASS = Pattern.compile("^Class\\s+([%\\w.]+)(?:\\s+Extends\\s+(\\([^)]*\\)|[%\\w.]+))?");
	private static final Pattern MEMBER = Pattern.compile(
			"^(ClassMethod|Method|Property|Relationship|Query|Index|Parameter|Trigger|ForeignKey|XData|Projection|Storage)\\s+(\"[^\"]+\"|[%\\w]+)(.*)$");
	private static final Pattern KEYWORDS = Pattern.compile("\\[([^\\[\\]]*)\\]\\s*;?\\s*$");

	/**
	 * A member: its kind (Property, Trigger, Storage, ...), name, keywords (upper-case names; "1" for a plain
	 * keyword, "0" for Not X), body text (null without a body), and its lines: first description line, member line,
	 * last line.
	 */
	public record Member(String kind, String name, Map<String, String> keywords, String body, int docFrom, int line, int end) {

		public String keyword(String name) {
			return keywords.get(name.toUpperCase(Locale.ROOT));
		}
	}

	private ClassSource() {
	}

	private static String[] lines(String source) {
		return (source == null ? "" : source).split("\\R", -1);
	}

	private static int classLine(String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			if (CLASS.matcher(lines[i]).find()) {
				return i;
			}
		}
		return -1;
	}

	/** The class name, null if the text holds no class. */
	public static String name(String source) {
		String[] l = lines(source);
		int c = classLine(l);
		if (c < 0) {
			return null;
		}
		Matcher m = CLASS.matcher(l[c]);
		m.find();
		return m.group(1);
	}

	/** The super classes as written (the % shorthand not expanded). */
	public static List<String> supers(String source) {
		String[] l = lines(source);
		int c = classLine(l);
		List<String> out = new ArrayList<>();
		if (c >= 0) {
			Matcher m = CLASS.matcher(l[c]);
			m.find();
			if (m.group(2) != null) {
				for (String s : m.group(2).replaceAll("[()\\s]", "").split(",")) {
					if (!s.isEmpty()) {
						out.add(s);
					}
				}
			}
		}
		return out;
	}

	/** The classes of a file: split before each description block or line that starts a class. */
	public static List<String> split(String text) {
		String[] l = lines(text);
		List<Integer> starts = new ArrayList<>();
		for (int i = 0; i < l.length; i++) {
			if (CLASS.matcher(l[i]).find()) {
				int s = i;
				while (s > 0 && l[s - 1].startsWith("///")) {
					s--;
				}
				starts.add(s);
			}
		}
		List<String> out = new ArrayList<>();
		for (int k = 0; k < starts.size(); k++) {
			int from = k == 0 ? 0 : starts.get(k);
			int to = k + 1 < starts.size() ? starts.get(k + 1) : l.length;
			out.add(String.join("\n", java.util.Arrays.asList(l).subList(from, to)).strip() + "\n");
		}
		return out;
	}

	/** The class description (its /// lines, without the slashes), "" if none. */
	public static String description(String source) {
		String[] l = lines(source);
		int c = classLine(l);
		return c < 0 ? "" : doc(l, docFrom(l, c, 0), c);
	}

	/** The source with the class description replaced (null or "" removes it). */
	public static String withDescription(String source, String text) {
		String[] l = lines(source);
		int c = classLine(l);
		if (c < 0) {
			throw new IllegalArgumentException("no class in the source");
		}
		return replace(l, docFrom(l, c, 0), c, docLines(text));
	}

	/** The members of the class itself, in source order. */
	public static List<Member> members(String source) {
		String[] l = lines(source);
		int c = classLine(l);
		List<Member> out = new ArrayList<>();
		for (int i = c + 1; c >= 0 && i < l.length; i++) {
			Matcher m = MEMBER.matcher(l[i]);
			if (!m.find()) {
				continue;
			}
			int end = i;
			String body = null;
			if (i + 1 < l.length && l[i + 1].strip().equals("{")) {
				int j = i + 2;
				while (j < l.length && !l[j].equals("}")) {
					j++;
				}
				body = String.join("\n", java.util.Arrays.asList(l).subList(i + 2, Math.min(j, l.length)));
				end = Math.min(j, l.length - 1);
			}
			Matcher k = KEYWORDS.matcher(m.group(3));
			out.add(new Member(m.group(1), m.group(2).replace("\"", ""), keywords(k.find() ? k.group(1) : null), body,
					docFrom(l, i, c + 1), i, end));
			i = end;
		}
		return out;
	}

	/** The member of that kind and name (any case), null if the class itself has none. */
	public static Member member(String source, String kind, String name) {
		for (Member m : members(source)) {
			if (m.kind.equalsIgnoreCase(kind) && m.name.equalsIgnoreCase(name)) {
				return m;
			}
		}
		return null;
	}

	/** The member's description (its /// lines), "" if none. */
	public static String description(String source, Member member) {
		return doc(lines(source), member.docFrom, member.line);
	}

	/** The source with the description of a member replaced. */
	public static String withMemberDescription(String source, String kind, String name, String text) {
		Member m = requireMember(source, kind, name);
		return replace(lines(source), m.docFrom, m.line, docLines(text));
	}

	/** The text of a top-level element of a storage body, e.g. DataLocation; null if it has none. */
	public static String storageElement(Member storage, String element) {
		Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(storage.body == null ? "" : storage.body);
		return m.find() ? unescape(m.group(1)) : null;
	}

	/** The source with a storage element set (added before the end of the storage body if it has none yet). */
	public static String withStorageElement(String source, String storageName, String element, String value) {
		Member s = requireMember(source, "Storage", storageName);
		String[] l = lines(source);
		String tag = "<" + element + ">" + escape(value == null ? "" : value) + "</" + element + ">";
		Pattern p = Pattern.compile("<" + element + ">[^<]*</" + element + ">");
		for (int i = s.line + 2; i < s.end; i++) {
			Matcher m = p.matcher(l[i]);
			if (m.find()) {
				l[i] = l[i].substring(0, m.start()) + tag + l[i].substring(m.end());
				return String.join("\n", l);
			}
		}
		return replace(l, s.end, s.end, List.of(tag));
	}

	private static Member requireMember(String source, String kind, String name) {
		Member m = member(source, kind, name);
		if (m == null) {
			throw new IllegalStateException("ERROR #5809: the class has no " + kind + " " + name);
		}
		return m;
	}

	private static Map<String, String> keywords(String list) {
		Map<String, String> out = new LinkedHashMap<>();
		if (list == null) {
			return out;
		}
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int from = 0;
		for (int i = 0; i <= list.length(); i++) {
			char ch = i < list.length() ? list.charAt(i) : ',';
			if (ch == '"') {
				quoted = !quoted;
			} else if (!quoted && (ch == '(' || ch == '{')) {
				depth++;
			} else if (!quoted && (ch == ')' || ch == '}')) {
				depth--;
			} else if (!quoted && depth == 0 && ch == ',') {
				parts.add(list.substring(from, i).strip());
				from = i + 1;
			}
		}
		for (String t : parts) {
			int eq = t.indexOf('=');
			if (t.isEmpty()) {
				continue;
			} else if (eq > 0) {
				String v = t.substring(eq + 1).strip();
				out.put(t.substring(0, eq).strip().toUpperCase(Locale.ROOT), v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")
						? v.substring(1, v.length() - 1).replace("\"\"", "\"") : v);
			} else if (t.regionMatches(true, 0, "Not ", 0, 4)) {
				out.put(t.substring(4).strip().toUpperCase(Locale.ROOT), "0");
			} else {
				out.put(t.toUpperCase(Locale.ROOT), "1");
			}
		}
		return out;
	}

	private static int docFrom(String[] l, int line, int floor) {
		int d = line;
		while (d > floor && l[d - 1].startsWith("///")) {
			d--;
		}
		return d;
	}

	private static String doc(String[] l, int from, int to) {
		List<String> out = new ArrayList<>();
		for (int i = from; i < to; i++) {
			String t = l[i].substring(3);
			out.add(t.startsWith(" ") ? t.substring(1) : t);
		}
		return String.join("\n", out);
	}

	private static List<String> docLines(String text) {
		List<String> out = new ArrayList<>();
		if (text != null && !text.isEmpty()) {
			for (String t : text.split("\\R", -1)) {
				out.add("/// " + t);
			}
		}
		return out;
	}

	private static String replace(String[] l, int from, int to, List<String> with) {
		List<String> out = new ArrayList<>(java.util.Arrays.asList(l).subList(0, from));
		out.addAll(with);
		out.addAll(java.util.Arrays.asList(l).subList(to, l.length));
		return String.join("\n", out);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
