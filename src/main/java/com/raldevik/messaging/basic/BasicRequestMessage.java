/*
 * Adds request state to the header and body handling inherited from BasicTransportMessage: the web
 * method, SOAP action, request path and URI, client address, caller identity and start time. Most
 * fields have plain public getters and setters. The URI, identity and start time can only be set
 * from subclasses or this package.
 */
package com.raldevik.messaging.basic;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.WebMethod;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.messages.RequestMessage;
import com.raldevik.util.security.RequestIdentity;

public class BasicRequestMessage extends BasicTransportMessage implements RequestMessage {
    protected WebMethod m_method;
    protected String m_soapAction;
    protected String m_requestPath;
    protected String m_requestUri;
    protected String m_clientAddr;
    protected RequestIdentity m_requestIdentity;
    /**
     * Stamped when the object is built, so the start time reflects creation unless
     * setStartTimeMillis replaces it.
     */
    protected long m_startTime = System.currentTimeMillis();

    ////////////////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////////////////
    protected BasicRequestMessage() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // TransportMessage interface
    ////////////////////////////////////////////////////////////////////////////
    public String getMessageTypeName() {
        return "BasicRequestMessage";
    }

    /**
     * Copies the request URI field directly, then appends every header of the other message
     * through the parent. Existing headers are kept, so repeated calls add duplicates. The path,
     * SOAP action and method follow through their setters. The body, client address, identity and
     * start time are not copied.
     */
    public void copyHeadersFrom(RequestMessage other) {
        m_requestUri = other.getRequestUri();
        super.copyHeadersFrom(other);
        setRequestPath(other.getRequestPath());
        setSoapAction(other.getSoapAction());
        setWebMethod(other.getWebMethod());
    }

    ////////////////////////////////////////////////////////////////////////////
    // RequestMessage interface
    ////////////////////////////////////////////////////////////////////////////
    public WebMethod getWebMethod() {
        return m_method;
    }

    public void setWebMethod(WebMethod method) {
        m_method = method;
    }

    public String getSoapAction() {
        return m_soapAction;
    }

    public void setSoapAction(String action) {
        m_soapAction = action;
    }

    public String getRequestPath() {
        return m_requestPath;
    }

    public void setRequestPath(String path) {
        m_requestPath = path;
    }

    public String getRequestUri() {
        return m_requestUri;
    }

    protected void setRequestUri(String uri) {
        m_requestUri = uri;
    }

    public void dumpProperties(MessageFormatter fmt) {
        // Called back from MessageFormatter.message to add the request properties to the dump.
        MessageUtils.dumpRequestProperties(fmt, this);
    }

    public RequestIdentity getRequestIdentity() {
        return m_requestIdentity;
    }

    protected void setRequestIdentity(RequestIdentity identity) {
        m_requestIdentity = identity;
    }

    public String getClientAddress() {
        return m_clientAddr;
    }

    public void setClientAddress(String clientAddr) {
        m_clientAddr = clientAddr;
    }

    protected void setStartTimeMillis(long time) {
        m_startTime = time;
    }

    // number of milliseconds elapsed
    // since 00:00:00.000 on January 1, 1970, UTC
    public long getStartTimeMillis() {
        return m_startTime;
    }

    /**
     * These identifiers are not tracked by this class, and these methods always return null.
     */
    public String getMsgFingerprint() { return null; }
    public String getInteractionId() { return null; }
    public String getRequestId() { return null; }
}
