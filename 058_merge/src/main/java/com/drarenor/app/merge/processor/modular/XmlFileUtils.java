package com.drarenor.app.merge.processor.modular;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads, edits and writes the XML config files (log4j2.xml, spring-application.xml) of the
 * modular processors. Parsing is not namespace aware, so prefixed names such as
 * "context:component-scan" are kept as they are.
 */
final class XmlFileUtils {

    private XmlFileUtils() {
    }

    static Document read(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A DOCTYPE is not fetched, so no network is needed.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new File(file));
    }

    static void write(Document document, String file) throws Exception {
        File target = new File(file);
        // Creates parent folders, so the merged file may be written to a new path.
        Files.createDirectories(target.getParentFile().toPath());
        // Drops standalone="no" from the written XML declaration.
        document.setXmlStandalone(true);
        // No indent property is set, so the whitespace text nodes already in the document give the
        // layout; appendImported copies indents for that reason.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(target));
    }

    /**
     * The direct child elements whose tag name equals the given name, ignoring case.
     */
    static List<Element> childElements(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Ignoring case lets "logger" match log4j2's "Logger".
            if (node instanceof Element && ((Element) node).getTagName().equalsIgnoreCase(tagName)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * Imports the element, with the indent before it in its own file, as the last child of the
     * parent, before the parent's closing indent.
     */
    static void appendImported(Element parent, Element element) {
        Document document = parent.getOwnerDocument();
        Node last = parent.getLastChild();
        // When the parent ends with its closing indent, new nodes go before it so the closing tag
        // keeps its own line; otherwise before is null and insertBefore appends at the end.
        Node before = isBlankText(last) ? last : null;
        Node indent = element.getPreviousSibling();
        if (isBlankText(indent)) {
            // A new text node is created because the indent belongs to the other document.
            parent.insertBefore(document.createTextNode(indent.getTextContent()), before);
        }
        // importNode copies deeply; the source element and its document stay unchanged.
        parent.insertBefore(document.importNode(element, true), before);
    }

    private static boolean isBlankText(Node node) {
        return node != null && node.getNodeType() == Node.TEXT_NODE && node.getTextContent().isBlank();
    }
}
