package com.raldevik.util.xmlschema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Gives the finder used for schema and WSDL documents when the caller has none.
 */
public final class XSSchemaFactory {

    private static final XSUriFinder DEFAULT_FINDER = new UrlFinder();

    private XSSchemaFactory() {
    }

    /**
     * @return a finder that reads any URL the JDK can open (file:, http:, jar:, ...)
     */
    public static XSUriFinder getDefaultUriFinder() {
        return DEFAULT_FINDER;
    }

    private static class UrlFinder implements XSUriFinder {

        public InputStream getInputStream(String uri) throws IOException {
            return new URL(uri).openStream();
        }

        public XSUriResource getResource(String uri) throws IOException {
            URLConnection conn = new URL(uri).openConnection();
            InputStream strm = conn.getInputStream();
            String encoding = null;
            String type = conn.getContentType();
            if (type != null) {
                int idx = type.toLowerCase().indexOf("charset=");
                if (idx >= 0) {
                    encoding = type.substring(idx + 8).replace("\"", "").trim();
                }
            }
            return new XSUriResourceSimple(conn.getURL().toString(), encoding, strm);
        }
    }
}
