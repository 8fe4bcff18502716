package com.raldevik.util.xmlaccess;

import com.raldevik.util.fastinfoset.FastInfoSetParser;
import com.raldevik.util.xml.DOM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a DOM from a document read as events, such as a Fast Infoset document.
 */
public class XmlCursor {

    private final FastInfoSetParser m_parser;

    /**
     * @param parser the source of the document
     */
    public XmlCursor(FastInfoSetParser parser) {
        m_parser = parser;
    }

    /**
     * @param features how to build the DOM, or null
     * @return the whole document
     * @throws IOException if the source cannot be read
     * @throws SAXException if the source is not a valid document
     */
    public Document makeDom(ParserFeatures features) throws IOException, SAXException {
        return makeDom(features, null, null);
    }

    /**
     * Builds only the root element and those of its children that have the given name,
     * with their whole content (for example the SOAP Header of an Envelope).
     * @param features how to build the DOM, or null
     * @param nsUri the namespace of the children to keep
     * @param localName the local name of the children to keep
     * @return the partial document
     * @throws IOException if the source cannot be read
     * @throws SAXException if the source is not a valid document
     */
    public Document makeDom(ParserFeatures features, String nsUri, String localName)
        throws IOException, SAXException {
        Document doc = DocumentInstanceFactory.newDocument(features);
        boolean ignoreWs = features != null && features.isIgnoreWhitespace();
        m_parser.parse(new DomBuilder(doc, ignoreWs, nsUri, localName));
        return doc;
    }

    private static class DomBuilder extends DefaultHandler {
        private final Document m_doc;
        private final boolean m_ignoreWs;
        private final String m_keepNs;
        private final String m_keepLocal;
        private Node m_current;
        private int m_depth;
        private int m_skipDepth;
        private final List m_pendingDecls = new ArrayList();

        DomBuilder(Document doc, boolean ignoreWs, String keepNs, String keepLocal) {
            m_doc = doc;
            m_ignoreWs = ignoreWs;
            m_keepNs = keepNs;
            m_keepLocal = keepLocal;
            m_current = doc;
        }

        public void startPrefixMapping(String prefix, String uri) {
            m_pendingDecls.add(new String[] { prefix, uri });
        }

        public void startElement(String uri, String local, String qName, Attributes atts) {
            m_depth++;
            String ns = uri == null ? "" : uri;
            if (m_skipDepth == 0 && m_keepLocal != null && m_depth == 2
                && !(local.equals(m_keepLocal) && ns.equals(m_keepNs == null ? "" : m_keepNs))) {
                m_skipDepth = m_depth;
            }
            if (m_skipDepth != 0) {
                m_pendingDecls.clear();
                return;
            }
            Element elm = m_doc.createElementNS(ns.length() == 0 ? null : ns, qName);
            for (int i = 0; i < m_pendingDecls.size(); i++) {
                String[] decl = (String[]) m_pendingDecls.get(i);
                DOM.addNamespaceAttr(elm, decl[0], decl[1]);
            }
            m_pendingDecls.clear();
            for (int i = 0; i < atts.getLength(); i++) {
                String attUri = atts.getURI(i);
                elm.setAttributeNS(attUri == null || attUri.length() == 0 ? null : attUri, atts.getQName(i), atts.getValue(i));
            }
            m_current.appendChild(elm);
            m_current = elm;
        }

        public void endElement(String uri, String local, String qName) {
            if (m_skipDepth == 0) {
                m_current = m_current.getParentNode();
            } else if (m_skipDepth == m_depth) {
                m_skipDepth = 0;
            }
            m_depth--;
        }

        public void characters(char[] ch, int start, int length) {
            if (m_skipDepth != 0 || m_current == m_doc) {
                return;
            }
            String text = new String(ch, start, length);
            if (m_ignoreWs && text.trim().length() == 0) {
                return;
            }
            m_current.appendChild(m_doc.createTextNode(text));
        }
    }
}
