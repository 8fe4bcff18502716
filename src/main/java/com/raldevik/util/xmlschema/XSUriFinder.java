package com.raldevik.util.xmlschema;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the documents (schemas, WSDL files and their includes) named by URIs.
 */
public interface XSUriFinder {

    /**
     * @param uri the document URI
     * @return a stream over the document
     * @throws IOException if it cannot be found or read
     */
    InputStream getInputStream(String uri) throws IOException;

    /**
     * @param uri the document URI
     * @return the document, with its encoding and the URI it was finally read from
     * @throws IOException if it cannot be found or read
     */
    XSUriResource getResource(String uri) throws IOException;
}
