/*
 * Wraps an incoming HttpServletRequest as a read-only request message that is also the request's
 * identity. Headers, method, path, query, addresses and the user principal are read from the
 * servlet request on every call. The body is read only once, in the constructor, into a
 * BytesMessageContentCache. The header, method, path, query and SOAP action setters throw the
 * exception from ObjectUtil.unsupportedOperation, and flushChanges rejects a modified content
 * cache. Multipart handling is lazy: isMultiPart resolves a packaging protocol on first use, and
 * getPartList unpacks the parts through it once and caches them.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.WebMethod;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.messages.BytesMessageUtils;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.packagings.NullPackagingProtocol;
import com.raldevik.messaging.packagings.PackagingFactory;
import com.raldevik.messaging.packagings.PackagingProtocol;
import com.raldevik.messaging.transports.http.HttpMimeHeaderIterator;
import com.raldevik.messaging.transports.http.HttpUtils;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.security.RequestIdentity;
import com.raldevik.util.text.TextManager;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.Certificate;

import javax.servlet.http.HttpServletRequest;

class ReadOnlyServletRequestMessage implements
        ServletRequestMessage,
        RequestIdentity {

    /**
     * CLASS used to make tracing/logging easier for this class.
     */
    private static final String CLASS = "ReadOnlyServletRequestMessage";
    /**
     * Supplies what getPeerCertificates returns, and is passed this message as the request to
     * inspect.
     */
    private final ICertificateCredentialsCollector collector = new ServletSSLClientCertificatesCollector();

    private HttpServletRequest m_req;
    private MimeType m_mediaType;
    private WebMethod m_method;
    /**
     * Null means the protocol has not been looked up yet, while NullPackagingProtocol.INSTANCE
     * records that the lookup found the message single-part.
     */
    private PackagingProtocol m_partProtocol;
    /**
     * Filled on the first getPartList call for a multipart message, or replaced directly by
     * setPartList.
     */
    private MessagePartList m_parts;
    /**
     * Holds the body bytes captured at construction, which may be an empty array when no body was
     * read.
     */
    private BytesMessageContentCache m_content;
    
    private static TextManager errors = Package.errors;
    
    /**
     * Zero means not yet stamped, and getStartTimeMillis sets it to the current time on its first
     * call.
     */
    long m_startTime;

    
    /**
     * With captureContent false, the body is never read and the message content is always empty.
     */
    public ReadOnlyServletRequestMessage(
                    HttpServletRequest req,
                    boolean captureContent) throws IOException, MessageFormatException {

        m_req = req;

        // find the media type for the content
        String ct = req.getContentType();
        // A null media type, checked below, means no body is read at all.
        m_mediaType = MessageUtils.createMediaTypeFrom(ct);
        m_method = WebMethod.valueOf(req.getMethod());

        byte[] bytes = null;
        if (m_mediaType != null) {
            int len = req.getContentLength();

            // The body is skipped when capture is off, or for a GET whose content type is exactly
            // application/x-www-form-urlencoded and whose length is unknown (-1). A form type
            // carrying parameters, such as "; charset=UTF-8", fails the equals test and is read.
            if ((ct != null
                    && ct.equals("application/x-www-form-urlencoded")
                    && len == -1
                    && m_method == WebMethod.GET)
                    || !captureContent) {
                bytes = new byte[0];
            } else {
                // Reading here consumes the servlet input stream, so later readers must go through
                // m_content rather than the request.
                bytes = BytesMessageUtils.readBytes(req.getInputStream(), len);
            }
        } else {
            bytes = new byte[0];
        }
        m_content = new BytesMessageContentCache(bytes);
        if (m_mediaType != null) {
            // An explicit charset parameter takes priority; otherwise a FAST_INFOSET media type
            // uses its subtype as the encoding name, and any other type keeps the cache's default.
            if (m_mediaType.getParam("charset") != null) {
                m_content.setEncoding(m_mediaType.getParam("charset"));
            } else if (m_mediaType.equals(MimeType.FAST_INFOSET)) {
                m_content.setEncoding(MimeType.FAST_INFOSET.getSubType());
            }
        }
    }

/*
 * MessageOperations implementation
 */
    
    /**
     * Read-only messages needn't do anything; fails only when the
     * message content has been modified.
     */
    public void flushChanges() throws MessageException {
        if (m_content.isModified()) {
            throw new IllegalStateException(
                errors.getText("ReayOnly-Illegal-Exception",
                new Object[] {CLASS}));
        }
    }

    
    public String getMessageTypeName() {
        return CLASS;
    }
    
    public MimeType getMediaType() {
        return m_mediaType;
    }

    public void setMediaType(MimeType type) {
        ObjectUtil.unsupportedOperation(this);
    }

    public String getMessageHeader(String name) {
        // Servlet getHeader matches names case-insensitively and returns only the first value when
        // a header repeats.
        return m_req.getHeader(name);
    }
    
    public void addMessageHeader(String name, String value) {
        throw ObjectUtil.unsupportedOperation(this);
    }

    public void setMessageHeader(String name, String value) {
        throw ObjectUtil.unsupportedOperation(this);
    }
    
    public MessageHeaderIterator getMessageHeaders() {
        // A fresh iterator is made on each call, so each caller walks all headers from the start.
        return new ServletRequestHeaderIterator(m_req);
    }

    public void addMimeHeader(String name, String value) {
        throw ObjectUtil.unsupportedOperation(this);
    }
    
    public void setMimeHeader(String name, String value) {
        throw ObjectUtil.unsupportedOperation(this);
    }

    public String getMimeHeader(String name) {
        return HttpUtils.getMimeHeaderValue(this, name);
    }
    
    public MessageHeaderIterator getMimeHeaders() {
        return new HttpMimeHeaderIterator(this);
    }

    public int getContentLength() {
        // This is the length the request declared (-1 when unknown), not the size of m_content,
        // which is empty whenever capture was skipped.
        return m_req.getContentLength();
    }

    public String getMessageId() {
        // Servlet API doesn't give you a way to get this from request
        return null;
    }

    public boolean isMultiPart() throws MessageException {
        if (m_partProtocol == null) {
            // The lookup runs at most once, because a failed lookup stores the
            // NullPackagingProtocol sentinel rather than leaving null.
            m_partProtocol = PackagingFactory.findProtocol(this);
            if (m_partProtocol == null) {
                m_partProtocol = NullPackagingProtocol.INSTANCE;
            }
        }
        return m_partProtocol != NullPackagingProtocol.INSTANCE;
    }

    public MessagePartList getPartList() throws MessageException {
        // A single-part message skips unpacking and returns whatever setPartList stored, which is
        // null if it was never called.
        if (isMultiPart()) {
            if (m_parts == null) {
                // Unpacking happens once, and a list already supplied through setPartList prevents
                // it.
                m_parts = m_partProtocol.unpack(this);
            }
        }
        return m_parts;
    }

    public void setPartList(MessagePartList parts) {
        m_parts = parts;
    }

    public Object getNativeMessage() {
        return m_req;
    }

/*
 * HttpRequestMessage implementation
 */
    public WebMethod getWebMethod() {
        return m_method;
    }

    public void setWebMethod(WebMethod method) {
        throw ObjectUtil.unsupportedOperation(this);
    }

    public String getSoapAction() {
        return m_req.getHeader("SOAPAction");
    }

    public void setSoapAction(String action) {
        throw ObjectUtil.unsupportedOperation(this);
    }

    /**
     * Returns the value of the accept-language request header.
     */
    public String getLocalePreference() {
        return m_req.getHeader("accept-language");
    }

    public String getRequestPath() {
        // getRequestURI gives the path without scheme, host or query string, whereas getRequestUri
        // below includes scheme and host.
        return m_req.getRequestURI();
    }

    public void setRequestPath(String path) {
        throw ObjectUtil.unsupportedOperation(this);
    }

    public String getRequestUri() {
        // getRequestURL rebuilds scheme, host, port and path, but never the query string.
        StringBuffer url = m_req.getRequestURL();
        if (url == null) {
            return null;
        }
        return url.toString();
    }

    public String getQueryString() {
        return m_req.getQueryString();
    }

    public void setQueryString(String q) {
        throw ObjectUtil.unsupportedOperation(this);
    }

    public MessageContent getMessageContent() {
        return m_content;
    }

    public String getClientAddress() {
        // getRemoteAddr reports the immediate peer, which may be a proxy rather than the original
        // client.
        return m_req.getRemoteAddr();
    }

    public void dumpProperties(MessageFormatter fmt) {
        HttpUtils.dumpHttpRequestProperties(fmt, this);
    }

/*
 * ServletRequestMessage implementation
 */ 
    public HttpServletRequest getHttpServletRequest() {
        return m_req;
    }

/*
 * RequestIdentity implementation
 */
    public String getName() {
        // The name is null when the container has not authenticated the request.
        Principal prin = m_req.getUserPrincipal();
        String userName = null;
        if (prin != null) {
            userName = prin.getName();
        }
        return userName;
    }

    public String getRealm() {
        return null;
    }

    public String getFriendlyName() {
        String fn = getName();
        String r = getRealm();
        if (r != null && !"".equals(r.trim())) {
            fn = r + '\\' + fn;
        }
        return fn;
    }

    public boolean isInContainerRole(String containerRole) {
        return m_req.isUserInRole(containerRole);
    }

    public Certificate[] getPeerCertificates() {
        return collector.collectCertificateCredentials(this);
    }

    public RequestIdentity getRequestIdentity() {
        // The user name identity shall be the only identity
        // we will propagate for now. The same logic must
        // be applied here as in JmsRequest message library
        // when converting an authenticated request to
        // an unauthenticated one
        if (m_req.getUserPrincipal() != null) {
            // The message itself serves as the identity only when a user principal exists;
            // otherwise the request is treated as unauthenticated.
            return this;
        }
        return null;
    }

    public long getStartTimeMillis() {
        // For example, a first call at time T stores T, and every later call returns T.
        if (m_startTime == 0) {
            m_startTime = System.currentTimeMillis();
        }
        return m_startTime;
    }

    public String getMsgFingerprint() {
        // fingerprint for this message was not calculated
        return null;
    }

    public String getInteractionId() {
        return null;
    }

    public String getRequestId() {
        return null;
    }

}
