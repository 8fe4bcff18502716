/*
 * Buffers a servlet reply as a message and later writes it to the real HttpServletResponse, either
 * all at once or as a stream. In the buffered path, getHttpServletResponse hands out a Wrapper
 * that records the status, headers, cookies and body bytes on this message, and flushChanges later
 * copies them to the real response with an exact content length. In the streaming path,
 * streamResponse sends the status, headers and cookies at once and returns a buffered stream over
 * the real output, which flushChanges then only closes. A non-null m_responseStream marks
 * streaming, and checkNotStreaming then makes the buffered operations throw. A sendError on the
 * Wrapper is only recorded, and flushChanges forwards it in place of any body.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.messages.BytesStreamMessageContentCache;
import com.raldevik.messaging.messages.ListenerResponseMessage;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.messages.SenderResponseMessage;
import com.raldevik.messaging.service.MessageListener;
import com.raldevik.messaging.transports.http.BasicHttpResponseMessage;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.http.util.HTTPDateUtils;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.text.TextManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * HTTP Servlet response message.
 */
public class ServletResponseMessage
    extends BasicHttpResponseMessage
    implements ListenerResponseMessage, SenderResponseMessage
{
    public ServletResponseMessage(MessageListener listener, HttpServletResponse resp)
    {
        // Uses text/html when no media type is given.
        this(listener, resp, new MimeType("text","html"));
    }

    public ServletResponseMessage(MessageListener listener, HttpServletResponse resp,
        MimeType mediaType)
    {
        m_servletResponse = resp;
        m_listener = listener;
        // Starts with empty byte content, which getHttpServletResponse replaces with a cache over
        // the Wrapper's buffer.
        setMessageContent(new BytesMessageContentCache());
        setMediaType(mediaType);
        setHttpStatusCode(HttpServletResponse.SC_OK);
    }

    /** Indicates that we're never expecting a result from this Servlet invocation.
     */
    public void setOneWay()
    {
        m_isOneWay = true;
    }

    /**
     * Zero means the end time has not been taken yet; the first call to getEndTimeMillis fixes it,
     * and later calls return that same value.
     */
    long m_endTime = 0;
    MessageListener m_listener;

    /**
     * Null until getHttpServletResponse runs; when set, its writer may hold characters that must
     * be flushed before the content is read.
     */
    Wrapper m_wrapper = null;
    boolean m_isOneWay;
    HttpServletResponse m_servletResponse;
    /**
     * Set once by streamResponse and never cleared, so from then on flushChanges only closes it
     * and the buffered operations are refused.
     */
    OutputStream m_responseStream;
    private static TextManager errors = Package.errors;
    ArrayList m_cookies;
    /**
     * A header name with this prefix is sent with setHeader, replacing earlier values, after the
     * prefix is stripped; for example "*REPLACE*Cache-Control" is sent as
     * setHeader("Cache-Control", value), while unprefixed names are sent with addHeader.
     */
    public static final String SET_HEADER_FLAG = "*REPLACE*";

    public long getEndTimeMillis()
    {
        if (m_endTime==0)
            m_endTime =  System.currentTimeMillis();
        return m_endTime;
    }

    public String getMessageTypeName()
    {
        return "ServletResponseMessage";
    }

    /**
     * Obtains an HttpServletResponse for writing a response for delivery
     * back to the message originator.
     *
     * Calling this resets the response
     *     status code to HttpServletResponse.SC_OK.  This response message,
     *     should not be dispatched until the servlet's service method returns.
     */
    public HttpServletResponse getHttpServletResponse()
    {
        // Handing out a buffering wrapper makes no sense once headers and output have already gone
        // to the real response.
        checkNotStreaming();
        setHttpStatusCode(HttpServletResponse.SC_OK);
        // Each call discards earlier headers and content and builds a new Wrapper over a fresh
        // byte buffer; queued cookies are kept.
        m_headers.clearHeaders();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The content cache reads from the same byte buffer the Wrapper writes into, so whatever
        // the servlet writes becomes this message's content.
        BytesMessageContentCache content = new BytesStreamMessageContentCache(this, byteStream);
        setMessageContent(content);
        m_wrapper = new Wrapper(m_servletResponse, byteStream);
        return m_wrapper;
    }

    int m_len = -1;

    private static final int DEFAULT_BUFFER_SIZE = 4096;


    /**
     * Adds a cookie to the response that will be sent.
     */
    public void addMessageCookie(Cookie cookie)
    {
        // Cookies are only queued here and are sent by sendStatusHeadersAndCookies.
        checkNotStreaming();
        if (m_cookies == null)
            m_cookies = new ArrayList();
        m_cookies.add(cookie);
    }

    /**
     * Flushes the changes to the underlying message transport mechanism.  This
     * must send the message.
     *
     * @exception MessageException the content could not be flushed for some reason.
     * {@inheritDoc}
     */
    public void flushChanges()
        throws MessageException
    {
        // Streaming path: status and headers already went out in streamResponse, so closing the
        // buffered stream pushes out the remaining bytes and ends the response.
        if (m_responseStream!=null)
        {
            try
            {
                m_responseStream.close();
            }
            catch (IOException ie)
            {
                throw new MessageException(9, 0x10000000,
                                           errors.getText("Servlet-Message-Exception2",
                                                                    new Object[]{ie.getMessage()}),
                                           ie);
            }


            return;
        }

        // force flush of chars to underlying stream
        if (m_wrapper != null)
        {
            // A recorded sendError takes the place of the whole normal reply: the error goes to
            // the real response and no headers, cookies or body are written.
            if (m_wrapper.m_hasError)
            {
                try
                {
                    m_wrapper.flushError();
                }
                catch (IOException ie)
                {
                    throw new MessageException(9, 0x10000000,
                                               errors.getText("Servlet-Message-Exception",
                                                                        new Object[]{ie.getMessage()}),
                                               ie);
                }

                return;
            }
            m_wrapper.getWriter().flush();
        }


        // Status and headers must be set before the output stream is written and closed, because
        // that commits the response.
        sendStatusHeadersAndCookies();

        // get contents
        MessageContent content = null;
        byte[] bytes = null;
        String mediaTypeStr = null;
        // getMessageContent flushes the Wrapper's writer first, so characters printed by the
        // servlet are included in these bytes.
        if ((content=getMessageContent())!=null)
        {
            bytes = content.getBytesContent();
            // preserve charset from stored mediatype
            mediaTypeStr = getMediaType().toString();
        }

        // For a one-way call with no bytes, the media type is left unset and only a zero content
        // length is sent.
        if (m_isOneWay)
        {
            // a one-way invocation with an empty response sends no media type
            if (bytes==null || bytes.length==0)
                mediaTypeStr = null;
        }

        if (mediaTypeStr!=null)
            m_servletResponse.setContentType(mediaTypeStr);

        // set content length to length of stored content
        m_servletResponse.setContentLength(bytes==null ? 0 : bytes.length);

        // write content to response
        try
        {
            // The content length is set from the real byte count, so a length set through the
            // Wrapper does not affect what is sent.
            ServletOutputStream out = m_servletResponse.getOutputStream();
            if (bytes!=null)
                out.write(bytes);
            // Closing the container's stream completes the response; with null content only the
            // headers and a zero length are sent.
            out.close();
        }
        catch (IOException ie)
        {
            throw new MessageException(9, 0x10000000,
                                       errors.getText("Servlet-Message-Exception2",
                                                                new Object[]{ie.getMessage()}), ie);
        }
    }

    /**
     * Returns the message content.
     *
     * {@inheritDoc}
     */
    public MessageContent getMessageContent()
    {

        // force flush of chars to underlying stream
        if (m_wrapper != null)
            m_wrapper.getWriter().flush();

        // The writer flush above runs before the parent returns the content, so the content holds
        // all text printed so far.
        return super.getMessageContent();
    }

    /**
     * Obtain a stream to use to write the content of the response.
     */

    public OutputStream streamResponse()
        throws IOException
    {
        // Only the first call sends the status, headers and cookies; later calls return the same
        // stream.
        if (m_responseStream==null)
        {
            // status, headers, cookies and media type go out ahead of the streamed content
            sendStatusHeadersAndCookies();
            if (getMediaType()!=null)
                m_servletResponse.setContentType(getMediaType().toString());

            // Bytes are collected in a 4096-byte buffer before reaching the container's stream.
            m_responseStream = new BufferedOutputStream(m_servletResponse.getOutputStream(), DEFAULT_BUFFER_SIZE);
        }
        return m_responseStream;
    }

    /**
     * Sets the status code, the cached headers and the cookies on the
     * response object we are wrapping.
     */
    private void sendStatusHeadersAndCookies()
    {
        // set status code on response object we are wrapping
        m_servletResponse.setStatus(getHttpStatusCode());

        // set all cached headers on response
        MessageHeaderIterator hdrs = getMessageHeaders();
        while (hdrs.next())
        {
            String name = hdrs.name();
            // Content-Type and Content-Length are skipped here because the callers set them from
            // the media type and the byte count.
            if (!name.equalsIgnoreCase("content-type")
                && !name.equalsIgnoreCase("content-length"))
            {
                if (name.startsWith(SET_HEADER_FLAG))
                {
                    name = name.substring(SET_HEADER_FLAG.length());
                    m_servletResponse.setHeader(name, hdrs.value());
                }
                else
                    m_servletResponse.addHeader(name, hdrs.value());
            }
        }

        // Cookies are added in the order they were queued; a null list sends none.
        for (int i=0; m_cookies!=null && i<m_cookies.size(); i++)
        {
            Cookie cookie = (Cookie)m_cookies.get(i);
            m_servletResponse.addCookie(cookie);
        }
    }

    /**
     * Throws IllegalStateException once streamResponse has been called.
     */
    private void checkNotStreaming()
    {
        if (m_responseStream!=null)
            throw new IllegalStateException("Operation not allowed while streaming response");
    }

// ----------------------------------------------------------------

    /**
     * HttpServletResponseWrapper
     */
    class Wrapper extends HttpServletResponseWrapper
        implements HttpServletResponse
    {
        /**
         * Shared by getOutputStream and getWriter, so the servlet may use both on the same
         * response and the output is interleaved in call order.
         */
        WrapperOutputStream m_stream;
        HttpServletResponse m_resp;
        Locale m_locale;
        /**
         * Only reported through getBufferSize; the byte buffer grows as needed whatever this value
         * is.
         */
        int m_bufferSize = DEFAULT_BUFFER_SIZE;
        /**
         * Set only by flushBuffer; nothing is sent to the client at that point, and the flag only
         * makes reset and resetBuffer throw.
         */
        boolean m_committed = false;
        boolean m_hasError  = false;
        String  m_errorString = null;


        Wrapper(HttpServletResponse resp, ByteArrayOutputStream strm)
        {
            super(resp);
            m_resp = resp;
            m_stream = new WrapperOutputStream(strm);
        }

        public void addCookie(Cookie cookie)
        {
            // Cookies go to the message's queue rather than straight to the real response.
            addMessageCookie(cookie);
        }

        public void addDateHeader(String name, long value)
        {
            // The millisecond value is formatted as an HTTP date string before it is stored as a
            // header.
            addHeader(name, HTTPDateUtils.formatMillis(value));
        }

        public void addHeader(String name, String value)
        {
            addMessageHeader(name, value);
        }

        public void addIntHeader(String name, int value)
        {
            addHeader(name, Integer.toString(value));
        }

        public boolean containsHeader(String name)
        {
            // Looks only at the headers stored on this message.
            return getMessageHeader(name)!=null;
        }

        public void sendError(int sc)
        {
            // Only the status and an error flag are recorded; flushChanges later sends the error
            // through flushError.
            setHttpStatusCode(sc);
            m_hasError = true;
        }

        public void sendError(int sc, String msg)
        {
            setHttpStatusCode(sc);
            m_hasError = true;
            m_errorString = msg;
        }

        public void setDateHeader(String name, long value)
        {
            setHeader(name, HTTPDateUtils.formatMillis(value));
        }

        public void setHeader(String name, String value)
        {
            setMessageHeader(name, value);
        }

        public void setIntHeader(String name, int value)
        {
            setHeader(name, Integer.toString(value));
        }

        public void setStatus(int sc)
        {
            setHttpStatusCode(sc);
        }

        public void setStatus(int sc, String sm)
        {
            // not using deprecated feature
            setStatus(sc);
        }

        public void flushBuffer()
        {
            m_committed = true;
        }

        public int getBufferSize()
        {
            return m_bufferSize;
        }

        public String getCharacterEncoding()
        {
            // The encoding is read from the message's current media type, so it follows later
            // setContentType calls.
            return MessageUtils.readExternalEncoding(getMediaType());
        }

        public Locale getLocale()
        {
            // Falls back to the JVM default locale when setLocale has not been called.
            if (m_locale==null)
                m_locale=Locale.getDefault();

            return m_locale;
        }

        public ServletOutputStream getOutputStream()
        {
            return m_stream;
        }

        public PrintWriter getWriter()
        {
            return m_stream.getWriter();
        }

        public boolean isCommitted()
        {
            return m_committed;
        }

        public void reset()
        {
            // After flushBuffer, reset is refused, as a container does once a response is
            // committed.
            if (m_committed)
                throw new IllegalStateException(errors.getText("Servlet-Illegal-Exception3"));

            // Status, headers and buffered bytes are cleared; queued cookies and a recorded error
            // are kept.
            setHttpStatusCode(HttpServletResponse.SC_OK);
            m_headers.clearHeaders();
            // drop what was written so far; the wrapper's stream goes on writing into the same buffer
            if (m_stream.m_writer!=null)
                m_stream.m_writer.flush();
            m_stream.m_delegate.reset();
            // The content cache is rebuilt over the same byte buffer that the stream keeps writing
            // into.
            setMessageContent(new BytesStreamMessageContentCache(ServletResponseMessage.this, m_stream.m_delegate));
        }

        public void resetBuffer()
        {
            if (m_committed)
                throw new IllegalStateException(errors.getText("Servlet-Illegal-Exception4"));
            if (m_stream.m_writer!=null)
                m_stream.m_writer.flush();
            m_stream.m_delegate.reset();
        }

        public void setBufferSize(int size)
        {
            // Sizes at or below 4096 are ignored; for example, 1024 leaves 4096 and 8192 is
            // stored.
            if (size > DEFAULT_BUFFER_SIZE)
                m_bufferSize = size;
        }

        public void setContentLength(int len)
        {
            m_len = len;
        }

        public void setContentType(String type)
        {
            try
            {
                // A malformed type string causes an IllegalArgumentException instead of a checked
                // exception.
                setMediaType(new MimeType(type));
            }
            catch (MimeTypeFormatException e)
            {
                throw new IllegalArgumentException(errors.getText("Servlet-Illegal-Exception5", new Object[]{e}));
            }
        }

        public void setLocale(Locale loc)
        {
            m_locale = loc;
        }

        public void flushError() throws IOException
        {
            int code = getHttpStatusCode();
            // Uses the message string from sendError(int, String) when one was given, otherwise
            // the container's default error page.
            if (m_errorString!=null)
                m_resp.sendError(code, m_errorString);
            else
                m_resp.sendError(code);
        }
    }


// ----------------------------------------------------------------

    /**
     * ServletOutputStream that writes into the response message's byte buffer.
     */
    class WrapperOutputStream extends ServletOutputStream
    {
        /**
         * The byte buffer that the message's content cache reads from.
         */
        ByteArrayOutputStream m_delegate;
        /**
         * Created on the first text output and reused afterwards.
         */
        PrintWriter m_writer;

        WrapperOutputStream(ByteArrayOutputStream strm)
        {
            m_delegate = strm;
        }

        PrintWriter getWriter()
        {
            // text is written in the charset of the media type set before the first text
            if (m_writer==null)
            {
                // The charset is taken from the media type when the writer is first created; a
                // later content-type change does not re-encode text. With no charset the platform
                // default is used, and an unknown charset name makes Charset.forName throw.
                String charset = (getMediaType()==null) ? null : getMediaType().getParam("charset");
                m_writer = (charset==null) ? new PrintWriter(m_delegate)
                    : new PrintWriter(new OutputStreamWriter(m_delegate, Charset.forName(charset)));
            }
            return m_writer;
        }

        byte[] toByteArray()
        {
            return m_delegate.toByteArray();
        }

        int size()
        {
            return m_delegate.size();
        }

        /**
         * The print and println methods go through the same writer as getWriter, so text from
         * either route shares one charset and keeps its order relative to raw byte writes.
         */
        public void print(boolean b)
        {
            getWriter().print(b);
        }

        public void print(char c)
        {
            getWriter().print(c);
        }

        public void print(double d)
        {
            getWriter().print(d);
        }

        public void print(float f)
        {
            getWriter().print(f);
        }

        public void print(int i)
        {
            getWriter().print(i);
        }

        public void print(long l)
        {
            getWriter().print(l);
        }

        public void print(String s)
        {
            getWriter().print(s);
        }

        public void println(boolean b)
        {
            getWriter().println(b);
        }

        public void println(char c)
        {
            getWriter().println(c);
        }

        public void println(double d)
        {
            getWriter().println(d);
        }

        public void println(float f)
        {
            getWriter().println(f);
        }

        public void println(int i)
        {
            getWriter().println(i);
        }

        public void println(long l)
        {
            getWriter().println(l);
        }

        public void println(String s)
        {
            getWriter().println(s);
        }

        /**
         * Leaving the buffer open keeps the content readable after the servlet closes its stream.
         */
        public void close()
            throws IOException
        {
            /* do nothing - this is a delegating wrapper */
        }

        public void flush()
            throws IOException
        {
            m_delegate.flush();
        }

        public void write(byte[] b)
            throws IOException
        {
            if (m_writer!=null)
                m_writer.flush(); // text printed before goes first
            m_delegate.write(b);
        }

        public void write(byte[] b, int off, int len)
        {
            if (m_writer!=null)
                m_writer.flush(); // text printed before goes first
            m_delegate.write(b, off, len);
        }

        public void write(int b)
        {
            if (m_writer!=null)
                m_writer.flush(); // text printed before goes first
            m_delegate.write(b);
        }

        public boolean isReady()
        {
            // Writes go to memory and never block, so the stream always reports that it is ready.
            return true;
        }

        public void setWriteListener(WriteListener listener)
        {
            // Asynchronous writes are not supported, so registering a listener always fails.
            throw new IllegalStateException(errors.getText("Servlet-Illegal-Exception8"));
        }
    }
}
