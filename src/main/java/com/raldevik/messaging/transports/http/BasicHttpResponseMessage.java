/*
 * Represents an HTTP response on top of the basic response message, adding an integer HTTP status
 * code and the same MIME-only header view as the request class. The media type is mirrored into a
 * Content-Type header, headers are read through HttpUtils and HttpMimeHeaderIterator, and the
 * content length is recomputed from the content bytes on each call.
 */
package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.basic.BasicResponseMessage;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

/**
 * Basic implementation of an HTTP-aware response message.
 *
 */
public class
BasicHttpResponseMessage
    extends BasicResponseMessage
    implements HttpResponseMessage
{
    ///////////////////////////////////////////////////////////////////////////
    //
    // Protected instance variables
    //

    protected int m_statusCode;

    ///////////////////////////////////////////////////////////////////////////
    //
    // Overridden BasicMessage protected methods
    //

    /** {@inheritDoc} */
    public String getMessageTypeName()
    {
        return "BasicHttpResponseMessage";
    }

    /** {@inheritDoc} */
    public void setMediaType(MimeType val)
    {
        super.setMediaType(val);
        // Keeps the Content-Type header equal to the media type's string form; a null type passes
        // null as the header value.
        String content = (val == null) ? null : val.toString();
        setMessageHeader(HttpUtils.CONTENT_TYPE, content);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the HttpResponseMessage interface
    //

    /** {@inheritDoc} */
    public int getHttpStatusCode()
    {
        // Returns 0 until setHttpStatusCode is called, because the field has no initializer.
        return m_statusCode;
    }

    /** {@inheritDoc} */
    public void setHttpStatusCode(int val)
    {
        // No range check is made, so any int, including values outside the STATUS_ constants, is
        // stored.
        m_statusCode = val;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the HttpMessage interface
    //

    /** {@inheritDoc} */
    public String getMimeHeader(String name)
    {
        // Content-Encoding and Transfer-Encoding yield null, and an absent MIME-Version header
        // reads as "1.0".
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
        return new HttpMimeHeaderIterator(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Implementation of the Message interface
    //

    /** {@inheritDoc} */
    public void dumpProperties(MessageFormatter formatter)
    {
        // Besides the base response properties, the status code is written as the string property
        // "httpStatusCode".
        HttpUtils.dumpHttpResponseProperties(formatter, this);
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
                // For example, a 12-byte body returns 12, and a null byte form returns 0.
                return (bytes == null) ? 0 : bytes.length;
            }
            catch (MessageException me) {
                // message cannot be read, so it cannot have a length
            }
        }
        // Reached when there is no content or when reading it threw, so both report a length of 0.
        return 0;
    }
}
