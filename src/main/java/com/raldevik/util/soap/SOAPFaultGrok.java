package com.raldevik.util.soap;

import com.raldevik.util.xml.DOM;

import org.w3c.dom.Element;

/**
 * Reads the code, reason and detail of a SOAP 1.1 or 1.2 Fault.
 */
public class SOAPFaultGrok {

    private final String m_code;
    private final String m_string;
    private final String m_detail;

    private SOAPFaultGrok(Element fault, SOAPDom version) {
        String ns = version.getEnvelopeNS();
        if (version.isSoap12()) {
            Element code = DOM.getChildElement(fault, ns, "Code");
            m_code = code == null ? null : DOM.getTrimmedText(DOM.getChildElement(code, ns, "Value"));
            Element reason = DOM.getChildElement(fault, ns, "Reason");
            m_string = reason == null ? null : DOM.getTrimmedText(DOM.getChildElement(reason, ns, "Text"));
            m_detail = DOM.getTrimmedText(DOM.getChildElement(fault, ns, "Detail"));
        } else {
            m_code = DOM.getTrimmedText(DOM.getChildElement(fault, null, "faultcode"));
            m_string = DOM.getTrimmedText(DOM.getChildElement(fault, null, "faultstring"));
            m_detail = DOM.getTrimmedText(DOM.getChildElement(fault, null, "detail"));
        }
    }

    /**
     * @param elm an Envelope, a Body or a Fault
     * @return true if it is, or its Body holds, a SOAP Fault
     */
    public static boolean isSOAPFault(Element elm) {
        return findFault(elm) != null;
    }

    /**
     * @param elm an Envelope, a Body or a Fault
     * @return the fault read from it, or null if it holds none
     */
    public static SOAPFaultGrok createIfFault(Element elm) {
        Element fault = findFault(elm);
        return fault == null ? null : new SOAPFaultGrok(fault, SOAPDom.getSoapDom(fault));
    }

    private static Element findFault(Element elm) {
        SOAPDom version = SOAPDom.getSoapDom(elm);
        if (version == null) {
            return null;
        }
        String ns = version.getEnvelopeNS();
        if (DOM.isNodeNamed(elm, ns, "Envelope")) {
            elm = DOM.getChildElement(elm, ns, "Body");
            if (elm == null) {
                return null;
            }
        }
        if (DOM.isNodeNamed(elm, ns, "Body")) {
            elm = DOM.getFirstChildElement(elm);
        }
        return DOM.isNodeNamed(elm, ns, "Fault") ? elm : null;
    }

    /**
     * @return the fault code as written (prefixed), or null
     */
    public String getCode() {
        return m_code;
    }

    /**
     * @return the fault string (SOAP 1.2: the reason text), or null
     */
    public String getString() {
        return m_string;
    }

    /**
     * @return the text of the detail, or null
     */
    public String getDetail() {
        return m_detail;
    }
}
