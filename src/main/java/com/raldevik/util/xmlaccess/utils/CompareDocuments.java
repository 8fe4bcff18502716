/*
 * Decides whether two DOM documents hold the same content by a depth-first walk from their root
 * elements, stopping at the first difference and describing it by its path. For each pair of
 * elements it compares namespace and local name, then attributes in both directions, then a
 * normalized child list. In that list, adjacent text and CDATA are merged, white-space-only runs
 * are dropped, and comments and processing instructions are skipped. The private helpers return
 * null for no difference, which compare turns into "".
 */
package com.raldevik.util.xmlaccess.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Compares two documents by their XML infoset: element and attribute names (namespace and
 * local name), attribute values, and text. Prefixes, namespace declarations, comments and
 * white-space-only text are not compared.
 */
public final class CompareDocuments {

    private CompareDocuments() {
    }

    /**
     * @param doc1 the first document
     * @param name1 its name, for the report
     * @param doc2 the second document
     * @param name2 its name, for the report
     * @return "" (this very constant) if they are the same, else a description of the first
     *         difference
     */
    public static String compare(Document doc1, String name1, Document doc2, String name2) {
        String diff = compareElements(doc1.getDocumentElement(), doc2.getDocumentElement(), "");
        if (diff == null) {
            return "";
        }
        // E.g. "a.xml and b.xml differ at /root/item/@id: '1' against '2'".
        return name1 + " and " + name2 + " differ at " + diff;
    }

    private static String compareElements(Element e1, Element e2, String path) {
        if (e1 == null || e2 == null) {
            // Two missing roots count as equal; one missing root is a difference.
            return e1 == e2 ? null : path + ": one document has no root element";
        }
        // The path uses the first document's prefixed node names, although names are compared
        // without prefixes.
        String here = path + "/" + e1.getNodeName();
        if (!same(e1.getNamespaceURI(), e2.getNamespaceURI()) || !same(e1.getLocalName(), e2.getLocalName())) {
            return here + ": element {" + e1.getNamespaceURI() + "}" + e1.getLocalName()
                + " against {" + e2.getNamespaceURI() + "}" + e2.getLocalName();
        }
        // The second pass, with the elements swapped, catches attributes that only e2 has; the
        // shared ones are simply checked again.
        String diff = compareAttributes(e1, e2, here);
        if (diff == null) {
            diff = compareAttributes(e2, e1, here);
        }
        if (diff != null) {
            return diff;
        }
        List c1 = children(e1);
        List c2 = children(e2);
        // Children are compared by position up to the longer list's length, so a count mismatch is
        // reported only when all earlier pairs were equal; e.g. 3 children against 2 fails at
        // index 2.
        for (int i = 0; i < Math.max(c1.size(), c2.size()); i++) {
            if (i >= c1.size() || i >= c2.size()) {
                return here + ": " + c1.size() + " children against " + c2.size();
            }
            Node n1 = (Node) c1.get(i);
            Node n2 = (Node) c2.get(i);
            // Only element and text nodes come out of children, so a mismatch here is an element
            // against text, and the text side is named #text.
            if (n1.getNodeType() != n2.getNodeType()) {
                return here + ": child " + (i + 1) + " is " + n1.getNodeName() + " against " + n2.getNodeName();
            }
            if (n1.getNodeType() == Node.ELEMENT_NODE) {
                diff = compareElements((Element) n1, (Element) n2, here);
                if (diff != null) {
                    return diff;
                }
            } else if (!n1.getNodeValue().equals(n2.getNodeValue())) {
                return here + ": text '" + n1.getNodeValue() + "' against '" + n2.getNodeValue() + "'";
            }
        }
        return null;
    }

    private static String compareAttributes(Element e1, Element e2, String path) {
        NamedNodeMap attrs = e1.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Namespace declarations are skipped, so different prefixes or extra declarations do
            // not count as differences.
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
                continue;
            }
            // Attributes created without namespace support have no local name, so their full name
            // is used.
            String local = a.getLocalName() == null ? a.getName() : a.getLocalName();
            Attr b = e2.getAttributeNodeNS(a.getNamespaceURI(), local);
            if (b == null || !a.getValue().equals(b.getValue())) {
                return path + "/@" + a.getName() + ": '" + a.getValue() + "' against "
                    + (b == null ? "none" : "'" + b.getValue() + "'");
            }
        }
        return null;
    }

    private static List children(Element elm) {
        List list = new ArrayList();
        StringBuffer text = null;
        for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
            short type = n.getNodeType();
            // Consecutive text and CDATA nodes build one run that ends at the next element, e.g.
            // "a" then CDATA "b" gives one text "ab"; a comment between them neither ends the run
            // nor appears in the list.
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                if (text == null) {
                    text = new StringBuffer();
                }
                text.append(n.getNodeValue());
            } else if (type == Node.ELEMENT_NODE) {
                addText(list, elm, text);
                text = null;
                list.add(n);
            }
        }
        addText(list, elm, text);
        return list;
    }

    private static void addText(List list, Element elm, StringBuffer text) {
        if (text != null && text.toString().trim().length() > 0) {
            // The new node is created in elm's document only to carry the merged value and is not
            // attached to the tree.
            list.add(elm.getOwnerDocument().createTextNode(text.toString()));
        }
    }

    private static boolean same(String a, String b) {
        // Two nulls match, as for two elements in no namespace.
        return a == null ? b == null : a.equals(b);
    }
}
