package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.messages.ListenerRequestMessage;
import com.raldevik.messaging.messages.ListenerResponseMessage;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.transports.http.HttpResponseMessage;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.protocol.http.client.HTTPRequest;
import com.raldevik.protocol.http.client.HTTPResponse;
import com.raldevik.protocol.http.client.HTTPSession;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.ByteOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides utility methods for forwarding messages to a configurable
 * endpoint. The messages can be either <code>HttpServletRequest</code>
 * objects or
 * <code>com.raldevik.messaging.messages.ListenerRequestMessage</code> objects.
 * <p>
 * 
 * Note that this class uses <code>com.raldevik.protocol.http</code> 
 * library to talk to the endpoint.
 */
public class ForwardingUtils extends ForwardingUtilsBase {

    static private boolean _apDoNotTranslate = false;

    /**
     * Redirects an <code>HttpServletRequest</code> to the given 
     * <code>URI</code> target. This utility sends an HTTP 307 Temporary 
     * Redirect response back to the client.
     * 
     * @param response The <code>HttpServletResponse</code> object.
     * @param target The <code>URI</code> to which the client must post this 
     * request. The URI must be fully qualified with a prefix of
     * "http://" or "https://."
     * @throws IOException if there is a problem accessing the response object.
     */
    static public void redirectRequest(HttpServletResponse response, URI target)
            throws IOException {

        // 307 tells the client to repeat the same method and body at the new location. The HTML
        // body is for clients that do not follow the redirect.
        response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
        response.setContentType("text/html; charset=utf-8");

        String targetUri = target.toString();
        response.setHeader("Location", targetUri);

        String body = MessageFormat.format(redirectString,
                new Object[] { targetUri });
        Writer writer = response.getWriter();
        writer.write(body);
        writer.flush();
    }

    /**
     * Forwards an <code>HttpServletRequest</code> to the target specified 
     * by <code>URI</code>.
     * 
     * @param req The <code>HttpServletRequest</code> to forward.
     * @param session A <code>HTTPSession</code>.
     * @param target The <code>URI</code> to which the request must be sent.
     * The URI must be fully qualified with a prefix of
     * "http://" or "https://."
     * @return A <code>MessageContext</code> object containing the message 
     * and headers sent in the response.
     * @throws TransportException
     * @throws IOException
     */
    static public ForwardingUtils.MessageContext forwardRequest(
            HttpServletRequest req, HTTPSession session, URI target)
            throws TransportException, IOException {
        // Without a caller-supplied session, each call uses a fresh HTTPSession.
        if (session == null)
            session = new HTTPSession();

        String verb = req.getMethod();
        int method = HTTP.Method.getNumber(verb);

        HTTPRequest pReq = new HTTPRequest(session, method, target);

        Enumeration hnames = req.getHeaderNames();
        Map headers = new HashMap();
        while (hnames.hasMoreElements()) {
            String hname = (String) hnames.nextElement();
            String hvalue = req.getHeader(hname);
            // Names are upper-cased because the exclusion set holds upper-case names. getHeader
            // gives only the first value of a repeated header.
            if (hvalue != null
                    && !headersNotPassedThrough.contains(hname.toUpperCase())) {
                pReq.setNonStandardHeader(hname, hvalue);
                // The returned map records only the headers that were actually sent.
                headers.put(hname, hvalue);
            }
        }

        // Content-Type is in the exclusion set, so it is carried over here instead.
        pReq.setContentType(req.getContentType());

        int length = req.getContentLength();
        byte[] bytes;
        if (length != 0) {
            // a chunked body has no declared length (-1) and is read to its end
            ByteOutputStream baos = new ByteOutputStream(Math.max(length, 32));
            ByteOutputStream.copyToStream(req.getInputStream(), baos);
            bytes = baos.toByteArray();
        } else {
            // A declared length of 0 skips reading the input stream entirely.
            bytes = new byte[0];
        }

        HTTPResponse pResp;
        // An empty body is sent without content through send().
        if (bytes.length == 0)
            pResp = pReq.send();
        else {
            pResp = pReq.sendBytes(bytes);
        }

        return new MessageContext(bytes, headers, pResp);
    }

    /**
     * Writes an <code>HTTPResponse</code> to the given servlet response.
     *
     * @param pResp
     * @param resp The <code>HttpServletResponse</code> to write to.
     * @return A <code>MessageContext</code> object containing the message 
     * and headers sent in the response.
     * @throws TransportException
     * @throws IOException
     */
    static public ForwardingUtils.MessageContext forwardResponse(HTTPResponse pResp,
            HttpServletResponse resp) throws TransportException, IOException {

        // Status and content type are set before the output stream is written, while the response
        // can still accept them.
        resp.setContentType(pResp.getContentType());
        resp.setStatus(pResp.getStatus());

        Map headers = new HashMap();
        int count = pResp.getRegisteredHeadersCount();

        // Registered headers are copied first, then unregistered ones. setHeader replaces, so a
        // later duplicate name wins.
        for (int i = 0; i < count; i++) {
            String hdrName = pResp.getHeaderName(i);
            String hdrVal = pResp.getHeader(i);
            if (hdrVal != null
                    && !headersNotPassedThrough.contains(hdrName.toUpperCase())) {
                resp.setHeader(hdrName, hdrVal);
                headers.put(hdrName, hdrVal);
            }
        }

        Iterator hdrs = pResp.getUnregisteredHeaders().entrySet().iterator();
        while (hdrs.hasNext()) {
            Map.Entry entry = (Map.Entry) hdrs.next();
            String hdrName = (String) entry.getKey();
            String hdrVal = (String) entry.getValue();
            if (hdrVal != null
                    && !headersNotPassedThrough.contains(hdrName.toUpperCase())) {
                resp.setHeader(hdrName, hdrVal);
                headers.put(hdrName, hdrVal);
            }
        }

        byte[] bytes = pResp.getBytes();
        // Content-Length is excluded from the copied headers, so it is set from the actual byte
        // count.
        resp.setContentLength(bytes.length);
        OutputStream strm = resp.getOutputStream();
        if (bytes.length > 0)
            strm.write(bytes);
        strm.flush();

        return new MessageContext(bytes, headers);
    }

    /**
     * Forwards a <code>ListenerRequestMessage</code> to the target.
     * 
     * @param req The <code>ListenerRequestMessage</code> to forward.
     * @param session A <code>HTTPSession</code>.
     * @param target The <code>URI</code> to which the request must be sent.
     * The URI must be fully qualified with a prefix of
     * "http://" or "https://."
     * @return A <code>MessageContext</code> object containing the message 
     * and headers sent in the response.
     * @throws TransportException
     * @throws IOException
     */
    static public ForwardingUtils.MessageContext forwardRequest(
            ListenerRequestMessage req, HTTPSession session, URI target)
            throws TransportException, IOException {
        // Unlike the servlet variant, a null session is passed on to HTTPRequest as given.
        String verb = req.getWebMethod().getName();
        int method = HTTP.Method.getNumber(verb);

        HTTPRequest pReq = new HTTPRequest(session, method, target);

        MessageHeaderIterator hnames = req.getMessageHeaders();
        Map headers = new HashMap();

        while (hnames.next()) {
            String hname = hnames.name();
            String hvalue = hnames.value();
            if (hvalue != null
                    && !headersNotPassedThrough.contains(hname.toUpperCase())) {
                pReq.setNonStandardHeader(hname, hvalue);
                headers.put(hname, hvalue);
            }
        }

        MimeType mt = req.getMediaType();
        if (mt != null) {
            // The media type is set only when present. A message without one is sent with no
            // content type from this call.
            pReq.setContentType(mt);
        }

        String sa = req.getSoapAction();
        if (sa != null) {
            // The SOAP action is added after the header loop and recorded in the returned map too.
            pReq.setNonStandardHeader(SOAP_ACTION_HEADER, sa);
            headers.put(SOAP_ACTION_HEADER, sa);
        }

        byte[] bytes;

        try {
            bytes = req.getMessageContent().getBytesContent();
        } catch (Exception ex) {
            // Any failure reading the content is rethrown as TransportException, keeping the
            // original as the cause.
            throw new TransportException(10,
                    0x20000000,
                    ex.getMessage(), ex);
        }

        HTTPResponse pResp;
        // A null or empty body is sent through send() without content.
        if (bytes == null || bytes.length == 0)
            pResp = pReq.send();
        else {
            pResp = pReq.sendBytes(bytes);
        }

        return new MessageContext(bytes, headers, pResp);
    }

    /**
     * Forwards a <code>HttpResponse</code> to the specified 
     * <code>ListenerResponseMessage</code>.
     *
     * @param pResp
     * @param resp The <code>ListenerResponseMessage</code> to send the response to.
     * @return A <code>MessageContext</code> object containing the message 
     * and headers sent in the response.
     * @throws TransportException
     * @throws IOException
     */
    static public ForwardingUtils.MessageContext forwardResponse(HTTPResponse pResp,
            ListenerResponseMessage resp) throws TransportException,
            IOException {

        // Every failure here, including an unparseable content type, is wrapped in one
        // TransportException.
        try {
            resp.setMediaType(new MimeType(pResp.getContentType()));
            Map headers = new HashMap();
            int count = pResp.getRegisteredHeadersCount();
            for (int i = 0; i < count; i++) {
                String hdrName = pResp.getHeaderName(i);
                String hdrVal = pResp.getHeader(i);
                if (hdrVal != null
                        && !headersNotPassedThrough.contains(hdrName
                                .toUpperCase())) {
                    resp.setMessageHeader(hdrName, hdrVal);
                    headers.put(hdrName, hdrVal);
                }
            }

            Iterator hdrs = pResp.getUnregisteredHeaders().entrySet()
                    .iterator();
            while (hdrs.hasNext()) {
                Map.Entry entry = (Map.Entry) hdrs.next();
                String hdrName = (String) entry.getKey();
                String hdrVal = (String) entry.getValue();
                if (hdrVal != null
                        && !headersNotPassedThrough.contains(hdrName
                                .toUpperCase())) {
                    resp.setMessageHeader(hdrName, hdrVal);
                    headers.put(hdrName, hdrVal);
                }
            }

            byte[] bytes = pResp.getBytes();
            resp.getMessageContent().setBytesContent(bytes);

            // Only HTTP response messages can carry the status code. Other types keep their own.
            if (resp instanceof HttpResponseMessage) {
                ((HttpResponseMessage) resp)
                        .setHttpStatusCode(pResp.getStatus());
            }

            return new MessageContext(bytes, headers);
        } catch (Exception ex) {
            throw new TransportException(10,
                    0x20000000,
                    ex.getMessage(), ex);
        }
    }

    /**
     * Instances of this class contain the message sent in response to a 
     * forwarded request, as well as its headers.
     */
    static public class MessageContext {
        private byte[] bytes;
        private Map headers;
        private HTTPResponse response;

        /**
         * Creates a <code>MessageContext</code> object with the provided
         * message contents, headers, and response.
         * 
         * @param bytes The raw data returned in the message.
         * @param headers The headers associated with the message.
         * @param pResp An instance of <code>HTTPResponse</code>.
         */
        public MessageContext(byte[] bytes, Map headers, HTTPResponse pResp) {
            this.bytes = bytes;
            this.headers = headers;
            this.response = pResp;
        }

        /**
         * Creates a <code>MessageContext</code> object with the provided
         * message contents and headers.
         * 
         * @param bytes The raw data returned in the message.
         * @param headers The headers associated with the message.
         */
        public MessageContext(byte[] bytes, Map headers) {
            // This form leaves the response null, so getResponse returns null for contexts built
            // from forwarded responses.
            this.bytes = bytes;
            this.headers = headers;
        }

        /**
         * This utility method clears the message's contents and 
         * headers.
         */
        public void clear() {
            // Releases the held bytes, headers and response. The getters return null afterwards.
            this.bytes = null;
            this.headers = null;
            this.response = null;
        }

        /**
         * Returns the message contents.
         * 
         * @return the raw bytes contained in the forwarded message.
         */
        public byte[] getBytes() {
            // Returns the held array itself, so changes by the caller are visible to other
            // holders.
            return bytes;
        }

        /**
         * Returns a <code>Map</code> of headers from the forwarded message.
         * 
         * @return A <code>Map</code>of headers associated with the forwarded 
         * message.
         */
        public Map getHeaders() {
            return headers;
        }

        /**
         * Gets the response.
         * @return A <code>HTTPResponse</code> containing the context in its entirety.
         */
        public HTTPResponse getResponse() {
            return response;
        }
    }
}
