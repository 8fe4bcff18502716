/*
 * Helpers shared by the JavaMail packaging classes. The failure methods turn unexpected JavaMail
 * errors into IllegalStateException. parseFailure and readFailure report bad or unreadable input
 * as MessageFormatException. All of these return the exception for the caller to throw. The
 * remaining helpers read and write single headers on a MimePart or InternetHeaders, copy headers,
 * and build cached content from a part's decoded stream.
 */
package com.raldevik.messaging.packagings.mime.javamail;

import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.text.TextManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimePart;

class JavamailUtils
{
    /**
     * Returns an <tt>IllegalStateException</tt> that
     * indicates an unexpected failure in the
     * implementation.
     */
    static IllegalStateException failure(MessagingException e)
    {
        // Callers must throw the result; building it has no effect by itself.
        return new IllegalStateException("Javamail has failed unexpectedly: " + e);
    }

    /**
     * Returns an <tt>IllegalStateException</tt> that
     * indicates an unexpected failure in the
     * implementation.
     */
    static IllegalStateException failure(MessagingException e, String how)
    {
        return new IllegalStateException(
            errors.getText("Javamail-Illgal-Exception6", new Object[]{how, e})); 
    }

    /**
     * Returns a <tt>MessageFormatException</tt> that
     * indicates a malformed incoming message.
     */
    static MessageFormatException parseFailure(MessagingException e)
    {
        return new MessageFormatException(
            errors.getText("Javamail-Message-Exception6", new Object[]{e})); 
    }

    /**
     * Returns a <tt>MessageFormatException</tt> that
     * indicates a malformed incoming message.
     */
    static MessageFormatException parseFailure(MessagingException e, String how)
    {
        return new MessageFormatException(
            errors.getText("Javamail-Message-Exception7", new Object[]{how, e})); 
    }

    /**
     * Returns a <tt>MessageFormatException</tt> that
     * indicates an incoming message that could not be read.
     */
    public static MessageFormatException readFailure(IOException e)
    {
        return new MessageFormatException(
            errors.getText("Javamail-Message-Exception8", new Object[]{e}));
    }

    /**
     * Copies a part's decoded content into a BytesMessageContentCache owned by that part.
     * JavaMail's getInputStream removes any transfer encoding, so the cache holds the decoded
     * bytes.
     */
    static BytesMessageContentCache createContentFrom(JavamailMessagePart jmp)
        throws MessageFormatException
    {
        try
        {
            InputStream input = jmp.m_part.getInputStream();
            // The Content-Length header is not consulted, because it can differ from the decoded
            // size.
            int len = -1; // Don't know how long it is.
            try
            {
                return BytesMessageContentCache.create(jmp, input, len);
            }
            finally
            {
                // The stream is closed even when building the cache fails, and both read and parse
                // errors become MessageFormatException.
                input.close();
            }
        }
        catch (MessagingException e)
        {
            throw new MessageFormatException(
                errors.getText("Javamail-Message-Exception9"), e);
        }
        catch (IOException e)
        {
            throw new MessageFormatException(
                errors.getText("Javamail-Message-Exception9"), e);
        }
    }

    /**
     * Appends every header of the part to ih in the part's order; addHeader keeps repeated names
     * instead of replacing them.
     */
    static void copyInternetHeaders(InternetHeaders ih, MimeBodyPart part)
    {
        try
        {
            Enumeration all = part.getAllHeaders();
            while (all.hasMoreElements())
            {
                Header h = (Header)all.nextElement();
                ih.addHeader(h.getName(), h.getValue());
            }
        }
        catch (MessagingException e)
        {
            throw failure(e);
        }
    }

    /**
     * The raw Content-Type header value, or null when it is absent, is handed to MessageUtils for
     * parsing.
     */
    static MimeType createMediaTypeFrom(MimeBodyPart part) throws MessageFormatException
    {
        String ct = getContentType(part);
        return MessageUtils.createMediaTypeFrom(ct);
    }

    static String getContentId(MimePart part)
    {
        return getHeader(part, "Content-Id");
    }

    public static void setContentId(MimeBodyPart part, String contentId)
    {
        setHeader(part, "Content-Id", contentId);
    }

    /**
     * Returns -1 when the header is absent or not a decimal int, so "42" gives 42 and "12a" gives
     * -1. A negative value such as "-5" is returned as parsed.
     */
    static int getContentLength(MimePart part)
    {
        String lenstr = getHeader(part, "Content-Length");
        int len;
        if (lenstr == null)
        {
            len = -1;
        }
        else
        {
            try
            {
                len = Integer.parseInt(lenstr);
            }
            catch (NumberFormatException e)
            {
                len = -1;
            }
        }
        return len;
    }

    static int getContentLength(InternetHeaders ih)
    {
        // A null delimiter makes JavaMail return only the first Content-Length value when the
        // header repeats.
        String lenstr = ih.getHeader("Content-Length", null);
        int len;
        if (lenstr == null)
        {
            len = -1;
        }
        else
        {
            try
            {
                len = Integer.parseInt(lenstr);
            }
            catch (NumberFormatException e)
            {
                len = -1;
            }
        }
        return len;
    }

    /**
     * The value is written with setHeader, so it replaces any existing Content-Length.
     */
    static void setContentLength(MimePart part, int len)
    {
        String lenstr = String.valueOf(len);
        setHeader(part, "Content-Length", lenstr);
    }

    static void setContentLength(InternetHeaders ih, int len)
    {
        String lenstr = String.valueOf(len);
        ih.setHeader("Content-Length", lenstr);
    }

    static String getContentType(MimePart part)
    {
        return getHeader(part, "Content-Type");
    }

    static void setContentType(MimePart part, MimeType mt)
    {
        setHeader(part, "Content-Type", mt.toString());
    }

    static void setContentType(MimePart part, String ct)
    {
        setHeader(part, "Content-Type", ct);
    }

    static void setContentType(InternetHeaders ih, MimeType mt)
    {
        String ct = (mt == null) ? null : mt.toString();
        ih.setHeader("Content-Type", ct);
    }

    /**
     * A null delimiter returns only the first value of a repeated header, and null when the header
     * is absent. A JavaMail error becomes an unchecked IllegalStateException naming the header.
     */
    static String getHeader(MimePart part, String name)
    {
        try
        {
            return part.getHeader(name, null);
        }
        catch (MessagingException e)
        {
            throw failure(e, errors.getText("Javamail-failure", new Object[]{name}));
        }
    }
    
    /**
     * addHeader appends another value, unlike setHeader below, which replaces every existing value
     * of that name.
     */
    static void addHeader(MimePart part, String name, String value)
    {
        try
        {
            part.addHeader(name, value);
        }
        catch (MessagingException e)
        {
            throw failure(e, errors.getText("Javamail-failure2", new Object[]{name, value}));
        }
    }

    static void setHeader(MimePart part, String name, String value)
    {
        try
        {
            part.setHeader(name, value);
        }
        catch (MessagingException e)
        {
            throw failure(e, errors.getText("Javamail-failure3", new Object[]{name, value}));
        }
    }

    private static TextManager errors = Package.errors;
}
