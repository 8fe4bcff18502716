package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.basic.CopyOnWriteRequestMessage;
import com.raldevik.messaging.messages.MessageHeaderIterator;

/**
 * <tt>CopyOnWriteHttpRequestMessage</tt> extends <tt>CopyOnWriteRequestMessage</tt>
 * and provides a decorator to an HTTP request that on-write-copies its headers
 * from the base decorated <tt>HttpRequestMessage</tt>.
 *
 */
public abstract class
CopyOnWriteHttpRequestMessage
    extends CopyOnWriteRequestMessage
    implements HttpRequestMessage
{
    ///////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //

    /**
     * Constructs a copy-on-write HTTP request message.
     */
    protected CopyOnWriteHttpRequestMessage(HttpRequestMessage base)
    {
        // Every cast below requires m_headerMessage to be an HttpRequestMessage, as this base is.
        super(base);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the HttpRequestMessage Interface
    //

    /** {@inheritDoc} */
    public String getQueryString()
    {
        // Reads go straight to m_headerMessage without calling maybeCopyHeaders.
        return ((HttpRequestMessage)m_headerMessage).getQueryString();
    }

    /** {@inheritDoc} */
    public void setQueryString(String val)
    {
        // Every write calls maybeCopyHeaders before it reads m_headerMessage, so the write lands
        // on whatever m_headerMessage refers to after that call.
        maybeCopyHeaders();
        ((HttpRequestMessage)m_headerMessage).setQueryString(val);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the HttpMessage Interface
    //

    /** {@inheritDoc} */
    public void addMimeHeader(String name, String value)
    {
        maybeCopyHeaders();
        ((HttpRequestMessage)m_headerMessage).addMimeHeader(name, value);
    }

    /** {@inheritDoc} */
    public void setMimeHeader(String name, String value)
    {
        maybeCopyHeaders();
        ((HttpRequestMessage)m_headerMessage).setMimeHeader(name, value);
    }

    /** {@inheritDoc} */
    public String getMimeHeader(String name)
    {
        return ((HttpRequestMessage)m_headerMessage).getMimeHeader(name);
    }

    /** {@inheritDoc} */
    public MessageHeaderIterator getMimeHeaders()
    {
        return ((HttpRequestMessage)m_headerMessage).getMimeHeaders();
    }

    /** {@inheritDoc} */
    public void dumpProperties(MessageFormatter formatter)
    {
        // Passing this sends every value through the getters above, so what is dumped comes from
        // m_headerMessage.
        HttpUtils.dumpHttpRequestProperties(formatter, this);
    }
}
