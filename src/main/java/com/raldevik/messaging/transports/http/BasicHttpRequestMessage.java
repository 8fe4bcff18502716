/*
 * Represents an HTTP request on top of the basic request message. It adds a query string, keeps a
 * Content-Type header in step with the media type, and exposes only MIME-compliant headers through
 * HttpUtils and HttpMimeHeaderIterator. writeTo serializes an HTTP/1.0 request line, every message
 * header, a blank line and then the content bytes. Header state lives in the inherited header
 * store, while the query string is held in m_queryString, and copyHeadersFrom carries both across.
 * The content length is recomputed from the byte content on each call rather than stored.
 */
package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.basic.BasicRequestMessage;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.text.TextManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Basic implementation of an HTTP-aware request message.
 *
 */
public class
BasicHttpRequestMessage
    extends BasicRequestMessage
    implements HttpRequestMessage
{
    ///////////////////////////////////////////////////////////////////////////
    //
    // Protected instance variables
    //

    protected String m_queryString;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Overridden Message base-class protected methods
    //

    /** {@inheritDoc} */
    public void flushChanges()
        throws MessageException
    {
        // Only delegates when parts exist, so a message without parts has nothing to flush.
        if (m_parts != null)
            m_parts.flushChanges();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Overridden BasicMessage protected methods
    //

    /** {@inheritDoc} */
    public String getMessageTypeName()
    {
        return "BasicHttpRequestMessage";
    }

    /** {@inheritDoc} */
    public void setMediaType(MimeType val)
    {
        super.setMediaType(val);
        // Mirroring the media type into the Content-Type header means writeTo emits it with the
        // other headers; a null type passes null as the header value.
        String content = (val == null) ? null : val.toString();
        setMessageHeader(HttpUtils.CONTENT_TYPE, content);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the HttpRequestMessage interface
    //

    /** {@inheritDoc} */
    public String getQueryString()
    {
        return m_queryString;
    }

    /** {@inheritDoc} */
    public void setQueryString(String val)
    {
        m_queryString = val;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the HttpMessage interface
    //

    /** {@inheritDoc} */
    public String getMimeHeader(String name)
    {
        // Content-Encoding and Transfer-Encoding yield null here, and an absent MIME-Version
        // header reads as "1.0".
        return HttpUtils.getMimeHeaderValue(this, name);
    }

    /** {@inheritDoc} */
    public void addMimeHeader(String name, String value)
    {
        addMessageHeader(name, value);
    }

    /** {@inheritDoc} */
    public void setMimeHeader(String name, String value)
    {
        setMessageHeader(name, value);
    }

    /** {@inheritDoc} */
    public MessageHeaderIterator getMimeHeaders()
    {
        // The returned iterator skips HTTP-only headers and yields a default MIME-Version: 1.0 at
        // the end if no such header was seen.
        return new HttpMimeHeaderIterator(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Header copying and property dumping
    //

    /**
     * Copies the headers and the query string from another HTTP request
     * message.
     */
    public void copyHeadersFrom(HttpRequestMessage source)
    {
        super.copyHeadersFrom(source);
        // The query string is held outside the header store, so it is copied explicitly after the
        // inherited header copy.
        setQueryString(source.getQueryString());
    }

    /** {@inheritDoc} */
    public void dumpProperties(MessageFormatter formatter)
    {
        HttpUtils.dumpHttpRequestProperties(formatter, this);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Writing the message
    //

    private static TextManager errors
        = Package.errors;

    /**
     * Writes the request line, the headers and the content to a stream.
     */
    public void writeTo(OutputStream os)
        throws MessageException
    {
        // Builds the request line from the method name, the request URI and a fixed HTTP/1.0
        // version, e.g. "GET /svc HTTP/1.0\r\n"; m_queryString is not appended by this method.
        StringBuffer sb = new StringBuffer();
        sb.append(m_method.getName());
        sb.append(" ");
        sb.append(m_requestUri);
        sb.append(" HTTP/1.0\r\n");

        // Unlike getMimeHeaders, this walks every message header, HTTP-only ones included, writing
        // each as "name: value" followed by CRLF.
        MessageHeaderIterator i = getMessageHeaders();
        while (i.next()) {
            sb.append(i.name());
            sb.append(": ");
            sb.append(i.value());
            sb.append("\r\n");
        }
        // The empty CRLF line ends the header block, so the body bytes that follow are not read as
        // a header.
        sb.append("\r\n");

        String s = sb.toString();
        byte[] b;
        try {
            // ISO-8859-1 encodes each char as one byte, and every Java platform must support it,
            // so the catch below is not expected to run.
            b = s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException ex) {
            // this is beyond unexpected -- it's disastrous!
            throw new IllegalStateException(
                errors.getText("BasicHttp-Illegal-Exception"));
        }

        try {
            os.write(b);

            // The head is written before the content is read; null content, or content with no
            // bytes, writes only the head.
            b = (m_content == null) ? null : m_content.getBytesContent();
            if (b != null)
                os.write(b);
        } catch (IOException ex) {
            // Any stream failure from either write is wrapped in a MessageException that keeps the
            // IOException as its cause.
            throw new MessageException(9,
                                       0x10000000,
                                       errors.getText("BasicHttp-Illegal-Exception2"),
                                       ex);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Content length
    //

    /** {@inheritDoc} */
    public int getContentLength()
    {
        MessageContent content = getMessageContent();
        if (content != null) {
            try {
                byte[] bytes = content.getBytesContent();
                // For example, a 12-byte body returns 12, and content whose byte form is null
                // returns 0.
                return (bytes == null) ? 0 : bytes.length;
            }
            catch (MessageException me) {
                // message cannot be read, so it cannot have a length
            }
        }
        // Reached both when there is no content and when reading it threw, so unreadable content
        // reports a length of 0.
        return 0;
    }
}
