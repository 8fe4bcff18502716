package com.raldevik.util.readers;

import com.raldevik.util.wsdl.WSDLReader;

import org.w3c.dom.Element;

/**
 * A part of a web-service document (a policy, an alternative, ...) read by a
 * {@link WSDocumentReader}, which it reports its errors to.
 */
public abstract class DocumentElement {

    /**
     * @param reader the reader this element is read by
     */
    protected DocumentElement(WSDocumentReader reader) {
    }

    /**
     * Resolves the references this element makes to the parts of a WSDL document.
     * @param reader the WSDL reader holding the parts
     * @param elm the element that refers to this one
     */
    public abstract void resolve(WSDLReader reader, Element elm);
}
