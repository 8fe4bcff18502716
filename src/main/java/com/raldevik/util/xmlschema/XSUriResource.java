package com.raldevik.util.xmlschema;

import java.io.IOException;
import java.io.InputStream;

/**
 * A document found for a URI.
 */
public interface XSUriResource {

    /**
     * @return a stream over the document
     * @throws IOException if it cannot be read
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return the character encoding declared by the source, or null if it gave none
     * @throws IOException if it cannot be read
     */
    String getEncoding() throws IOException;

    /**
     * @return the URI the document was finally read from (after redirects)
     */
    String getFinalURI();
}
