/*
 * Reads server definitions pasted as legacy XMLEncoder text into one property map per server,
 * accepting only a fixed set of element shapes and throwing ServerTransferException for everything
 * else. read parses the text, checks the <java> root and the element count, then hands each server
 * <object> to readServer. readServer walks the <void property> children and passes each to
 * readValue, which branches into readPut for map entries or into readSingleValue for scalars, null
 * and the few allowed <object> forms. All methods are static, and the only shared state is the
 * constants.
 */
package de.melbedor.cachemonitor.config;

import de.velvonia.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Liest eine Serverdefinition im alten XML-Format des <code>java.beans.XMLEncoder</code>. Unterstuetzt wird nur der kleine Ausschnitt des
 * Formats, den Serverdefinitionen verwenden - ausdruecklich <strong>kein</strong> allgemeiner <code>XMLDecoder</code> (keine Listen, keine
 * beliebigen Objekte). Alles ausserhalb wird ohne Anlegen einer Instanz abgelehnt.
 * <p>
 * Uebernommen werden nur Eigenschaften aus der Whitelist bekannter Felder (siehe {@link ServerTransfer#isKnownField(String)}); unbekannte
 * Felder werden uebersprungen und als Hinweis gemeldet.
 */
final class LegacyServerXml {

	private static final Log LOG = Log.get(LegacyServerXml.class);
	private static final String SERVER_CLASS = "de.melbedor.cachemonitor.config.Server";
	/**
	 * Tag names readSingleValue accepts as scalar values; toScalar maps each of them to a Java
	 * type.
	 */
	private static final Set<String> SCALARS =
			Set.of("string", "int", "long", "short", "byte", "float", "double", "boolean", "char");
	/**
	 * Class attributes readObjectValue accepts as a map, whose children must then all be put
	 * entries.
	 */
	private static final Set<String> MAP_CLASSES = Set.of("java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap", "java.util.Hashtable",
			"java.util.Properties");
	/**
	 * Upper bound for the element count of the whole document, checked in read before any server
	 * is examined.
	 */
	private static final int MAX_ELEMENTS = 20000;

	private LegacyServerXml() {
	}

	/**
	 * Liest die eingefuegten Serverdefinitionen aus einem alten XMLEncoder-Dokument.
	 *
	 * @param xml Der XML-Text
	 * @param warnings Hinweise zum Ergebnis (z. B. ignorierte unbekannte Felder)
	 * @return Je Serverdefinition eine Map <code>Eigenschaft → Wert</code>
	 * @throws ServerTransferException bei unerlaubten oder unplausiblen Elementen
	 */
	static List<Map<String, Object>> read(String xml, List<String> warnings) throws ServerTransferException {
		Document doc = parse(xml);
		Element root = doc.getDocumentElement();
		if (root == null || !"java".equals(root.getTagName())) {
			throw reject("Das Dokument beginnt nicht mit <java> und ist keine SQL-Data-Lens-Serverdefinition.");
		}
		// The size check covers the whole tree before the loop, so an oversized text is rejected
		// even when its first servers would be valid.
		if (countElements(root) > MAX_ELEMENTS) {
			throw reject("Die eingefuegte Serverdefinition ist unplausibel gross und wurde nicht verarbeitet.");
		}
		List<Map<String, Object>> servers = new ArrayList<>();
		// Servers are only returned at the end, so one wrong child aborts the import and discards
		// the servers already read.
		for (Element obj : children(root)) {
			if (!"object".equals(obj.getTagName())) {
				throw reject("Unerwartetes Element <" + obj.getTagName() + "> im eingefuegten Text.");
			}
			String cls = obj.getAttribute("class");
			// The class must match SERVER_CLASS exactly; a missing class attribute comes back from
			// DOM as an empty string and is shown as '(ohne Klasse)'.
			if (!SERVER_CLASS.equals(cls)) {
				throw reject("Der eingefuegte Text beschreibt kein SQL-Data-Lens-Server-Objekt, sondern '"
						+ (cls.isEmpty() ? "(ohne Klasse)" : cls) + "'. Der Import wurde abgebrochen.");
			}
			requireNoMethod(obj);
			servers.add(readServer(obj, warnings));
		}
		// A <java> root without children gives an empty list, which is rejected instead of
		// returned.
		if (servers.isEmpty()) {
			throw reject("Der eingefuegte Text enthaelt keine Serverdefinition.");
		}
		return servers;
	}

	/** Liest eine Serverdefinition in eine Map <code>Eigenschaft → Wert</code>. Unbekannte Felder werden uebersprungen, nicht mitgeliefert. */
	private static Map<String, Object> readServer(Element obj, List<String> warnings) throws ServerTransferException {
		// LinkedHashMap keeps properties in document order; a property given twice keeps its first
		// position but takes the later value.
		Map<String, Object> fields = new LinkedHashMap<>();
		int ignored = 0;
		for (Element st : children(obj)) {
			if (!"void".equals(st.getTagName())) {
				throw reject("Unerwartetes Element <" + st.getTagName() + "> in der Serverdefinition.");
			}
			String prop = st.getAttribute("property");
			// A <void> without a property attribute is a method call in XMLEncoder terms and is
			// refused.
			if (prop.isEmpty()) {
				throw reject("Die Serverdefinition enthaelt einen Methodenaufruf statt einer Eigenschaft und wurde aus Sicherheitsgruenden abgelehnt.");
			}
			requireNoMethod(st);
			// The value is read and validated before the whitelist check, so an unknown field that
			// holds a forbidden construct still rejects the whole definition instead of being
			// skipped.
			Object value = readValue(st);
			if (!ServerTransfer.isKnownField(prop)) {
				ignored++;
				continue;
			}
			fields.put(prop, value);
		}
		// One warning per server object, with the count: three unknown properties give '3
		// unbekannte(s) Feld(er) ...'.
		if (ignored > 0) {
			warnings.add(ignored + " unbekannte(s) Feld(er) im alten Format wurde(n) ignoriert.");
			LOG.debug("Legacy-Serverdefinition: " + ignored + " unbekannte Properties ignoriert.");
		}
		return fields;
	}

	/**
	 * Liest den Wert einer Eigenschaft: ein einzelner Ausdruck oder eine Folge von {@code <void method="put">}-Eintraegen - Letzteres ist bei
	 * XMLEncoder die serialisierte Gestalt einer {@code java.util.Map}.
	 */
	private static Object readValue(Element owner) throws ServerTransferException {
		List<Element> kids = children(owner);
		// An empty <void property> yields null as the value.
		if (kids.isEmpty()) {
			return null;
		}
		// Only the first child decides on the map form; every further child then has to pass
		// readPut, so put entries mixed with a value element are rejected there.
		if ("void".equals(kids.get(0).getTagName())) {
			Map<String, String> map = new LinkedHashMap<>();
			for (Element elem : kids) {
				readPut(elem, map);
			}
			return map;
		}
		// Exactly one value element is allowed, so two scalars side by side are refused.
		if (kids.size() != 1) {
			throw reject("Unerwarteter Aufbau der Eigenschaft '" + owner.getAttribute("property") + "'.");
		}
		return readSingleValue(kids.get(0));
	}

	/** Liest einen einzelnen Wert-Ausdruck. Erlaubt sind ausschliesslich die hier genannten Formen - alles andere wird abgelehnt. */
	private static Object readSingleValue(Element e) throws ServerTransferException {
		String tag = e.getTagName();
		if ("null".equals(tag)) {
			return null;
		}
		if (SCALARS.contains(tag)) {
			// Scalars may hold text only; an element nested in, for example, <string> is rejected.
			requireNoChildren(e);
			return toScalar(tag, text(e));
		}
		if ("object".equals(tag)) {
			return readObjectValue(e);
		}
		throw reject("Unerwartetes Element <" + tag + "> in der Serverdefinition - der Import wurde abgebrochen.");
	}

	private static Object readObjectValue(Element e) throws ServerTransferException {
		String cls = e.getAttribute("class");
		String method = e.getAttribute("method");
		// idref, field and index are refused before the method attribute is looked at, so valueOf
		// objects are checked for them too.
		requireNoIdRef(e);
		// An enum value comes back as its plain name string: <class>X</class><string>A</string>
		// yields "A". Neither the class attribute nor the text of the <class> elements is used.
		if ("valueOf".equals(method)) {
			// Aufzaehlungswert: optionale <class>-Elemente, zuletzt der Name als <string>
			List<Element> kids = children(e);
			Element nameNode = kids.isEmpty() ? null : kids.get(kids.size() - 1);
			if (nameNode == null || !"string".equals(nameNode.getTagName())) {
				throw reject("Unerwarteter Aufbau eines Aufzaehlungswerts in der Serverdefinition.");
			}
			for (int i = 0; i < kids.size() - 1; i++) {
				if (!"class".equals(kids.get(i).getTagName())) {
					throw reject("Unerwarteter Aufbau eines Aufzaehlungswerts in der Serverdefinition.");
				}
			}
			return text(nameNode);
		}
		// Any method other than valueOf is refused here, before the class is examined.
		if (!method.isEmpty()) {
			throw reject("Die Serverdefinition ruft die Methode '" + method + "' auf und wurde aus Sicherheitsgruenden abgelehnt.");
		}
		// A date is returned as the Long from its single <long> child, not as a Date object:
		// <long>1000</long> gives Long 1000.
		if ("java.util.Date".equals(cls)) {
			List<Element> kids = children(e);
			if (kids.size() != 1 || !"long".equals(kids.get(0).getTagName())) {
				throw reject("Unerwarteter Aufbau eines Zeitstempels in der Serverdefinition.");
			}
			return toScalar("long", text(kids.get(0)));
		}
		// Map objects give the same String-to-String map as the bare put form in readValue.
		if (MAP_CLASSES.contains(cls)) {
			Map<String, String> map = new LinkedHashMap<>();
			for (Element elem : children(e)) {
				readPut(elem, map);
			}
			return map;
		}
		throw reject("Die Serverdefinition enthaelt ein Objekt der Klasse '" + (cls.isEmpty() ? "(ohne Klasse)" : cls)
				+ "'. Nur einfache Werte sind erlaubt - der Import wurde aus Sicherheitsgruenden abgebrochen.");
	}

	/** Liest einen {@code <void method="put"><string>key</string><string>value</string></void>}-Eintrag. */
	private static void readPut(Element elem, Map<String, String> map) throws ServerTransferException {
		if (!"void".equals(elem.getTagName()) || !"put".equals(elem.getAttribute("method")) || !elem.getAttribute("property").isEmpty()) {
			throw reject("Die Serverdefinition enthaelt einen unerlaubten Aufruf und wurde abgelehnt.");
		}
		List<Element> kids = children(elem);
		if (kids.size() != 2 || !"string".equals(kids.get(0).getTagName()) || !"string".equals(kids.get(1).getTagName())) {
			throw reject("Die Serverdefinition enthaelt eine Eigenschaftstabelle in unerwarteter Form und wurde abgelehnt.");
		}
		// A repeated key overwrites the earlier value and keeps the key's first position.
		map.put(text(kids.get(0)), text(kids.get(1)));
	}

	/**
	 * Numeric and boolean text is trimmed, while string and char text is kept as it is. int, short
	 * and byte all become Integer and float becomes Double, so <short> 7 </short> yields Integer
	 * 7.
	 */
	private static Object toScalar(String tag, String text) throws ServerTransferException {
		try {
			return switch (tag) {
				case "string", "char" -> text;
				// Boolean.valueOf never fails: any text other than "true", in any letter case,
				// gives false.
				case "boolean" -> Boolean.valueOf(text.trim());
				case "int", "short", "byte" -> Integer.valueOf(text.trim());
				case "long" -> Long.valueOf(text.trim());
				case "double", "float" -> Double.valueOf(text.trim());
				default -> throw reject("Unerwarteter Werttyp <" + tag + "> in der Serverdefinition.");
			};
		} catch (NumberFormatException e) {
			throw reject("Die Serverdefinition enthaelt den ungueltigen Zahlenwert '" + text + "'.");
		}
	}

	/**
	 * Used for server objects and property statements; besides method it also applies
	 * requireNoIdRef.
	 */
	private static void requireNoMethod(Element e) throws ServerTransferException {
		if (!e.getAttribute("method").isEmpty()) {
			throw reject("Die Serverdefinition ruft die Methode '" + e.getAttribute("method") + "' auf und wurde aus Sicherheitsgruenden abgelehnt.");
		}
		requireNoIdRef(e);
	}

	private static void requireNoIdRef(Element e) throws ServerTransferException {
		// In XMLEncoder these attributes point to other objects, static fields or indexed access,
		// and this reader supports none of them.
		if (!e.getAttribute("idref").isEmpty() || !e.getAttribute("field").isEmpty() || !e.getAttribute("index").isEmpty()) {
			throw reject("Die Serverdefinition verwendet ein nicht unterstuetztes Konstrukt und wurde abgelehnt.");
		}
	}

	private static void requireNoChildren(Element e) throws ServerTransferException {
		if (!children(e).isEmpty()) {
			throw reject("Unerwarteter Aufbau eines Werts in der Serverdefinition.");
		}
	}

	private static List<Element> children(Element e) {
		return SafeXml.children(e);
	}

	private static int countElements(Element root) {
		return SafeXml.countElements(root, MAX_ELEMENTS);
	}

	/** Textinhalt eines Elements. */
	private static String text(Element e) {
		return SafeXml.text(e);
	}

	/**
	 * Returns the exception instead of throwing it, so call sites can write "throw reject(...)"
	 * and the compiler sees that the branch ends.
	 */
	private static ServerTransferException reject(String message) {
		return new ServerTransferException(message);
	}

	/**
	 * Parse failures arrive as IOException and are rethrown as ServerTransferException with the
	 * cause kept.
	 */
	private static Document parse(String xml) throws ServerTransferException {
		try {
			return SafeXml.parse(xml);
		} catch (IOException e) {
			throw new ServerTransferException("Der eingefuegte Text ist kein gueltiges XML und wurde abgelehnt.", e);
		}
	}
}
