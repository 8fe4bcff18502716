package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.packagings.mime.MimeUtils;

/**
 * A collection of methods for interacting with the contents of HTTP
 * messages.
 *
 */
public final class
HttpUtils
    extends MimeUtils
{
    public static final String CONTENT_TYPE              = "Content-Type";
    public static final String SOAP_ACTION               = "SOAPAction";
    /**
     * This name is all lower case, unlike the other constants.
     */
    public static final String ACCEPT_LANGUAGE = "accept-language";

    /**
     * These two names are the only ones that isHeaderMimeCompliant rejects.
     */
    private static final String CE                       = "Content-Encoding";
    private static final String TE                       = "Transfer-Encoding";

    private HttpUtils()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Public static methods
    //

    /**
     * Returns the HTTP MIME header in a request or response message.
     * <p>
     * HTTP-specific headers are not MIME-compliant and yield <tt>null</tt>.
     * A missing MIME-Version header yields the default value "1.0".
     *
     * @param msg the HTTP message from which the header value is queried.
     * @param name the name of the HTTP MIME header that is queried from
     * the message.
     * @return the header value, or <tt>null</tt>.
     */
    public static String getMimeHeaderValue(HttpMessage msg, String name)
    {
        String value;
        // MIME-Version is checked first, without regard to case. If it is missing, "1.0" is
        // returned, the same value HttpMimeHeaderIterator adds.
        if ("MIME-Version".equalsIgnoreCase(name)) {
            value = msg.getMessageHeader(name);
            if (value == null) {
                value = "1.0";
            }
        } else if (isHeaderMimeCompliant(name)) {
            // The name is passed on as given, so how case is matched depends on getMessageHeader.
            value = msg.getMessageHeader(name);
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Determines whether an MIME header is HTTP-specific or not.
     *
     * @param name the HTTP MIME header name to be examined.
     * @return <tt>true</tt> when the MIME header name is common to all
     * MIME messages, and <tt>false</tt> when the MIME header name is
     * specific to the HTTP specification.
     */
    public static boolean isHeaderMimeCompliant(String name)
    {
        // The comparison does not depend on case, so "transfer-encoding" is rejected too. A null
        // name makes both tests false and counts as compliant.
        boolean isCompliant =
            (!CE.equalsIgnoreCase(name) &&
             !TE.equalsIgnoreCase(name));
        return isCompliant;
    }

    /**
     * Dumps all HTTP properties from an HTTP request message to a message
     * formatter.
     *
     * @param formatter the message formatter to which message properties
     * are dumped.
     * @param msg the HTTP request message whose properties are dumped.
     */
    public static void dumpHttpRequestProperties(
        MessageFormatter formatter,
        HttpRequestMessage msg)
    {
        // Base request properties are written first, then httpQueryString, which may be null.
        MessageUtils.dumpRequestProperties(formatter, msg);
        formatter.property("httpQueryString", msg.getQueryString());
    }

    /**
     * Dumps all HTTP properties from an HTTP response message to a message
     * formatter.
     *
     * @param formatter the message formatter to which message properties
     * are dumped.
     * @param msg the HTTP response message whose properties are dumped.
     */
    public static void dumpHttpResponseProperties(
        MessageFormatter formatter,
        HttpResponseMessage msg)
    {
        MessageUtils.dumpResponseProperties(formatter, msg);
        // The status is written as decimal text, for example 404 becomes "404".
        formatter.property("httpStatusCode", String.valueOf(msg.getHttpStatusCode()));
    }
}
