/*
 * Reads a configuration saved in the java.beans.XMLEncoder XML format into a tree of
 * ConfigBeans.Node objects by matching the element structure, without instantiating any class
 * named in the document. The static read creates a fresh reader per call, and its notes, alias
 * table and lossless flag live only for that one read. doRead checks the outer shape and then
 * descends through readBean, readValue, readSingle, readObject, readArray and the list and map
 * helpers, which call each other for nested beans. Unrecognised parts go through skip, which
 * records a note and clears the lossless flag instead of failing, while a wrong top-level shape,
 * too many elements or too deep nesting throw IOException. Ids registered during the walk are
 * resolved only by idref attributes met later in document order.
 */
package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Liest die alte Konfiguration der Vorgaengerversion (SQL Data Lens) ein - das XML im
 * {@code java.beans.XMLEncoder}-Format. Gelesen wird per Strukturabgleich, ohne XMLDecoder
 * (und damit ohne Java-Objektinstanzen aus Fremddokumenten) einzusetzen. Wir lesen nur
 * bestimmte Eigenschaften in bekannten Objekttypen. Alles andere wird uebersprungen und
 * als Hinweis vermerkt; das Ergebnis gilt dann als nicht verlustfrei.
 */
final class LegacyConfigXml {

    private static final Log LOG = Log.get(LegacyConfigXml.class);

    /** XMLEncoder-Primitive, aus denen wir Skalare lesen. */
    private static final Set<String> SCALARS = Set.of(
        "string", "int", "long", "short", "byte", "float", "double", "boolean", "char"
    );

    /** Map-Klassen, die XMLEncoder ohne value-Eigenschaft via Map.put schreibt. */
    private static final Set<String> MAP_CLASSES = Set.of(
        "java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap",
        "java.util.Hashtable", "java.util.Properties"
    );

    /** List-Klassen, die XMLEncoder ohne value-Eigenschaft via List.add schreibt. */
    private static final Set<String> LIST_CLASSES = Set.of(
        "java.util.ArrayList", "java.util.LinkedList", "java.util.Vector"
    );

    /** Harte Obergrenze fuer Elementzahl und Verschachtelungstiefe - Schutz gegen aufgeblasene Dateien. */
    private static final int MAX_ELEMENTS = 200_000;
    /**
     * Depth counts recursive calls, not XML levels: readBean at d reaches a directly nested bean
     * at d+3 (readValue d+1, readSingle d+1, readObject d+2), so beans fit at 0, 3, ..., 63 and
     * one at 66 throws; via a list the step is 5.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * Filled only by skip, which stops adding after 50 entries.
     */
    private final List<String> notes = new ArrayList<>();
    /**
     * Maps an XML id to the value read for it: a Node, scalar, map, list or null from <null/>;
     * lookups use containsKey so a stored null still resolves.
     */
    private final Map<String, Object> aliases = new HashMap<>();
    /**
     * Starts true and is cleared only by skip; nothing sets it back.
     */
    private boolean lossless = true;

    private LegacyConfigXml() {
    }

    /**
     * Each call works on a new instance, so notes and aliases from one document never carry over
     * into another.
     */
    static Result read(String xml, String expectedRootClass) throws IOException {
        return new LegacyConfigXml().doRead(xml, expectedRootClass);
    }

    private Result doRead(String xml, String expectedRootClass) throws IOException {
        Document doc = SafeXml.parse(xml);
        Element root = doc.getDocumentElement();
        // Accepts only documents whose root element is <java>, the XMLEncoder wrapper.
        if (root == null || !"java".equals(root.getTagName())) {
            throw new IOException("Die Datei beginnt nicht mit <java> und ist keine SQL-Data-Lens-Konfiguration.");
        }
        // Counted before any recursion, so an oversized file is refused before readBean allocates
        // anything.
        if (SafeXml.countElements(root, MAX_ELEMENTS) > MAX_ELEMENTS) {
            throw new IOException("Die Konfigurationsdatei ist unplausibel gross und wurde nicht verarbeitet.");
        }
        List<Element> objects = SafeXml.children(root);
        // XMLEncoder writes one top-level object; any extra sibling, or a non-object child,
        // rejects the file outright rather than being skipped.
        if (objects.size() != 1 || !"object".equals(objects.get(0).getTagName())) {
            throw new IOException("Die Konfigurationsdatei enthaelt kein einzelnes Wurzelobjekt.");
        }
        Element top = objects.get(0);
        String cls = top.getAttribute("class");
        // The class attribute must equal the expected name exactly; a missing attribute reads as
        // an empty string and appears as "(ohne Klasse)" in the message.
        if (!expectedRootClass.equals(cls)) {
            throw new IOException("Die Konfigurationsdatei beschreibt '"
                + (cls.isEmpty() ? "(ohne Klasse)" : cls) + "' statt '" + expectedRootClass + "'.");
        }
        ConfigBeans.Node rootNode = readBean(top, expectedRootClass, 0);
        if (!lossless) {
            LOG.warn("Alte Konfiguration wurde nur teilweise verstanden - die Migration nach JSON unterbleibt deshalb. Hinweise: {}",
                String.join(" | ", notes));
        }
        // Returns the tree even when lossless is false; the caller decides from the flag and notes
        // whether to use it.
        return new Result(rootNode, List.copyOf(notes), lossless);
    }

    /**
     * Liest ein Bean der gegebenen Klasse aus seinen {@code <void property=...>}-Statements,
     * ohne die Klasse je zu instanziieren.
     */
    private ConfigBeans.Node readBean(Element e, String cls, int depth) throws IOException {
        requireDepth(depth);
        ConfigBeans.Node node = new ConfigBeans.Node(cls);
        register(e, node); // erforderlich fuer spaetere idref-Verweise
        for (Element stmt : SafeXml.children(e)) {
            // A stray non-<void> child is noted and the remaining statements of this bean are
            // still read.
            if (!"void".equals(stmt.getTagName())) {
                skip("Unerwartetes Element <" + stmt.getTagName() + "> in " + shortName(cls));
                continue;
            }
            String property = stmt.getAttribute("property");
            String method = stmt.getAttribute("method");
            String id = stmt.getAttribute("id");
            List<Element> args = SafeXml.children(stmt);
            if (args.isEmpty() && !id.isEmpty()) {
                // <void id="x"/> ohne Argument registriert den aktuellen Wert einer
                // Eigenschaft (property) bzw. eines Getters (method) unter der id:
                //   <void id="x" method="getName"/>
                //   <void id="x" property="password"/>
                Object viaAlias = aliasValue(cls, property, method, node);
                // NO_VALUE means neither the property nor the getter name matched a known or
                // ignored property; a null result is a valid alias and is stored.
                if (viaAlias == NO_VALUE) {
                    skip("Nicht aufloesbarer Verweis '" + id + "' in " + shortName(cls));
                } else {
                    aliases.put(id, viaAlias);
                }
                continue;
            }
            // A statement with only a method attribute is a method call on the bean and is never
            // executed or interpreted.
            if (property.isEmpty()) {
                skip("Methodenaufruf '" + method + "' in " + shortName(cls) + " uebergangen");
                continue;
            }
            if (args.isEmpty()) {
                skip("Leere Eigenschaft '" + property + "' in " + shortName(cls));
                continue;
            }
            // Ignored properties are dropped silently: no note and lossless stays true.
            if (ConfigBeans.isIgnoredProp(cls, property)) {
                continue;
            }
            ConfigBeans.Prop prop = ConfigBeans.prop(cls, property);
            if (prop == null) {
                skip("Unbekannte Eigenschaft '" + property + "' in " + shortName(cls));
                continue;
            }
            Object value = readValue(stmt, args, prop, depth + 1);
            // The property then stays absent from node.props, so a later alias for it falls back
            // to the class default.
            if (value == NO_VALUE) {
                continue; // Fehler wurde bereits gemeldet
            }
            // A second statement for the same property overwrites the first.
            node.props.put(property, value);
        }
        return node;
    }

    /** Markierung fuer "kein Wert": ermoeglicht null als gueltigen Wert ({@code <null/>}). */
    private static final Object NO_VALUE = new Object();

    /**
     * Ermittelt den Wert eines {@code <void id="x" ...>}-Verweisziels, indem die Eigenschaft
     * bzw. der Getter gegen die bekannte Klasse aufgeloest wird. Liefert NO_VALUE, wenn die
     * Eigenschaft unbekannt ist.
     */
    private Object aliasValue(String cls, String property, String method, ConfigBeans.Node node) {
        // Example: method "getName" with no property attribute resolves to "name".
        String prop = property.isEmpty() ? propertyOfGetter(method) : property;
        if (prop == null) return NO_VALUE;
        // Ignored properties are valid alias targets even though they are never stored in props,
        // so they resolve to their default.
        if (ConfigBeans.prop(cls, prop) == null && !ConfigBeans.isIgnoredProp(cls, prop)) return NO_VALUE;
        // The value already set by earlier statements of this bean wins, so an alias statement
        // placed before the property's own statement sees the default instead.
        if (node.props.containsKey(prop)) return node.props.get(prop);
        return ConfigBeans.defaultOf(cls, prop);
    }

    /** Leitet den Property-Namen eines Getters ab (getX / isX). */
    private static String propertyOfGetter(String method) {
        String base;
        // "get" or "is" alone, or any other prefix, yields null and makes the alias unresolvable.
        if (method.startsWith("get") && method.length() > 3) base = method.substring(3);
        else if (method.startsWith("is") && method.length() > 2) base = method.substring(2);
        else return null;
        // Example: "getURL" gives "URL", "getName" gives "name"; a one-letter base like in "isX"
        // is lowercased to "x".
        if (base.length() > 1 && Character.isUpperCase(base.charAt(0)) && Character.isUpperCase(base.charAt(1))) {
            return base; // Akronyme bleiben unveraendert
        }
        return Character.toLowerCase(base.charAt(0)) + base.substring(1);
    }

    /** Unterscheidet Collection-Erzeugung (value mit void-Statements) von der Einzelwert-Form. */
    private Object readValue(Element stmt, List<Element> args, ConfigBeans.Prop prop, int depth)
        throws IOException {
        requireDepth(depth);
        // Only the first child is inspected: if it is a <void>, all children are treated as
        // mutations of the property's existing collection.
        if ("void".equals(args.get(0).getTagName())) {
            return readMutations(args, prop, depth);
        }
        // Outside the mutation form a property must carry exactly one value element.
        if (args.size() != 1) {
            skip("Unerwarteter Aufbau der Eigenschaft '" + prop.name + "'");
            return NO_VALUE;
        }
        return readSingle(args.get(0), prop, depth);
    }

    private Object readMutations(List<Element> muts, ConfigBeans.Prop prop, int depth) throws IOException {
        switch (prop.kind) {
            case STRING_MAP -> {
                Map<String, String> map = new LinkedHashMap<>();
                for (Element m : muts) {
                    // The first malformed entry abandons the whole map with a single note rather
                    // than keeping the valid entries.
                    if (!readPut(m, map)) {
                        skip("Unerwarteter Eintrag in der Werttabelle '" + prop.name + "'");
                        return NO_VALUE;
                    }
                }
                return map;
            }
            // Array-typed properties written in mutation form become the same list as bean lists.
            case BEAN_LIST, BEAN_ARRAY -> {
                List<ConfigBeans.Node> list = new ArrayList<>();
                for (Element m : muts) {
                    Object v = readAdd(m, prop, depth + 1);
                    // readAdd has already noted the cause; one bad element drops the entire list.
                    if (v == NO_VALUE) return NO_VALUE;
                    list.add((ConfigBeans.Node) v);
                }
                return list;
            }
            default -> {
                skip("Unerwarteter Aufbau der Eigenschaft '" + prop.name + "'");
                return NO_VALUE;
            }
        }
    }

    /** Liest einen einzelnen Wert: Verweis, null, Skalar, Feld oder Objekt. */
    private Object readSingle(Element e, ConfigBeans.Prop prop, int depth) throws IOException {
        requireDepth(depth);
        String tag = e.getTagName();
        String idref = e.getAttribute("idref");
        // The idref check comes before the tag check, so an element with idref returns the
        // registered value whatever its tag is.
        if (!idref.isEmpty()) {
            if (!aliases.containsKey(idref)) {
                // Forward references and ids that were skipped earlier both end up here, since
                // only values registered so far can be found.
                skip("Verweis '" + idref + "' in '" + prop.name + "' zeigt auf nichts Bekanntes");
                return NO_VALUE;
            }
            return aliases.get(idref);
        }
        if ("null".equals(tag)) {
            // Returned as a real null, distinct from NO_VALUE, so readBean stores the property
            // with a null value.
            return null;
        }
        if (SCALARS.contains(tag)) {
            Object v = toScalar(tag, SafeXml.text(e), prop);
            // toScalar may return NO_VALUE; registerValue keeps that sentinel out of the alias
            // table.
            registerValue(e, v);
            return v;
        }
        if ("array".equals(tag)) {
            return readArray(e, prop, depth + 1);
        }
        if ("object".equals(tag)) {
            return readObject(e, prop, depth + 1);
        }
        skip("Unerwartetes Element <" + tag + "> in '" + prop.name + "'");
        return NO_VALUE;
    }

    /**
     * Liest ein {@code <object>}: Aufzaehlungswerte ({@code <object class=X
     * method="valueOf">...<string/></object>}), Zeitstempel, Maps, Listen und Beans der
     * erwarteten Elementklasse.
     */
    private Object readObject(Element e, ConfigBeans.Prop prop, int depth) throws IOException {
        String cls = e.getAttribute("class");
        String method = e.getAttribute("method");
        // Enum constants are kept as the plain String from the last <string> child; the class
        // attribute is not checked against any enum.
        if ("valueOf".equals(method)) {
            List<Element> args = SafeXml.children(e);
            if (args.isEmpty() || !"string".equals(args.get(args.size() - 1).getTagName())) {
                skip("Unerwarteter Aufbau eines Aufzaehlungswerts in '" + prop.name + "'");
                return NO_VALUE;
            }
            String v = SafeXml.text(args.get(args.size() - 1));
            registerValue(e, v);
            return v;
        }
        // Any other factory or method form is left uninterpreted.
        if (!method.isEmpty()) {
            skip("Methodenaufruf '" + method + "' in '" + prop.name + "' uebergangen");
            return NO_VALUE;
        }
        // The timestamp is stored as a Long from the single <long> child, not as a Date.
        if ("java.util.Date".equals(cls)) {
            // <object class="java.util.Date"><long>…</long></object> - gelesen als long-Wert
            List<Element> args = SafeXml.children(e);
            if (args.size() != 1 || !"long".equals(args.get(0).getTagName())) {
                skip("Unerwarteter Aufbau eines Zeitstempels in '" + prop.name + "'");
                return NO_VALUE;
            }
            Object v = toScalar("long", SafeXml.text(args.get(0)), prop);
            registerValue(e, v);
            return v;
        }
        // The class attribute must match one of the listed names exactly; entries follow the same
        // put rules as the mutation form.
        if (MAP_CLASSES.contains(cls)) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Element entry : SafeXml.children(e)) {
                if (!readPut(entry, map)) {
                    skip("Unerwarteter Eintrag in der Werttabelle '" + prop.name + "'");
                    return NO_VALUE;
                }
            }
            registerValue(e, map);
            return map;
        }
        // Only bean elements are accepted in these lists; scalar elements make readAdd fail and
        // drop the whole list.
        if (LIST_CLASSES.contains(cls)) {
            List<ConfigBeans.Node> list = new ArrayList<>();
            for (Element entry : SafeXml.children(e)) {
                Object v = readAdd(entry, prop, depth + 1);
                if (v == NO_VALUE) return NO_VALUE;
                list.add((ConfigBeans.Node) v);
            }
            registerValue(e, list);
            return list;
        }
        // The class must equal the property's element class exactly; any other class, subclasses
        // included, is skipped.
        if (prop.elementClass != null && prop.elementClass.equals(cls)) {
            // readBean registers the bean's id itself, so no registerValue call is needed here.
            return readBean(e, prop.elementClass, depth + 1);
        }
        skip("Objekt der Klasse '" + (cls.isEmpty() ? "(ohne Klasse)" : cls) + "' in '"
            + prop.name + "' uebergangen");
        return NO_VALUE;
    }

    private Object readArray(Element e, ConfigBeans.Prop prop, int depth) throws IOException {
        // Arrays are accepted only for properties that declare an element class.
        if (prop.elementClass == null) {
            skip("Unerwartetes Feld in '" + prop.name + "'");
            return NO_VALUE;
        }
        final int length;
        try {
            // A missing length attribute reads as an empty string, fails to parse and is noted.
            length = Integer.parseInt(e.getAttribute("length").trim());
        } catch (NumberFormatException ex) {
            skip("Feldlaenge in '" + prop.name + "' ist unlesbar");
            return NO_VALUE;
        }
        // The range is checked before the placeholder list is filled, so a huge declared length
        // never allocates.
        if (length < 0 || length > MAX_ELEMENTS) {
            skip("Feldlaenge " + length + " in '" + prop.name + "' ist unplausibel");
            return NO_VALUE;
        }
        // Null placeholders let entries arrive by index in any order.
        List<ConfigBeans.Node> tmp = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            tmp.add(null);
        }
        for (Element entry : SafeXml.children(e)) {
            // Unlike list and map forms, a bad array entry is skipped on its own and the rest of
            // the array is kept.
            if (!"void".equals(entry.getTagName()) || entry.getAttribute("index").isEmpty()) {
                skip("Unerwarteter Eintrag im Feld '" + prop.name + "'");
                continue;
            }
            final int index;
            try {
                index = Integer.parseInt(entry.getAttribute("index").trim());
            } catch (NumberFormatException ex) {
                skip("Unlesbarer Feldindex in '" + prop.name + "'");
                continue;
            }
            if (index < 0 || index >= length) {
                skip("Feldindex " + index + " ausserhalb der Laenge " + length + " in '" + prop.name + "'");
                continue;
            }
            List<Element> args = SafeXml.children(entry);
            if (args.size() != 1) {
                skip("Unerwarteter Eintrag " + index + " im Feld '" + prop.name + "'");
                continue;
            }
            Object v = readSingle(args.get(0), prop, depth + 1);
            // Only bean nodes count: <null/>, scalars and failed reads are all rejected here.
            if (!(v instanceof ConfigBeans.Node n)) {
                skip("Unerwarteter Eintrag " + index + " im Feld '" + prop.name + "'");
                continue;
            }
            // A repeated index overwrites the earlier node at that position.
            tmp.set(index, n);
        }
        // Gaps are removed, which shifts positions: length 3 with entries at 0 and 2 gives a
        // two-node list and one note.
        List<ConfigBeans.Node> dense = new ArrayList<>(tmp.size());
        for (ConfigBeans.Node n : tmp) {
            if (n == null) {
                skip("Ein Eintrag im Feld '" + prop.name + "' fehlte");
                continue;
            }
            dense.add(n);
        }
        return dense;
    }

    private Object readAdd(Element stmt, ConfigBeans.Prop prop, int depth) throws IOException {
        // Each list element must be a <void method="add"> statement.
        if (!"void".equals(stmt.getTagName()) || !"add".equals(stmt.getAttribute("method"))) {
            skip("Unerwarteter Eintrag in der Liste '" + prop.name + "'");
            return NO_VALUE;
        }
        List<Element> args = SafeXml.children(stmt);
        // A list property without an element class can never hold beans, so every entry is
        // rejected.
        if (args.size() != 1 || prop.elementClass == null) {
            skip("Unerwarteter Eintrag in der Liste '" + prop.name + "'");
            return NO_VALUE;
        }
        Object v = readSingle(args.get(0), prop, depth + 1);
        if (!(v instanceof ConfigBeans.Node)) {
            skip("Unerwarteter Eintrag in der Liste '" + prop.name + "'");
            return NO_VALUE;
        }
        return v;
    }

    private boolean readPut(Element stmt, Map<String, String> into) {
        // A property attribute marks a different statement form, so only a bare put is accepted.
        if (!"void".equals(stmt.getTagName()) || !"put".equals(stmt.getAttribute("method"))
            || !stmt.getAttribute("property").isEmpty()) {
            return false;
        }
        List<Element> args = SafeXml.children(stmt);
        // Key and value must both be <string>; other types return false and the caller abandons
        // the whole map.
        if (args.size() != 2 || !"string".equals(args.get(0).getTagName())
            || !"string".equals(args.get(1).getTagName())) {
            return false;
        }
        // A duplicate key replaces the value but keeps the first insertion position in the
        // LinkedHashMap.
        into.put(SafeXml.text(args.get(0)), SafeXml.text(args.get(1)));
        return true;
    }

    /** Wandelt einen XMLEncoder-Skalar in den Eigenschaftstyp - robust, kein Fehlerabbruch. */
    private Object toScalar(String tag, String text, ConfigBeans.Prop prop) {
        try {
            return switch (tag) {
                // String and char text is kept untrimmed, unlike the numeric branches.
                case "string", "char" -> text;
                // short and byte widen to Integer; an int text outside the Integer range, such as
                // "3000000000", throws and is noted.
                case "int", "short", "byte" -> Integer.valueOf(text.trim());
                case "long" -> Long.valueOf(text.trim());
                // Boolean.valueOf yields true only for "true" in any case; any other text becomes
                // false without a note.
                case "boolean" -> Boolean.valueOf(text.trim());
                // float values widen to Double.
                case "double", "float" -> Double.valueOf(text.trim());
                default -> {
                    skip("Unerwarteter Werttyp <" + tag + "> in '" + prop.name + "'");
                    yield NO_VALUE;
                }
            };
        } catch (NumberFormatException ex) {
            skip("Ungueltiger Zahlenwert '" + text + "' in '" + prop.name + "'");
            return NO_VALUE;
        }
    }

    /**
     * A later element with the same id replaces the earlier registration.
     */
    private void register(Element e, Object value) {
        String id = e.getAttribute("id");
        if (!id.isEmpty()) {
            aliases.put(id, value);
        }
    }

    private void registerValue(Element e, Object value) {
        // NO_VALUE nie registrieren - sonst liefert ein spaeterer idref "gelungen" ein Sentinel
        if (value != NO_VALUE) {
            register(e, value);
        }
    }

    /**
     * Unlike skip, exceeding the depth aborts the whole read with an exception.
     */
    private void requireDepth(int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Die Konfigurationsdatei ist unplausibel tief verschachtelt (" + MAX_DEPTH + " Ebenen) und wurde abgelehnt.");
        }
    }

    /**
     * The flag is cleared on every call, even after the note cap: 60 skips leave 50 notes and
     * lossless false.
     */
    private void skip(String note) {
        lossless = false;
        if (notes.size() < 50) {
            notes.add(note);
        }
    }

    /**
     * Example: "de.x.Connection" becomes "Connection"; a name without a dot is returned unchanged.
     */
    private static String shortName(String cls) {
        int dot = cls.lastIndexOf('.');
        return dot < 0 ? cls : cls.substring(dot + 1);
    }

    /**
     * Ergebnis des Migrationslesers.
     */
    static final class Result {

        /** Die ausgelesene Konfiguration als Baum. */
        final ConfigBeans.Node root;

        /** Hinweise zu uebersprungenen Teilen (hoechstens 50). */
        final List<String> notes;

        /**
         * {@code false}, sobald mindestens ein Teil der Datei nicht verstanden und
         * uebersprungen wurde. Dann unterbleibt die Migration nach JSON.
         */
        final boolean lossless;

        Result(ConfigBeans.Node root, List<String> notes, boolean lossless) {
            this.root = root;
            this.notes = notes;
            this.lossless = lossless;
        }
    }
}
