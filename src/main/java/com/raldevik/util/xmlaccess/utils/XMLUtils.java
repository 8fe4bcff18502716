package com.raldevik.util.xmlaccess.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers over DOM nodes.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * @param node a node
     * @return its XPath string value: the text it contains, "" for none
     */
    public static String getNodeString(Node node) {
        if (node instanceof Document) {
            node = ((Document) node).getDocumentElement();
        }
        if (node == null) {
            return "";
        }
        String text = node.getTextContent();
        return text == null ? "" : text;
    }
}
