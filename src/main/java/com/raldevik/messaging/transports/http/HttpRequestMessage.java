package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.messages.RequestMessage;

/**
 * <tt>HttpRequestMessage</tt> is the generic interface for all HTTP request
 * messages.  An HTTP request message has parts that do not exist for all HTTP
 * messages (i.e. query string and request method).
 *
 */
public interface
HttpRequestMessage
    extends RequestMessage, HttpMessage
{
    /**
     * Returns the request query string.
     * <p>
     * The query string consists of the tokens in the HTTP request that follow
     * the question mark ("<tt>?</tt>") in the URL.
     * @return the request query string.
     */
    public String getQueryString();

    /**
     * Sets the request query string.
     * <p>
     * Use this method to overwrite an existing query string.
     * @param query the request query string.
     */
    public void setQueryString(String query);
}
