package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.messages.ResponseMessage;

/**
 * <tt>HttpResponseMessage</tt> is the generic interface for all HTTP
 * 1.0-compliant response messages.  A response message has three common kinds
 * of response status for requests from HTTP clients:
 * <ul>
 * <li>Response Status - "200": The request was processed successfully.
 * <li>Client Error - "40x": The request generated an error that resulting
 * from client-specified information.
 * <li>Server Error - "50x": The request generated an error resulting from
 * a server-side error condition.
 * </ul>
 *
 */
public interface
HttpResponseMessage
    extends ResponseMessage, HttpMessage
{
    // Status codes
    /** Response Status: "200 OK" -- the request was successfully processed. */
    public static final int STATUS_OK                        = 200;

    /** Client Error: "400 Bad Request" -- request syntax errors. */
    public static final int STATUS_BAD_REQUEST                       =  400;
    /** Client Error: "401 Unauthorized" -- request failed authentication. */
    public static final int STATUS_UNAUTHORIZED                      =  401;
    /** Client Error: "403 Forbidden" -- request failed authorization. */
    public static final int STATUS_FORBIDDEN                         =  403;
    /** Client Error: "404 Not Found" -- requested resource not found. */
    public static final int STATUS_NOT_FOUND                         =  404;
    /** Client Error: "405 Method Not Allowed" -- request method is not supported. */
    public static final int STATUS_UNSUPPORTED_METHOD                =  405;
    /** Client Error: "415 Unsupported Media Type" -- request content format not supported. */
    public static final int STATUS_UNSUPPORTED_MEDIATYPE             =  415;

    /** Server Error:  "500 Unspecified" -- some other internal server error. */
    public static final int STATUS_SERVER_ERROR              =  500;

    /**
     * Returns an HTTP message status code.
     * <p>
     * The HTTP Status code indicates the server's response to the request
     * issued by the client.
     */
    public int getHttpStatusCode();
    
    /**
     * Sets the HTTP status code of the HTTP message.
     *
     * @param val the HTTP status code for the HTTP message.
     */
    public void setHttpStatusCode(int val);
}
