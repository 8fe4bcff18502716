package com.raldevik.util.xmlaccess;

/**
 * Resolves the namespace prefixes used in XPath expressions.
 */
public interface NamespaceResolver {

    /**
     * @param prefix a namespace prefix
     * @return the namespace URI bound to it, or null if it is not bound
     */
    String getNamespaceURI(String prefix);
}
