package com.raldevik.util.soap;

import com.raldevik.util.xml.QName;

import org.w3c.dom.Node;

/**
 * Something, usually an exception, that can be turned into a SOAP fault.
 */
public interface FaultConvertable {

    /**
     * @return the fault code
     */
    QName asFaultCode();

    /**
     * @return the human-readable fault reason, or null
     */
    String asFaultReason();

    /**
     * @return the fault detail text, or null
     */
    String asFaultDetail();

    /**
     * Adds further detail to a fault being written as text.
     * @param creator the writer, positioned inside the detail element
     */
    void addFaultDetailInfo(SOAPCreator creator);

    /**
     * Adds further detail to a fault being built as a DOM.
     * @param detail the detail element
     */
    void addFaultDetailInfo(Node detail);
}
