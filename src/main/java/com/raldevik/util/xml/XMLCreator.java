package com.raldevik.util.xml;

import java.io.IOException;

import javax.xml.transform.TransformerException;

/**
 * Something that can write itself out as an XML document.
 */
public interface XMLCreator {

    /**
     * @return the document as bytes
     * @throws IOException if it cannot be written
     * @throws TransformerException if it cannot be serialized
     */
    byte[] toBytes() throws IOException, TransformerException;
}
