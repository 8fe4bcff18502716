package com.raldevik.util.rest;

import java.util.Map;

/**
 * The API for signing REST messages.
 *
 */

public interface RESTSignature {

    /**
     * This method does the actual signing.
     *
     * @param httpMethod The HTTP method of the message
     * @param user The user the message is signed for
     * @param password The password or key the message is signed with
     * @param targetUrl The URL of the request
     * @param headers A map of String's of the HTTP headers
     * @param body The content bytes of the message.  May be null
     * @return A map of String's to String's of the signing headers.
     * @throws RESTSignatureException If anything goes wrong.
     */

    public Map sign(String httpMethod,
		     String user,
		     String password,
		     String targetUrl,
		     Map headers,
		     byte[] body)
    throws RESTSignatureException;
}
