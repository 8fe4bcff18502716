package com.raldevik.util.readers;

import com.raldevik.util.xmlaccess.NamespaceMap;
import com.raldevik.util.xmlaccess.XPathExpressionFactory;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * XPath helpers for the document readers.
 */
public final class XMLUtil {

    private XMLUtil() {
    }

    /**
     * @param ctx the context node
     * @param xpath an XPath selecting nodes
     * @param prefixNsPairs the prefixes it uses: prefix, namespace, prefix, namespace, ...
     * @return the nodes selected, in document order
     * @throws TransformerException if the XPath is not valid
     */
    public static NodeIterator getNodeIterator(Node ctx, String xpath, String[] prefixNsPairs)
        throws TransformerException {
        NamespaceMap namespaces = new NamespaceMap();
        for (int i = 0; prefixNsPairs != null && i + 1 < prefixNsPairs.length; i += 2) {
            namespaces.add(prefixNsPairs[i], prefixNsPairs[i + 1]);
        }
        return XPathExpressionFactory.create(xpath, namespaces).evaluate(ctx).asNodeSet();
    }
}
