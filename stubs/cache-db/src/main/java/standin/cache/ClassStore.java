/*
 * Part of the stand-in for a Caché instance (stand-in Caché object binding): the class definitions of a namespace
 * (state table CLASSES) and the utilities of a database (export, import, compile, delete, server files). Not Caché.
 */
package standin.cache;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import standin.iris.Session;

/**
 * Classes are rows of CLASSES (NameSpace, Name, Source as UDL text, TimeCreated, TimeChanged). A name given with
 * ".cls" (any case) means the class. Failures are thrown unchecked (IllegalStateException with a Caché-like
 * message, UncheckedIOException for local and server files).
 */
public final class ClassStore {

	private ClassStore() {
	}

	/** A class name without a ".cls" ending; "%X" (no package) is "%Library.X". */
	static String className(String name) {
		String n = name == null ? "" : name.strip();
		if (n.toLowerCase(Locale.ROOT).endsWith(".cls")) {
			n = n.substring(0, n.length() - 4);
		}
		return CacheServer.fullName(n);
	}

	/** The source of a class of a namespace, null if there is none. */
	public static String load(Session s, String namespace, String name) {
		return (String) CacheServer.scalar(s.state, "SELECT Source FROM CLASSES WHERE NameSpace = ? AND Name = ?", namespace, className(name));
	}

	/** The source of a class of the database's namespace; fails unchecked if there is none. */
	public static String require(ObjectDatabase db, String name) {
		String src = load(db.session(), db.namespace(), name);
		if (src == null) {
			throw new IllegalStateException("ERROR #5351: Class '" + className(name) + "' does not exist in namespace " + db.namespace());
		}
		return src;
	}

	/** Stores a class (TimeChanged now; TimeCreated stays for a class that exists). */
	static void store(Session s, String namespace, String source) {
		String name = ClassSource.name(source);
		if (name == null) {
			throw new IllegalStateException("ERROR #5001: the text holds no class definition");
		}
		CacheServer.update(s.state, "MERGE INTO CLASSES (NameSpace, Name, Source, TimeChanged) KEY (NameSpace, Name) VALUES (?, ?, ?, ?)",
				namespace, name, source, now());
	}

	/** Rewrites the stored source of a class of the database's namespace. */
	public static void update(ObjectDatabase db, String name, UnaryOperator<String> edit) {
		store(db.session(), db.namespace(), edit.apply(require(db, name)));
	}

	/** The class and its super classes that the namespace holds, nearest first (sources by class name). */
	public static Map<String, String> lineage(ObjectDatabase db, String name) {
		Map<String, String> out = new LinkedHashMap<>();
		List<String> todo = new ArrayList<>(List.of(name));
		boolean first = true;
		while (!todo.isEmpty()) {
			String n = todo.remove(0);
			String src = first ? require(db, n) : load(db.session(), db.namespace(), n);
			first = false;
			if (src == null || out.containsKey(ClassSource.name(src))) {
				continue;
			}
			out.put(ClassSource.name(src), src);
			todo.addAll(ClassSource.supers(src));
		}
		return out;
	}

	/** Whether the class or one of its super classes in the namespace has a storage definition. */
	static boolean persistent(ObjectDatabase db, String name) {
		for (String src : lineage(db, name).values()) {
			for (ClassSource.Member m : ClassSource.members(src)) {
				if (m.kind().equals("Storage")) {
					return true;
				}
			}
		}
		return false;
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	// ---- utilities ----

	/** Writes the class source (with /recursive=1 its super classes of the namespace first) to a local file. */
	public static void export(ObjectDatabase db, String name, String file, String qspec) {
		List<String> sources = new ArrayList<>(qspec != null && qspec.replace(" ", "").toLowerCase(Locale.ROOT).contains("/recursive=1")
				? lineage(db, name).values() : List.of(require(db, name)));
		java.util.Collections.reverse(sources);
		StringBuilder text = new StringBuilder();
		for (String src : sources) {
			text.append(text.length() == 0 ? "" : "\n").append(src.endsWith("\n") ? src : src + "\n");
		}
		try {
			Files.writeString(Path.of(file), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("ERROR #5012: cannot write export file " + file + ": " + e, e);
		}
	}

	/** Loads every class of a local file into the database's namespace; their names. "c" in qspec compiles them. */
	public static String[] importFile(ObjectDatabase db, String file, String qspec) {
		String text;
		try {
			text = Files.readString(Path.of(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("ERROR #5012: cannot read import file " + file + ": " + e, e);
		}
		List<String> names = new ArrayList<>();
		for (String src : ClassSource.split(text)) {
			store(db.session(), db.namespace(), src);
			names.add(ClassSource.name(src));
		}
		if (names.isEmpty()) {
			throw new IllegalStateException("ERROR #5840: no class definition in " + file);
		}
		if (qspec != null && qspec.replaceAll("/\\w+=\\w*", "").toLowerCase(Locale.ROOT).contains("c")) {
			compile(db, String.join(",", names));
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Compiles a comma list of classes: each must exist, hold a class of its own name, and have super classes that
	 * are system (%) classes or classes of the namespace; then its compile time (TimeChanged) is now.
	 */
	public static void compile(ObjectDatabase db, String classList) {
		Set<String> names = new LinkedHashSet<>();
		for (String n : classList == null ? new String[0] : classList.split(",")) {
			if (!n.isBlank()) {
				names.add(className(n));
			}
		}
		List<String> errors = new ArrayList<>();
		for (String n : names) {
			String src = load(db.session(), db.namespace(), n);
			if (src == null) {
				errors.add("ERROR #5351: Class '" + n + "' does not exist");
				continue;
			}
			if (!n.equalsIgnoreCase(String.valueOf(ClassSource.name(src)))) {
				errors.add("ERROR #5559: The class definition for class '" + n + "' could not be parsed");
				continue;
			}
			for (String sup : ClassSource.supers(src)) {
				if (!sup.startsWith("%") && load(db.session(), db.namespace(), sup) == null) {
					errors.add("ERROR #5373: Class '" + className(sup) + "', used by '" + n + "', does not exist");
				}
			}
		}
		if (!errors.isEmpty()) {
			throw new IllegalStateException(String.join("\n", errors));
		}
		for (String n : names) {
			CacheServer.update(db.session().state, "UPDATE CLASSES SET TimeChanged = ? WHERE NameSpace = ? AND Name = ?", now(), db.namespace(), n);
		}
	}

	/** Deletes a class definition; fails unchecked if there is none. */
	public static void delete(ObjectDatabase db, String name) {
		if (CacheServer.update(db.session().state, "DELETE FROM CLASSES WHERE NameSpace = ? AND Name = ?", db.namespace(), className(name)) == 0) {
			throw new IllegalStateException("ERROR #5351: Class '" + className(name) + "' does not exist");
		}
	}

	/** A server file (FILES; doubled separators read as one), UTF-8 bytes. */
	public static InputStream readRemoteFile(ObjectDatabase db, String path) {
		String p = path == null ? null : path.replaceAll("(?<=.)/{2,}", "/").replaceAll("(?<=.)\\\\{2,}", "\\\\");
		Object text = CacheServer.scalar(db.session().state, "SELECT Content FROM FILES WHERE Path = ?", p);
		if (text == null) {
			throw new UncheckedIOException(new FileNotFoundException("Caché stand-in: no server file " + path));
		}
		return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A SETTINGS value, null if not set. */
	public static String setting(ObjectDatabase db, String name) {
		return CacheServer.setting(db.session(), name);
	}

	/** The class reference page of the class on the instance's web server (SETTINGS WebURL). */
	public static String classSchemaUrl(ObjectDatabase db, String name) {
		String cls = ClassSource.name(require(db, name));
		String web = setting(db, "WebURL");
		if (web == null || web.isBlank()) {
			throw new IllegalStateException("Caché stand-in: the instance has no web server (SETTINGS WebURL)");
		}
		return (web.endsWith("/") ? web : web + "/") + "csp/documatic/%25CSP.Documatic.cls?LIBRARY="
				+ java.net.URLEncoder.encode(db.namespace(), StandardCharsets.UTF_8) + "&CLASSNAME=" + java.net.URLEncoder.encode(cls, StandardCharsets.UTF_8);
	}

	/** The classes of the database's namespace: name to source. */
	static Map<String, String> all(ObjectDatabase db) {
		Map<String, String> out = new LinkedHashMap<>();
		try (PreparedStatement ps = db.session().state.prepareStatement("SELECT Name, Source FROM CLASSES WHERE NameSpace = ? ORDER BY Name")) {
			ps.setString(1, db.namespace());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					out.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return out;
	}
}
