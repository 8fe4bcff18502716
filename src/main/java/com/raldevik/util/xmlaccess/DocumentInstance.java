package com.raldevik.util.xmlaccess;

import com.raldevik.util.xmlaccess.intrinsics.XPathObject;

import java.io.InputStream;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An XML document: its parsed DOM together with the bytes it was read from, if they are
 * still valid. Instances are made by {@link DocumentInstanceFactory}.
 */
public interface DocumentInstance {

    /**
     * @return the parsed document
     */
    Document getDOM();

    /**
     * @return true if the bytes the document was read from are kept and still valid
     */
    boolean hasSource();

    /**
     * @return the source bytes, or the DOM written out when there is no source
     */
    byte[] getSource();

    /**
     * @return a stream over {@link #getSource()}
     */
    InputStream getSourceStream();

    /**
     * Drops the kept source bytes; the DOM stays.
     */
    void clearSource();

    /**
     * @return the character encoding of {@link #getSource()}
     */
    String getEncoding();

    /**
     * Marks the source as stale because the DOM is about to change, and tells the listeners.
     */
    void invalidate();

    /**
     * @param l told when the document is invalidated
     */
    void addListener(DocumentListener l);

    /**
     * @param l a listener added before
     */
    void removeListener(DocumentListener l);

    /**
     * Writes a node of this document with the given transformer, in this document's encoding.
     * @param transformer the transformer to use
     * @param node the node to write
     * @return the bytes written
     * @throws TransformerException if the node cannot be written
     */
    byte[] transformToBytes(IdentityTransformer transformer, Node node) throws TransformerException;

    /**
     * Evaluates an XPath expression with the document as its context.
     * @param expr the expression
     * @return the result
     * @throws TransformerException if the expression fails
     */
    XPathObject evaluate(XPathExpression expr) throws TransformerException;
}
