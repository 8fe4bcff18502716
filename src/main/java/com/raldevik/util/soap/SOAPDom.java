package com.raldevik.util.soap;

import com.raldevik.util.xml.DOM;
import com.raldevik.util.xml.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds and reads the parts of a SOAP envelope (SOAP 1.1 or 1.2) in a DOM.
 */
public final class SOAPDom {

    /** SOAP 1.1, namespace http://schemas.xmlsoap.org/soap/envelope/. */
    public static final SOAPDom SOAP1_1 = new SOAPDom("http://schemas.xmlsoap.org/soap/envelope/", "soapenv", false);

    static final SOAPDom SOAP1_2 = new SOAPDom("http://www.w3.org/2003/05/soap-envelope", "env", true);

    private final String m_ns;
    private final String m_prefix;
    private final boolean m_soap12;

    private SOAPDom(String ns, String prefix, boolean soap12) {
        m_ns = ns;
        m_prefix = prefix;
        m_soap12 = soap12;
    }

    /**
     * @param envNs a namespace URI
     * @return the SOAP version with that envelope namespace, or null if it is none
     */
    public static SOAPDom getSoapDom(String envNs) {
        if (SOAP1_1.m_ns.equals(envNs)) {
            return SOAP1_1;
        } else if (SOAP1_2.m_ns.equals(envNs)) {
            return SOAP1_2;
        }
        return null;
    }

    /**
     * @param node a SOAP element, or a document whose root is an envelope
     * @return the SOAP version of the node's namespace, or null if it is none
     */
    public static SOAPDom getSoapDom(Node node) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            node = ((Document) node).getDocumentElement();
            if (node == null) {
                return null;
            }
        }
        return getSoapDom(node.getNamespaceURI());
    }

    /**
     * @return the envelope namespace URI
     */
    public String getEnvelopeNS() {
        return m_ns;
    }

    /**
     * @return the prefix used for the envelope namespace in new elements
     */
    public String standardPrefix() {
        return m_prefix;
    }

    /**
     * @param local a local name
     * @return the name with the standard prefix
     */
    public String prefixedName(String local) {
        return m_prefix + ":" + local;
    }

    /**
     * @param doc an empty document
     * @return a new Envelope, made the document element
     */
    public Element createEnvelope(Document doc) {
        Element env = DOM.createElementWithNamespaceDecl(doc, m_ns, m_prefix, "Envelope");
        doc.appendChild(env);
        return env;
    }

    /**
     * @param envelope an Envelope
     * @return its Header, or null if it has none
     */
    public Element getSOAPHeader(Element envelope) {
        return DOM.getChildElement(envelope, m_ns, "Header");
    }

    /**
     * @param envelope an Envelope without a Header
     * @return a new Header, put before the Body
     */
    public Element createHeader(Element envelope) {
        Element hdr = DOM.createElement(envelope.getOwnerDocument(), m_ns, envelopePrefix(envelope), "Header");
        envelope.insertBefore(hdr, DOM.getFirstChildElement(envelope));
        return hdr;
    }

    /**
     * @param envelope an Envelope
     * @return a new Body, appended to it
     */
    public Element createBody(Element envelope) {
        Element body = DOM.createElement(envelope.getOwnerDocument(), m_ns, envelopePrefix(envelope), "Body");
        envelope.appendChild(body);
        return body;
    }

    /**
     * Appends a Fault to a Body, in the SOAP 1.1 form (its one caller writes SOAP 1.1).
     * @param body the Body
     * @param actor not used: the caller gives none
     * @param fault the code, reason and detail of the fault
     * @return the Fault element
     */
    public Element createFaultFromFaultConvertable(Element body, String actor, FaultConvertable fault) {
        Document doc = body.getOwnerDocument();
        String p = envelopePrefix(body);
        Element faultElm = DOM.createElement(doc, m_ns, p, "Fault");
        body.appendChild(faultElm);
        QName code = fault.asFaultCode();
        String reason = fault.asFaultReason();
        Element codeElm = addChild(faultElm, null, null, "faultcode");
        codeElm.appendChild(doc.createTextNode(codeText(codeElm, code)));
        addChild(faultElm, null, null, "faultstring").appendChild(doc.createTextNode(reason == null ? "" : reason));
        Element detail = addChild(faultElm, null, null, "detail");
        String detailText = fault.asFaultDetail();
        if (detailText != null) {
            detail.appendChild(doc.createTextNode(detailText));
        }
        fault.addFaultDetailInfo(detail);
        return faultElm;
    }

    private static Element addChild(Element parent, String ns, String prefix, String local) {
        Element elm = DOM.createElement(parent.getOwnerDocument(), ns, prefix, local);
        parent.appendChild(elm);
        return elm;
    }

    private String envelopePrefix(Element elm) {
        String p = elm.lookupPrefix(m_ns);
        if (p == null && !m_ns.equals(elm.lookupNamespaceURI(null))) {
            p = m_prefix;
        }
        return p;
    }

    private String codeText(Element elm, QName code) {
        String ns = code.getNamespace();
        if (ns.length() == 0) {
            return code.getLocalname();
        }
        String p = elm.lookupPrefix(ns);
        if (p == null) {
            p = ns.equals(m_ns) ? m_prefix : "fc";
            DOM.addNamespaceAttr(elm, p, ns);
        }
        return p + ":" + code.getLocalname();
    }

    boolean isSoap12() {
        return m_soap12;
    }
}
