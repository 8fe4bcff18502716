/*
 * Holds a parsed DOM together with the bytes it was read from. Once clearSource or invalidate
 * drops those bytes, it makes new ones from the DOM by an identity transform. The source, the
 * encoding lookup and the listener list are guarded by the instance lock, and invalidate also
 * notifies the registered listeners. transformToBytes writes in the encoding that getEncoding
 * reports, so the bytes from getSource and the reported encoding agree.
 */
package com.raldevik.util.xmlaccess;

import com.raldevik.util.xmlaccess.intrinsics.XPathObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The {@link DocumentInstance} made by {@link DocumentInstanceFactory}: a DOM and, while it
 * is valid, the bytes it was parsed from.
 */
class DocumentInstanceImpl implements DocumentInstance {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private final Document m_dom;
    /**
     * Null once cleared; from then on getSource serializes the DOM on every call and does not
     * store the result.
     */
    private byte[] m_source;
    private String m_encoding;
    private final boolean m_xml11;
    private final List m_listeners = new ArrayList();

    DocumentInstanceImpl(Document dom, byte[] source, String encoding, boolean xml11) {
        m_dom = dom;
        m_source = source;
        m_encoding = encoding;
        m_xml11 = xml11;
    }

    public Document getDOM() {
        return m_dom;
    }

    public synchronized boolean hasSource() {
        return m_source != null;
    }

    public synchronized byte[] getSource() {
        if (m_source != null) {
            // The stored array itself is returned, not a copy.
            return m_source;
        }
        try {
            return transformToBytes(XSLTFactory.newIdentityTransformer(), m_dom);
        } catch (TransformerException e) {
            // The transform error is rethrown unchecked, so getSource declares no checked
            // exception.
            throw new IllegalStateException(e.getMessageAndLocation());
        }
    }

    public InputStream getSourceStream() {
        return new ByteArrayInputStream(getSource());
    }

    public synchronized void clearSource() {
        m_source = null;
    }

    public synchronized String getEncoding() {
        // Without the original bytes, the encoding they were read in no longer applies; e.g. a DOM
        // declaring ISO-8859-1 gives that name, and one with no declaration gives UTF-8.
        if (m_source == null || m_encoding == null) {
            // the identity transform writes a whole Document in its declared encoding
            String declared = m_dom.getXmlEncoding();
            return declared != null ? declared : DEFAULT_ENCODING;
        }
        return m_encoding;
    }

    public void invalidate() {
        Object[] listeners;
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners, or call back into this instance, while it is being notified.
        synchronized (this) {
            m_source = null;
            listeners = m_listeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++) {
            ((DocumentListener) listeners[i]).documentInvalidated(this);
        }
    }

    public synchronized void addListener(DocumentListener l) {
        // A listener already present (by equals) is not added again, so it is notified once per
        // invalidate.
        if (!m_listeners.contains(l)) {
            m_listeners.add(l);
        }
    }

    public synchronized void removeListener(DocumentListener l) {
        m_listeners.remove(l);
    }

    public byte[] transformToBytes(IdentityTransformer transformer, Node node) throws TransformerException {
        // Sets these properties on the caller's transformer, and they stay set on it after this
        // call.
        transformer.setOutputProperty(OutputKeys.ENCODING, getEncoding());
        if (m_xml11) {
            transformer.setOutputProperty(OutputKeys.VERSION, "1.1");
        }
        return transformer.transformToBytes(node);
    }

    public XPathObject evaluate(XPathExpression expr) throws TransformerException {
        return expr.evaluate(m_dom);
    }
}
