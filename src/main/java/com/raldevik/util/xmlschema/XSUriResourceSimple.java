package com.raldevik.util.xmlschema;

import java.io.InputStream;

/**
 * A document already opened: its URI, encoding and stream.
 */
public class XSUriResourceSimple implements XSUriResource {

    private final String m_uri;
    private final String m_encoding;
    private final InputStream m_strm;

    /**
     * @param uri the URI the document was read from
     * @param encoding its character encoding, or null if unknown
     * @param strm the open stream over it
     */
    public XSUriResourceSimple(String uri, String encoding, InputStream strm) {
        m_uri = uri;
        m_encoding = encoding;
        m_strm = strm;
    }

    public InputStream getInputStream() {
        return m_strm;
    }

    public String getEncoding() {
        return m_encoding;
    }

    public String getFinalURI() {
        return m_uri;
    }
}
