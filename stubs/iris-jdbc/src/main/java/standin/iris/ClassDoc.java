/*
 * Part of the stand-in for an InterSystems IRIS instance (stand-in IRIS JDBC driver / native API): what the class
 * dictionary says about one class, read from its UDL source. Not IRIS's class compiler.
 */
package standin.iris;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class read from UDL text: the {@code ///} description before {@code Class Name Extends Super [ keywords ]},
 * the members (one per line starting with ClassMethod, Method, Property, Relationship, Query, Index, Parameter,
 * ...) and the Storage blocks (their XML elements such as {@code <DataLocation>} and the per-property
 * {@code <Selectivity>}, {@code <OutlierSelectivity>}, {@code <AverageFieldSize>}).
 */
final class ClassDoc {

	private static final Pattern CLASS = Pattern.compile("^Class\\s+([%\\w.]+)(?:\\s+Extends\\s+(\\([^)]*\\)|[%\\w.]+))?\\s*(?:\\[(.*)\\])?");
	private static final Pattern MEMBER = Pattern.compile(
			"^(ClassMethod|Method|Property|Relationship|Query|Index|Parameter|Trigger|ForeignKey|XData|Projection|Storage)\\s+(\"[^\"]+\"|[%\\w]+)(.*)");
	private static final Pattern AS_TYPE = Pattern.compile("\\bAs\\s+(?:list Of\\s+|array Of\\s+)?([%\\w.]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	private static final Pattern STORAGE_PROPERTY = Pattern.compile("(?s)<Property name=\"([^\"]+)\">(.*?)</Property>");

	String name;
	String superList = "";
	String description = "";
	/** Keywords of the class, upper-case names; "1" for a plain keyword, "0" for Not X. */
	final Map<String, String> keywords = new LinkedHashMap<>();
	/** Members: {kind, name, type}. */
	final List<String[]> members = new ArrayList<>();
	/** Storage blocks: element name to text, plus "Name". */
	final List<Map<String, String>> storages = new ArrayList<>();
	/** Per-property storage statistics: property name (upper) to element name to text. */
	final Map<String, Map<String, String>> storageProperties = new LinkedHashMap<>();

	static ClassDoc parse(String source) {
		ClassDoc d = new ClassDoc();
		String[] lines = source == null ? new String[0] : source.split("\\R");
		List<String> doc = new ArrayList<>();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String t = line.strip();
			if (d.name == null) {
				Matcher m = CLASS.matcher(t);
				if (t.startsWith("///")) {
					doc.add(t.substring(3).strip());
				} else if (m.find()) {
					d.name = m.group(1);
					d.superList = m.group(2) == null ? "" : m.group(2).replaceAll("[()\\s]", "");
					d.description = String.join("\n", doc);
					d.keywords(m.group(3));
				} else {
					doc.clear();
				}
				continue;
			}
			Matcher m = MEMBER.matcher(line);
			if (!m.find()) {
				continue;
			}
			String kind = m.group(1);
			String member = m.group(2).replace("\"", "");
			String rest = m.group(3);
			if (rest.startsWith("(")) {
				// a method's or query's type follows its argument list
				int depth = 0;
				int end = 0;
				while (end < rest.length() && (depth += rest.charAt(end) == '(' ? 1 : rest.charAt(end) == ')' ? -1 : 0) > 0) {
					end++;
				}
				rest = rest.substring(Math.min(end + 1, rest.length()));
			}
			Matcher type = AS_TYPE.matcher(rest);
			d.members.add(new String[] { kind, member, type.find() ? type.group(1) : "" });
			if (kind.equals("Storage")) {
				StringBuilder block = new StringBuilder();
				while (++i < lines.length && !lines[i].equals("}")) {
					block.append(lines[i]).append('\n');
				}
				d.storage(member, block.toString());
			}
		}
		return d;
	}

	private void keywords(String list) {
		if (list == null) {
			return;
		}
		for (String k : list.split(",")) {
			String t = k.strip();
			if (t.isEmpty()) {
				continue;
			}
			int eq = t.indexOf('=');
			if (eq > 0) {
				keywords.put(t.substring(0, eq).strip().toUpperCase(Locale.ROOT), t.substring(eq + 1).strip());
			} else if (t.regionMatches(true, 0, "Not ", 0, 4)) {
				keywords.put(t.substring(4).strip().toUpperCase(Locale.ROOT), "0");
			} else {
				keywords.put(t.toUpperCase(Locale.ROOT), "1");
			}
		}
	}

	private void storage(String storageName, String xml) {
		Matcher p = STORAGE_PROPERTY.matcher(xml);
		while (p.find()) {
			Map<String, String> stats = new LinkedHashMap<>();
			Matcher tag = TAG.matcher(p.group(2));
			while (tag.find()) {
				stats.put(tag.group(1), tag.group(2));
			}
			storageProperties.put(p.group(1).toUpperCase(Locale.ROOT), stats);
		}
		// top-level elements only: property statistics and data maps are nested
		String top = xml.replaceAll("(?s)<Property name=.*?</Property>|<Data name=.*?</Data>|<SQLMap name=.*?</SQLMap>", "");
		Map<String, String> s = new LinkedHashMap<>();
		s.put("Name", storageName);
		Matcher tag = TAG.matcher(top);
		while (tag.find()) {
			s.putIfAbsent(tag.group(1), tag.group(2));
		}
		s.putIfAbsent("Type", "%Storage.Persistent");
		storages.add(s);
	}

	boolean flag(String keyword) {
		return "1".equals(keywords.get(keyword));
	}

	/** The class type: the ClassType keyword, else persistent/serial by the super classes. */
	String classType() {
		String t = keywords.get("CLASSTYPE");
		if (t != null) {
			return t;
		}
		String s = superList.toLowerCase(Locale.ROOT);
		return s.contains("persistent") ? "persistent" : s.contains("serialobject") ? "serial" : "";
	}

	/** SQL schema this class projects to: its package, dots as underscores; package User is SQLUser. */
	String sqlSchema() {
		int dot = name.lastIndexOf('.');
		String pkg = dot < 0 ? "User" : name.substring(0, dot);
		return pkg.equalsIgnoreCase("User") ? "SQLUser" : pkg.replace('.', '_');
	}

	/** SQL table name: the SqlTableName keyword, else the short class name. */
	String sqlTable() {
		String t = keywords.get("SQLTABLENAME");
		return t != null ? t.replace("\"", "") : name.substring(name.lastIndexOf('.') + 1);
	}
}
