package com.raldevik.util.readers;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.client.HTTPClientContext;
import com.raldevik.protocol.http.client.HTTPRequest;
import com.raldevik.protocol.http.client.HTTPResponse;
import com.raldevik.protocol.http.client.HTTPSession;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlschema.XSSchemaFactory;
import com.raldevik.util.xmlschema.XSUriResource;
import com.raldevik.util.xmlschema.XSUriResourceSimple;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

/**
 * Fetches documents over HTTP(S) with a GET, optionally with Basic credentials and a
 * timeout, following redirects (the credentials only to the same host, not from https
 * to http). Answers other than 2xx become exceptions: 401 and 403 a
 * {@link WSDocumentReader.WSDocumentAuthException}, the rest a
 * {@link WSDocumentReader.WSDocumentFileException} whose message holds the status and the
 * body of the answer.
 */
public final class WSDocumentCredHelper {

    /** The status number in the message of the exception for a 409 (Conflict) answer. */
    public static final String STATUS_CONFLICT = "409";

    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_BODY_IN_MESSAGE = 1000;

    private static final int LOCATION = HTTP.Header.add("Location", HTTP.Header.SINGLE);

    private static TextManager errors = com.raldevik.util.Package.errors;

    private WSDocumentCredHelper() {
    }

    /**
     * @param uri the document URI
     * @param creds the credentials, or null
     * @return a stream over the document
     * @throws IOException if the document cannot be opened
     * @throws TransportException if the server cannot be reached or does not answer HTTP
     * @throws WSDocumentReader.WSDocumentFileException if the answer is not 2xx
     */
    public static InputStream getDocumentStream(URI uri, UserPasswordCredentials creds)
        throws IOException, TransportException, WSDocumentReader.WSDocumentFileException {
        // Timeout 0 means the default timeouts of the client context.
        return getResource(uri, creds, 0).getInputStream();
    }

    /**
     * @param uri the document URI (http or https; other URLs are opened directly)
     * @param creds the credentials, or null
     * @param timeout the connect and read timeout in milliseconds, 0 or less for the default
     * @return the document, with the URI it was finally read from
     * @throws TransportException if the server cannot be reached or does not answer HTTP
     * @throws WSDocumentReader.WSDocumentFileException if the answer is not 2xx
     */
    public static XSUriResource getResource(URI uri, UserPasswordCredentials creds, int timeout)
        throws TransportException, WSDocumentReader.WSDocumentFileException {
        String scheme = uri.getScheme();
        // Other schemes go to the default URI finder, with neither credentials nor timeout.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            try {
                return XSSchemaFactory.getDefaultUriFinder().getResource(uri.toString());
            } catch (IOException e) {
                throw new WSDocumentReader.WSDocumentFileException(
                    errors.getText("doc-read-failed", uri.toString(), e.toString()));
            }
        }
        // Each call gets a new session, so kept-alive connections are reused only across the
        // redirects of this call.
        HTTPClientContext context = new HTTPClientContext(new HTTPSession());
        if (timeout > 0) {
            context.setTimeouts(timeout);
        }
        URI target = uri;
        // redirects counts the redirects followed. At most MAX_REDIRECTS are followed, and the
        // next 3xx fails with its status.
        for (int redirects = 0; ; redirects++) {
            HTTPRequest request = new HTTPRequest(context);
            request.setRequestTarget(HTTP.Method.getNumber("GET"), target);
            if (creds != null) {
                request.setAuthorization(creds);
            }
            HTTPResponse response = request.send();
            int status = response.getStatus();
            if (status >= 200 && status < 300) {
                // The whole body is held in memory. The resource carries the URI reached after
                // redirects.
                return new XSUriResourceSimple(target.toString(), charset(response.getContentType()),
                    new ByteArrayInputStream(response.getBytes()));
            }
            String location = response.getHeader(LOCATION);
            // A 3xx without a Location header is reported as an error like any other status.
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                // Location may be relative, so it is resolved against the current target.
                URI next = target.resolve(location);
                // the credentials go only to the same host, and not from https to http
                if (next.getHost() == null || !next.getHost().equalsIgnoreCase(target.getHost())
                    || ("https".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(next.getScheme()))) {
                    // Once dropped, the credentials stay dropped for all later hops, even back to
                    // the first host.
                    creds = null;
                }
                target = next;
                continue;
            }
            // The message holds the status, up to MAX_BODY_IN_MESSAGE characters of the body, and
            // the final target.
            String msg = errors.getText("doc-status-error", String.valueOf(status), body(response), target.toString());
            if (status == 401 || status == 403) {
                throw new WSDocumentReader.WSDocumentAuthException(msg);
            }
            throw new WSDocumentReader.WSDocumentFileException(msg);
        }
    }

    private static String charset(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Example: text/xml; charset="UTF-8" gives UTF-8. The 8 is the length of "charset=". Null
        // means no charset was given.
        int idx = contentType.toLowerCase().indexOf("charset=");
        if (idx < 0) {
            return null;
        }
        int end = contentType.indexOf(';', idx);
        return contentType.substring(idx + 8, end < 0 ? contentType.length() : end).replace("\"", "").trim();
    }

    private static String body(HTTPResponse response) {
        byte[] b = response.getBytes();
        String enc = charset(response.getContentType());
        String text;
        try {
            // ISO-8859-1 maps every byte to a character, so an answer without a charset still
            // decodes. An unknown charset falls back to the platform default.
            text = new String(b, enc == null ? "ISO-8859-1" : enc);
        } catch (UnsupportedEncodingException e) {
            text = new String(b);
        }
        return text.length() > MAX_BODY_IN_MESSAGE ? text.substring(0, MAX_BODY_IN_MESSAGE) : text;
    }
}
