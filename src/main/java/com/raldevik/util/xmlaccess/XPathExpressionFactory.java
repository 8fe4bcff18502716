package com.raldevik.util.xmlaccess;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Compiles XPath expressions with the JDK's XPath processor.
 */
public final class XPathExpressionFactory {

    private XPathExpressionFactory() {
    }

    /**
     * @param xpath the expression text
     * @param namespaces resolves the prefixes used in it, or null
     * @return the compiled expression
     * @throws TransformerException if the expression is not valid XPath
     */
    public static XPathExpression create(String xpath, final NamespaceResolver namespaces)
        throws TransformerException {
        XPath xp = XPathFactory.newInstance().newXPath();
        if (namespaces != null) {
            xp.setNamespaceContext(new NamespaceContext() {
                public String getNamespaceURI(String prefix) {
                    String uri = namespaces.getNamespaceURI(prefix);
                    return uri == null ? XMLConstants.NULL_NS_URI : uri;
                }
                public String getPrefix(String uri) {
                    return null;
                }
                public Iterator getPrefixes(String uri) {
                    return Collections.emptyIterator();
                }
            });
        }
        try {
            return new XPathExpression(xpath, xp.compile(xpath));
        } catch (XPathExpressionException e) {
            throw new TransformerException(xpath, e);
        }
    }
}
