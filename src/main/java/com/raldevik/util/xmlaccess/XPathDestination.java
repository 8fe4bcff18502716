package com.raldevik.util.xmlaccess;

/**
 * An XPath that names a place to be written to in a document, as opposed to an
 * {@link XPathExpression} that is read.
 */
public interface XPathDestination {
}
