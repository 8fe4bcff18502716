package com.raldevik.util.soap;

import com.raldevik.util.xml.QName;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a SOAP message as text: the envelope, elements given by their prefixed names,
 * namespace declarations, text values and faults.
 */
public class SOAPCreator {

    /** SOAP 1.1. */
    public static final SOAPDom SOAP1_1 = SOAPDom.SOAP1_1;

    private final SOAPDom m_version;
    private final StringBuffer m_buf = new StringBuffer();
    private final List m_open = new ArrayList();
    private boolean m_inStartTag;
    private boolean m_inBody;

    /**
     * @param version the SOAP version, such as {@link #SOAP1_1}
     */
    public SOAPCreator(SOAPDom version) {
        m_version = version;
    }

    /**
     * Writes the start of the Envelope and of the Body.
     */
    public void soapHeader() {
        closeStartTag();
        m_buf.append('<').append(m_version.prefixedName("Envelope")).append(" xmlns:")
            .append(m_version.standardPrefix()).append("=\"").append(m_version.getEnvelopeNS()).append("\">");
        m_buf.append('<').append(m_version.prefixedName("Body")).append('>');
        m_inBody = true;
    }

    /**
     * Ends every element still open, then the Body and the Envelope.
     */
    public void soapTrailer() {
        while (!m_open.isEmpty()) {
            endElement();
        }
        if (m_inBody) {
            m_buf.append("</").append(m_version.prefixedName("Body")).append('>');
            m_buf.append("</").append(m_version.prefixedName("Envelope")).append('>');
            m_inBody = false;
        }
    }

    /**
     * Starts an element; namespace declarations may follow until the next content.
     * @param name the element name, with its prefix
     */
    public void beginElement(String name) {
        closeStartTag();
        m_buf.append('<').append(name);
        m_open.add(name);
        m_inStartTag = true;
    }

    /**
     * Declares a namespace on the element just begun.
     * @param prefix the prefix
     * @param ns the namespace URI
     */
    public void addNamespaceAttr(String prefix, String ns) {
        if (!m_inStartTag) {
            throw new IllegalStateException("addNamespaceAttr(" + prefix + ") outside a start tag");
        }
        m_buf.append(" xmlns:").append(prefix).append("=\"").append(escape(ns)).append('"');
    }

    /**
     * Ends the innermost open element.
     */
    public void endElement() {
        String name = (String) m_open.remove(m_open.size() - 1);
        if (m_inStartTag) {
            m_buf.append("/>");
            m_inStartTag = false;
        } else {
            m_buf.append("</").append(name).append('>');
        }
    }

    /**
     * Writes an element holding text.
     * @param name the element name, with its prefix
     * @param value the text, or null for an empty element
     */
    public void writeElement(String name, String value) {
        closeStartTag();
        m_buf.append('<').append(name).append('>');
        if (value != null) {
            m_buf.append(escape(value));
        }
        m_buf.append("</").append(name).append('>');
    }

    /**
     * Writes a whole envelope holding a Fault.
     * @param code the fault code
     * @param reason the fault string, or null
     */
    public void createFault(QName code, String reason) {
        createFaultDetail(code, reason, null);
    }

    /**
     * Writes a whole envelope holding a Fault with a detail.
     * @param code the fault code
     * @param reason the fault string, or null
     * @param detail the detail text, or null for no detail
     */
    public void createFaultDetail(QName code, String reason, String detail) {
        soapHeader();
        beginElement(m_version.prefixedName("Fault"));
        String ns = code.getNamespace();
        String codeText;
        if (ns.length() == 0) {
            codeText = code.getLocalname();
        } else if (ns.equals(m_version.getEnvelopeNS())) {
            codeText = m_version.prefixedName(code.getLocalname());
        } else {
            addNamespaceAttr("fc", ns);
            codeText = "fc:" + code.getLocalname();
        }
        writeElement("faultcode", codeText);
        writeElement("faultstring", reason == null ? "" : reason);
        if (detail != null) {
            writeElement("detail", detail);
        }
        soapTrailer();
    }

    /**
     * Clears everything written.
     */
    public void reset() {
        m_buf.setLength(0);
        m_open.clear();
        m_inStartTag = false;
        m_inBody = false;
    }

    /**
     * @return the text written so far
     */
    public StringBuffer getBuffer() {
        closeStartTag();
        return m_buf;
    }

    public String toString() {
        return getBuffer().toString();
    }

    private void closeStartTag() {
        if (m_inStartTag) {
            m_buf.append('>');
            m_inStartTag = false;
        }
    }

    private static String escape(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
}
