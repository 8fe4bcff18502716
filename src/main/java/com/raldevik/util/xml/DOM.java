package com.raldevik.util.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers over namespace-aware DOM trees. Names given with a prefix ("ap:name") are
 * matched by their local part and the namespace URI given beside them.
 */
public final class DOM {

    private DOM() {
    }

    /**
     * @param node a node
     * @param ns a namespace URI, or null for none
     * @param name a local name, or a prefixed name whose prefix is ignored
     * @return true if the node has that namespace and local name
     */
    public static boolean isNodeNamed(Node node, String ns, String name) {
        if (node == null) {
            return false;
        }
        String local = node.getLocalName();
        if (local == null) {
            local = node.getNodeName();
        }
        return local.equals(localPart(name)) && sameNamespace(node.getNamespaceURI(), ns);
    }

    /**
     * @param node a node
     * @return its text content, or null if the node is null
     */
    public static String getText(Node node) {
        return node == null ? null : node.getTextContent();
    }

    /**
     * @param elm an element
     * @return its text content without leading and trailing white space, or null
     */
    public static String getTrimmedText(Element elm) {
        String text = getText(elm);
        return text == null ? null : text.trim();
    }

    /**
     * @param node a node
     * @return the document it belongs to (itself if it is a document)
     */
    public static Document getTheDocument(Node node) {
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return (Document) node;
        }
        return node.getOwnerDocument();
    }

    /**
     * Declares a namespace prefix on an element.
     * @param elm the element
     * @param prefix the prefix, or null or "" for the default namespace
     * @param uri the namespace URI
     */
    public static void addNamespaceAttr(Element elm, String prefix, String uri) {
        if (prefix == null || prefix.length() == 0) {
            elm.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE, uri);
        } else {
            elm.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix, uri);
        }
    }

    /**
     * Creates an element; it is not added to the tree and declares no namespace.
     * @param doc the owner document
     * @param ns the namespace URI
     * @param prefix the prefix, or null
     * @param local the local name
     * @return the new element
     */
    public static Element createElement(Document doc, String ns, String prefix, String local) {
        return doc.createElementNS(ns, qualify(prefix, local));
    }

    /**
     * Creates an element that declares its own namespace prefix.
     * @param doc the owner document
     * @param ns the namespace URI
     * @param prefix the prefix, or null
     * @param local the local name
     * @return the new element, not yet added to the tree
     */
    public static Element createElementWithNamespaceDecl(Document doc, String ns, String prefix, String local) {
        Element elm = createElement(doc, ns, prefix, local);
        addNamespaceAttr(elm, prefix, ns);
        return elm;
    }

    /**
     * Creates an element, appends it to a parent and declares its namespace prefix unless
     * the parent already binds the prefix to that namespace.
     * @param parent the parent element
     * @param ns the namespace URI
     * @param prefix the prefix, or null
     * @param local the local name
     * @return the new element
     */
    public static Element createChildElement(Element parent, String ns, String prefix, String local) {
        Element elm = createElement(parent.getOwnerDocument(), ns, prefix, local);
        String p = prefix == null || prefix.length() == 0 ? null : prefix;
        if (!sameNamespace(parent.lookupNamespaceURI(p), ns)) {
            addNamespaceAttr(elm, prefix, ns);
        }
        parent.appendChild(elm);
        return elm;
    }

    /**
     * @param parent a node
     * @param ns a namespace URI
     * @param name a local or prefixed name
     * @return the first child element with that name, or null
     */
    public static Node getChild(Node parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && isNodeNamed(n, ns, name)) {
                return n;
            }
        }
        return null;
    }

    /**
     * @param parent an element
     * @param ns a namespace URI
     * @param name a local or prefixed name
     * @return the first child element with that name, or null
     */
    public static Element getChildElement(Element parent, String ns, String name) {
        return (Element) getChild(parent, ns, name);
    }

    /**
     * @param parent an element
     * @param ns a namespace URI
     * @param name a local or prefixed name
     * @return the child elements with that name, in document order
     */
    public static List getChildElements(Element parent, String ns, String name) {
        return new ArrayList(Arrays.asList(getChildren(parent, ns, name)));
    }

    /**
     * @param parent a node
     * @param ns a namespace URI
     * @param name a local or prefixed name
     * @return the child elements with that name, in document order
     */
    public static Node[] getChildren(Node parent, String ns, String name) {
        List list = new ArrayList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && isNodeNamed(n, ns, name)) {
                list.add(n);
            }
        }
        return (Node[]) list.toArray(new Node[list.size()]);
    }

    /**
     * @param parent a node
     * @param ns a namespace URI
     * @param name a local or prefixed name
     * @return the first descendant element with that name (depth first), or null
     */
    public static Node searchChild(Node parent, String ns, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (isNodeNamed(n, ns, name)) {
                    return n;
                }
                Node found = searchChild(n, ns, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Follows a path of child element names, all in one namespace, and gives the trimmed
     * text of the element reached.
     * @param node the node to start from
     * @param ns the namespace URI of every step
     * @param path child names separated by '/'
     * @return the text, or null if a step is not found
     */
    public static String getPathValue(Node node, String ns, String path) {
        String[] steps = path.split("/");
        for (int i = 0; i < steps.length && node != null; i++) {
            node = getChild(node, ns, steps[i]);
        }
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * @param parent an element
     * @return its first child element, or null
     */
    public static Element getFirstChildElement(Element parent) {
        return nextElement(parent.getFirstChild(), null, false);
    }

    /**
     * @param parent an element
     * @param ns a namespace URI
     * @return its first child element in that namespace, or null
     */
    public static Element getFirstChildElement(Element parent, String ns) {
        return nextElement(parent.getFirstChild(), ns, true);
    }

    /**
     * @param elm an element
     * @return its next sibling element, or null
     */
    public static Element getNextElement(Element elm) {
        return nextElement(elm.getNextSibling(), null, false);
    }

    /**
     * @param elm an element
     * @param ns a namespace URI
     * @return its next sibling element in that namespace, or null
     */
    public static Element getNextElement(Element elm, String ns) {
        return nextElement(elm.getNextSibling(), ns, true);
    }

    private static Element nextElement(Node n, String ns, boolean checkNs) {
        for (; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (!checkNs || sameNamespace(n.getNamespaceURI(), ns))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localPart(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private static String qualify(String prefix, String local) {
        return prefix == null || prefix.length() == 0 ? local : prefix + ":" + local;
    }

    private static boolean sameNamespace(String a, String b) {
        if (a == null || a.length() == 0) {
            return b == null || b.length() == 0;
        }
        return a.equals(b);
    }
}
