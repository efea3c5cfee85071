/*
 * Parses configuration XML text into a DOM with DOCTYPE declarations refused, XInclude and entity
 * expansion off and external DTD and schema access off, and reports every parser failure as an
 * IOException. The three helpers then walk the finished tree: one counts elements with an upper
 * bound, one lists element children only, one returns text.
 */
package de.melbedor.cachemonitor.config;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM-Lesen der alten XML-Dateien ohne DTD, externe Entitaeten und Objekterzeugung.
 */
final class SafeXml {

  private SafeXml() {
  }

  /**
   * Configuration errors of the factory, for example an unsupported feature, and malformed XML
   * both end as IOException, so callers handle a single exception type.
   */
  static Document parse(final String xml) throws IOException {
    try {
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      // A document holding any DOCTYPE fails in builder.parse, so no entity definitions reach the
      // parser.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      final javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
      // Keine Fehlerausgabe auf die Konsole; der Fehler kommt als Ausnahme.
      builder.setErrorHandler(null);
      return builder.parse(new InputSource(new StringReader(xml)));
    } catch (final ParserConfigurationException | SAXException e) {
      throw new IOException("Kein gueltiges XML: " + e.getMessage(), e);
    }
  }

  /** Zaehlt die Elemente unter {@code root} (einschliesslich); hoert nach {@code limit} + 1 auf. */
  static int countElements(final Element root, final int limit) {
    // The count stops at limit + 1: with limit 2 and a root with five children, the passes count
    // root, one child and a second child, giving 3, so a result above limit means the tree is
    // larger.
    int count = 0;
    final List<Element> pending = new ArrayList<>(List.of(root));
    while (!pending.isEmpty() && count <= limit) {
      count++;
      // Taking the last pending element makes the walk depth-first; the order does not change the
      // count.
      pending.addAll(children(pending.remove(pending.size() - 1)));
    }
    return count;
  }

  /** Nur die Element-Kinder. */
  static List<Element> children(final Element e) {
    final List<Element> out = new ArrayList<>();
    // Text, comment and other non-element nodes among the siblings are skipped.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element child) {
        out.add(child);
      }
    }
    return out;
  }

  static String text(final Element e) {
    // getTextContent joins the text of all descendants, not only the element's direct text.
    return e.getTextContent();
  }
}
