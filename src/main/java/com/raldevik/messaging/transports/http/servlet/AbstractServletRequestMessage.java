package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.WebMethod;
import com.raldevik.messaging.messages.BlockingInputStream;
import com.raldevik.messaging.messages.ListenerRequestMessage;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.messages.StreamingRequestMessage;
import com.raldevik.messaging.service.MessageListener;
import com.raldevik.messaging.transports.http.BasicHttpRequestMessage;
import com.raldevik.messaging.transports.http.CopyOnWriteHttpRequestMessage;
import com.raldevik.messaging.transports.http.HttpRequestMessage;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.StringUtil;
import com.raldevik.util.security.RequestIdentity;
import com.raldevik.util.text.TextManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Abstract base class for servlet-specific request implementations.
 */
public abstract class AbstractServletRequestMessage extends
        CopyOnWriteHttpRequestMessage implements ListenerRequestMessage,
        RequestIdentity, ServletRequestMessage, StreamingRequestMessage {

    final MessageListener m_listener;

    private static TextManager errors = Package.errors;

    final HttpServletRequest m_request;
    private final ICertificateCredentialsCollector collector;

    HttpServletRequestWrapper m_wrapper;
    WrapperInputStream m_stream;
    BufferedReader m_reader;
    final long m_startTime;
    private InputStream m_reqStream;

    /**
     * Map of query parameters, unless they have not been manipulated
     * Map values are Arrays of Strings
     */
    Map m_paramMap;

    /**
     * Flag indicating that the query string has changed
     */
    boolean m_queryChanged;

    static int s_servletVersion = 0;

    /**
     * Create a request by extracting necessary data from the
     * <code>HttpServletRequest</code>.
     * @param listener listener this request is going to
     * @param req source servlet request
     * @param captureContent whether to capture the content in memory or not
     */
    protected AbstractServletRequestMessage(MessageListener listener,
            HttpServletRequest req, boolean captureContent)
            throws IOException, MessageFormatException {
        // The base class starts from a read-only view of the servlet request. copyHeaders and
        // copyBody below replace that view with a BasicHttpRequestMessage holding copies.
        super(new ReadOnlyServletRequestMessage(req, captureContent));
        this.collector = new ServletSSLClientCertificatesCollector();
        m_listener = listener;
        m_request = req;
        m_startTime = System.currentTimeMillis();
    }

    /**
     * Return new instance of AbstractServletRequestMessage based on
     * supported Servlet version.
     * 
     * @param listener listener this request is going to
     * @param req source servlet request
     */
    public static AbstractServletRequestMessage createRequestMessage(
            MessageListener listener, HttpServletRequest req)
            throws IOException, MessageFormatException {
        return createRequestMessage(listener, req, true);
    }

    /**
     * Return new instance of AbstractServletRequestMessage based on
     * supported Servlet version.
     * 
     * @param listener listener this request is going to
     * @param req source servlet request
     */
    public static AbstractServletRequestMessage createRequestMessage(
            MessageListener listener, HttpServletRequest req,
            boolean captureContent) throws IOException, MessageFormatException {
        // The servlet API level is probed only while s_servletVersion is still 0. getLocalPort
        // exists only from Servlet 2.4, so an older container throws NoSuchMethodError, and the
        // result is cached for every later call.
        if (0 == s_servletVersion) {
            // Determine if 2.3 or 2.4 servlet support should be used
            try {
                req.getLocalPort(); // Want to call only a 2.4 method
                s_servletVersion = 24;
            } catch (java.lang.NoSuchMethodError nsm) {
                s_servletVersion = 23;
            }
        }
        switch (s_servletVersion) {
        case 23:
            return new ServletRequestMessage2_3(listener, req, captureContent);

        case 24:
            return new ServletRequestMessage2_4(listener, req, captureContent);

        default:
            // Reached only if s_servletVersion has been set to something other than 23 or 24;
            // callers then get null instead of a message.
            return null;

        }
    }

    /**
     * Copy header data from a given <code>MessageHeader</code>. Overrides
     * base class to ensure that a <code>HttpRequestMessage</code>'s headers
     * are copied.
     */
    @Override
    protected void copyHeaders() {

        // Assumes the current header message is an HttpRequestMessage; any other type fails the
        // cast with ClassCastException.
        HttpRequestMessage existingHeaders = (HttpRequestMessage) m_headerMessage;
        BasicHttpRequestMessage msg = new BasicHttpRequestMessage();
        msg.copyHeadersFrom(existingHeaders);
        msg.setMediaType(existingHeaders.getMediaType()); // not among the copied headers
        // From here on, header reads and writes go to the copy, not to the servlet request.
        m_headerMessage = msg;

    }

    /**
     * Copy body data from a given <code>MessageBody</code>. Overrides base
     * class to ensure that our header's message special fields are present
     * during the copy.
     */
    @Override
    protected void copyBody() throws MessageException {

        HttpRequestMessage existingBody = (HttpRequestMessage) m_bodyMessage;
        // Relies on copyHeaders having already replaced m_headerMessage with a
        // BasicHttpRequestMessage. The body is copied into that same object.
        BasicHttpRequestMessage msg = (BasicHttpRequestMessage) m_headerMessage;
        msg.copyBodyFrom(existingBody);
        // Header and body now share one message object, so a later header copy also replaces the
        // body.
        m_bodyMessage = m_headerMessage;

    }

    /**
     * Set the query string.
     */
    @Override
    public void setQueryString(String qString) {
        // Marks the query as changed and drops the cached map, so servletFlushChanges rebuilds the
        // parameters from the new query for GET requests.
        m_queryChanged = true;
        m_paramMap = null;
        super.setQueryString(qString);
    }

    /* Begin Servlet extensions */

    public HttpServletRequest getHttpServletRequest() {
        // Rebuilds the parameter map first, so callers of the wrapper see the current query or
        // form data.
        servletFlushChanges();
        return m_wrapper;
    }

    /* End Servlet extensions */

    /* Begin implementation of ListenerRequestMessage */

    public MessageListener getMessageListener() {
        return m_listener;
    }

    public long getStartTimeMillis() {
        return m_startTime;
    }

    public String getMsgFingerprint() {
        return null;
    }

    /* End implementation of ListenerRequestMessage */

    /* Begin implementation of StreamingRequestMessage */

    public String getInteractionId() {
        return null;
    }

    public String getRequestId() {
        return null;
    }

    public void flushChanges() throws MessageException {
        // no-op for servlets.
    }

    public int getContentLength() {
        try {
            // The length is the size of the captured content, not the request's Content-Length
            // header. A conversion failure reports 0, the same as an empty body.
            return getMessageContent().getBytesContent().length;
        } catch (MessageConversionException me) {
            return 0;
        }
    }

    /* End implementation of StreamingRequestMessage */

    /*
     * Begin implementation of RequestIdentity
     */

    public String getClientAddress() {
        return m_request.getRemoteAddr();
    }

    public String getName() {
        Principal prin = m_request.getUserPrincipal();
        String userName = null;
        if (null != prin) {
            userName = prin.getName();
        }
        return userName;
    }

    public String getRealm() {
        // XXX: there's no API to obtain this information.
        return null;
    }

    public String getFriendlyName() {
        String fn = getName();
        String r = getRealm();
        if (r != null && (!"".equals(r.trim())))
            fn = r + '\\' + fn;
        return fn;
    }

    public boolean isInContainerRole(String containerRole) {
        return m_request.isUserInRole(containerRole);
    }

    public Certificate[] getPeerCertificates() {
        return collector.collectCertificateCredentials(this);
    }

    public RequestIdentity getRequestIdentity() {
        // we must explicitly return null if no user is identified,
        // since callers assume that a non-null return value means
        // some user is identified.
        if (m_request.getUserPrincipal() != null) {
            return this;
        }

        // Certificates are only collected when no principal is present. A missing or empty array
        // means no identity.
        Certificate[] peerCerts = getPeerCertificates();

        if (peerCerts != null && peerCerts.length > 0) {
            return this;
        } else {
            return null;
        }
    }

    /* End implementation of RequestIdentity */

    /**
     * Flush <code>Servlet</code>-specific message changes.
     */
    protected void servletFlushChanges() {

        MimeType type = getMediaType();
        // A GET is rebuilt only after setQueryString. A form-urlencoded body is rebuilt on every
        // call, whether or not anything changed.
        if ((getWebMethod() == WebMethod.GET && m_queryChanged)
                || (null != type
                        && type.isType("application")
                && type.isSubType("x-www-form-urlencoded"))) {
            /*
             * Either the query string has *changed* or the form data has
             * changed and so we need to flush the maps to recreate our
             * ParameterMap.
             */

            m_paramMap = buildParamMap();
        }
    }

    public InputStream getRequestStream() throws IOException {
        if (null == m_reqStream) {
            // Created once on first use. The container's content length is passed through
            // unchanged, including -1 when it is unknown.
            m_reqStream = new BlockingInputStream(m_request.getInputStream(),
                    m_request.getContentLength());
        }
        return m_reqStream;
    }

    /**
     * Inner class that wraps an HttpServletRequest, overriding methods
     * that provide access to the request and/or its meta data.
     */
    class Wrapper2_4 extends HttpServletRequestWrapper {

        Wrapper2_4() {
            super(m_request);
        }

        public Map getParameterMap() {
            // A non-null map means parameters were rebuilt from mutated data. It takes precedence
            // over the container's own map.
            if (null != m_paramMap) {
                return m_paramMap;
            }

            /*
             * Not mutated, use the request version.
             */
            return m_request.getParameterMap();
        }

        public void setCharacterEncoding(String encoding)
                throws UnsupportedEncodingException {
            // The encoding can only be changed while the body is still the container's. Once the
            // body is mutable, IllegalStateException is thrown.
            if (!m_mutableBody) {
                m_request.setCharacterEncoding(encoding);
                return;
            }
            throw new IllegalStateException(
                    errors
                            .getText("Servlet-Illegal-Exception"));
        }

        /**
         * Return the value of the specified request header as a long integer.
         * If the headers have not been modified in the wrapper, returns the
         * value directly from the incoming servlet container request.
         * Otherwise the value is found in the wrapper's
         * <code>MessageHeaders</code> instance.
         * 
         * @param name name of the header whose value is being sought
         */
        public long getDateHeader(String name) {

            // Unmodified headers are answered by the container; modified ones are parsed here.
            if (!m_mutableHeaders) {
                return m_request.getDateHeader(name);
            }

            String value = getHeader(name);
            // A missing header gives -1, matching the servlet contract for getDateHeader.
            if (value == null)
                return (-1L);

            // Parse the date value to ms since epoch
            Date date;
            try {
                // RFC 1123 form, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". Locale.US keeps day and
                // month names English whatever the default locale is. A new formatter is made per
                // call because SimpleDateFormat is not thread-safe.
                date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value);
            } catch (ParseException p) {
                // Unparseable dates become IllegalArgumentException, as the servlet contract for
                // getDateHeader expects.
                throw new IllegalArgumentException(errors.getText(
                        "Abstract-Illegal-Exception", new Object[] { p }));
            }
            return (date.getTime());
        }

        /**
         * Return the value of the specified request header as a String. If
         * the headers have not been modified in the wrapper, returns the
         * value directly from the incoming servlet container request.
         * Otherwise the value is found in the wrapper's
         * <code>MessageHeaders</code> instance.
         * 
         * @param name name of the header whose value is being sought
         */
        public String getHeader(String name) {

            if (!m_mutableHeaders) {
                return m_request.getHeader(name);
            }
            return getMessageHeader(name);
        }

        /**
         * Return an <code>Enumeration</code> of <code>String</code> objects
         * containing all of the values the given request header. If the
         * headers have not been modified in the wrapper, returns the values
         * directly from the incoming servlet container request. Otherwise
         * the values are found in the wrapper's <code>MessageHeaders</code>
         * instance.
         * 
         * @param name name of the header whose values are being sought
         */
        public Enumeration getHeaders(String name) {

            if (!m_mutableHeaders) {
                return m_request.getHeaders(name);
            }

            MessageHeaderIterator iter = getMessageHeaders();
            ArrayList matches = new ArrayList();
            while (iter.next()) {
                // Names are compared with equals, so the case must match exactly. Values come back
                // in header order.
                if (iter.name().equals(name)) {
                    matches.add(iter.value());
                }
            }
            return Collections.enumeration(matches);

        }

        /**
         * Return an <code>Enumeration</code> of <code>String</code> objects
         * containing the names of all the request headers. If the headers
         * have not been modified in the wrapper, returns the values
         * directly from the incoming servlet container request. Otherwise
         * the names are found in the wrapper's <code>MessageHeaders</code>
         * instance.
         */
        public Enumeration getHeaderNames() {

            if (!m_mutableHeaders) {
                return m_request.getHeaderNames();
            }

            // We need a list with no duplicates...
            MessageHeaderIterator iter = getMessageHeaders();
            // The TreeSet drops repeated names and returns them sorted. It is case-sensitive, so
            // "Accept" and "accept" both appear.
            TreeSet unique = new TreeSet();
            while (iter.next()) {
                unique.add(iter.name());
            }
            return Collections.enumeration(unique);

        }

        /**
         * Return the value of the specified request header as an integer. If
         * the headers have not been modified in the wrapper, returns the
         * value directly from the incoming servlet container request.
         * Otherwise the value is found in the wrapper's
         * <code>MessageHeaders</code> instance.
         * 
         * @param name name of the header whose value is being sought
         */
        public int getIntHeader(String name) {

            if (!m_mutableHeaders) {
                return m_request.getIntHeader(name);
            }

            String value = getHeader(name);
            if (value == null)
                return -1;
            // A non-numeric value throws NumberFormatException, as the servlet contract for
            // getIntHeader expects.
            return Integer.parseInt(value);

        }

        /**
         * Return the HTTP method of the message.
         */
        public String getMethod() {
            return getWebMethod().getName();
        }

        /**
         * Return the query string of the message.
         */
        public String getQueryString() {
            return AbstractServletRequestMessage.this.getQueryString();
        }

        /**
         * Override the <code>getCharacterEncoding()</code> method of the
         * wrapped <code>HttpServletRequest</code>. If the body has not
         * been modified in the wrapper, it is OK to return the encoding from
         * the incoming request. Otherwise, the encoding is only available on
         * the wrapper.
         */
        public String getCharacterEncoding() {
            if (!m_mutableBody) {
                return m_request.getCharacterEncoding();
            }

            // Once the body is mutable, the encoding comes from the charset of the current media
            // type.
            return MessageUtils.readExternalEncoding(getMediaType());
        }

        /**
         * Override the <code>getContentLength()</code> method of the
         * wrapped <code>HttpServletRequest</code>. Returns the length of
         * the message content.
         */
        public int getContentLength() {
            // Reports the captured content's size even when the body is unmodified.
            return AbstractServletRequestMessage.this.getContentLength();
        }

        /**
         * Override the <code>getContentType()</code> method of the wrapped
         * <code>HttpServletRequest</code>. If the body has not been
         * modified in the wrapper, it is OK to return the content type from
         * the incoming request. Otherwise, the content type is only
         * available on the wrapper.
         */
        public String getContentType() {
            if (!m_mutableBody) {
                return m_request.getContentType();
            }

            return MessageUtils.getMediaTypeString(AbstractServletRequestMessage.this);
        }

        /**
         * Return <code>MessageHeaders</code>-based input stream of
         * incoming servlet container request.
         */
        public ServletInputStream getInputStream() throws IOException {
            // Always using a special stream, as we have no way to
            // detect if a read has already been done through the
            // superclass.
            if (null == m_stream) {
                // The stream reads from a byte copy of the content taken on first use. Later
                // calls, and getReader, share it, so the read position carries over.
                m_stream = new WrapperInputStream(
                        AbstractServletRequestMessage.this
                                .getMessageContent());
            }

            return m_stream;
        }

        /**
         * Return <code>MessageHeaders</code>-based reader of incoming
         * servlet container request.
         */
        public BufferedReader getReader() throws IOException {
            // Always using a special reader, as we have no way to
            // detect if a read has already been done through the
            // superclass.
            if (null == m_reader) {
                // With no encoding known, InputStreamReader falls back to the platform default
                // charset.
                String enc = getCharacterEncoding();
                m_reader = new BufferedReader(enc == null
                        ? new InputStreamReader(getInputStream())
                        : new InputStreamReader(getInputStream(), enc));
            }
            return m_reader;
        }

        /**
         * Return request parameter. If parameters, or this parameter value,
         * have not been mutated within the wrapper then the value is taken
         * directly from the incoming servlet container request.
         *
         * @param name parameter to return
         */
        public String getParameter(String name) {

            // If the rebuilt map lacks this name, the container's value is returned instead.
            if (null != m_paramMap) {
                // user changed the parameters - get correct value
                // XXX: maybe this getParameterValues is not necessary?
                String[] values = getParameterValues(name);
                if (null != values && values.length > 0) {
                    return values[0];
                }
            }

            // didn't change the parameters - get the value from the request
            return m_request.getParameter(name);
        }

        /**
         * Return request parameter names. If parameters have not been
         * mutated within the wrapper then the values are taken directly from
         * the incoming servlet container request.
         */
        public Enumeration getParameterNames() {

            // Only names in the rebuilt map are listed. Container-only names are not merged in.
            if (null != m_paramMap) {
                return Collections.enumeration(m_paramMap.keySet());
            }

            // didn't change the parameters - get the value from the request
            return m_request.getParameterNames();
        }

        /**
         * Return request parameter value(s). If parameters, or specific
         * parameter values, have not changed within the wrapper then the
         * values are taken directly from the incoming servlet container
         * request.
         * 
         * @param name parameter to return
         */
        public String[] getParameterValues(String name) {

            if (null != m_paramMap) {
                // user changed the parameters - get correct value
                String[] values = (String[]) m_paramMap.get(name);

                // A name absent from the rebuilt map still falls back to the container's values.
                if (null != values) {
                    return values;
                } // else return the value from the request
            }

            // didn't change the parameters - get the value from the request
            return m_request.getParameterValues(name);
        }
    }

    /**
     * Parses "name=value" pairs split on '&', keeping repeated names in order. For example,
     * "a=1&b&a=2" gives a=["1","2"] and b=[""].
     */
    private Map buildParamMap() {
        HashMap map = new HashMap();

        String line;
        if (getWebMethod() == WebMethod.GET) {
            // If the query string changed, we have to return
            // a string representation of the query parameters
            line = getQueryString();

        } else {
            // If query form data changed, we will return
            // a string representation of the query string and the form data.
            try {
                // If the body cannot be read as a string, only the query string is parsed.
                line = getMessageContent().getStringContent();
            } catch (MessageException me) {
                line = null;
            }
            // the query string parameters come before the form data ones
            String query = getQueryString();
            if (query != null) {
                // Query parameters come first. Query "a=1" with body "a=2" gives a=["1","2"].
                line = (line == null) ? query : query + "&" + line;
            }
        }

        // No query and no body yields an empty map.
        if (line == null) {
            line = "";
        }
        StringTokenizer tokens = new StringTokenizer(line, "=&", true);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            String value = "";
            if (token.equals("&") || token.equals("=")) {
                continue;
            }

            String paramName = StringUtil.urlDecode(token);
            // A name with no "=" or no value after it gets "". For "x=&y", the "&" after "=" is
            // consumed, so "y" is read as the next name.
            if (tokens.hasMoreTokens()) {
                // now we should see "="
                token = tokens.nextToken();
                if (token.equals("=") && tokens.hasMoreTokens()) {
                    token = tokens.nextToken();
                    if (!token.equals("&") && !token.equals("=")) {
                        value = token;
                    }
                }
            }

            ArrayList values = (ArrayList) map.get(paramName);
            if (null == values) {
                values = new ArrayList();
                map.put(paramName, values);
            }
            values.add(StringUtil.urlDecode(value));
        }

        // convert multivalued params to arrays
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            ArrayList values = (ArrayList) map.get(key);
            // Lists become String[] to match the servlet parameter map type. Replacing the value
            // of an existing key is not a structural change, so the key iteration stays valid.
            if (null != values) {
                String[] arr = new String[values.size()];
                map.put(key, values.toArray(arr));
            }
        }

        return map;
    }

    static class WrapperInputStream extends ServletInputStream {

        InputStream m_delegate;

        WrapperInputStream(MessageContent content) throws IOException {
            try {
                // The whole content is held in memory, which is why isReady is always true.
                m_delegate = new ByteArrayInputStream(
                        content.getBytesContent());
            } catch (MessageConversionException me) {
                // Conversion failures surface as IOException, the only checked type getInputStream
                // may throw.
                throw new IOException("Error getting message content : " + me);
            }
        }

        /*
         * Reads directly from the delegate without stopping at line ends.
         */
        public int readLine(byte[] b, int off, int len) throws IOException {
            return m_delegate.read(b, off, len);
        }

        @Override
        public int available() throws IOException {
            return m_delegate.available();
        }

        @Override
        public void close() throws IOException {
            m_delegate.close();
        }

        @Override
        public void mark(int i) {
            m_delegate.mark(i);
        }

        @Override
        public boolean markSupported() {
            return m_delegate.markSupported();
        }

        @Override
        public int read() throws IOException {
            return m_delegate.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return m_delegate.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return m_delegate.read(b, off, len);
        }

        @Override
        public void reset() throws IOException {
            m_delegate.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return m_delegate.skip(n);
        }

        @Override
        public boolean isFinished() {
            try {
                // Finished once no bytes remain. A failure to query is also treated as finished.
                return m_delegate.available() == 0;
            } catch (IOException e) {
                return true;
            }
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener listener) {
            // Non-blocking reads via a ReadListener are not supported. Callers must read
            // synchronously.
            throw new IllegalStateException(errors.getText("Servlet-Illegal-Exception7"));
        }
    }
}
