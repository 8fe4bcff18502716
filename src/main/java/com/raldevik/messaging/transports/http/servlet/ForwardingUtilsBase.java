/*
 * Holds static constants for forwarding subclasses: a 307 redirect HTML page whose {0} placeholder
 * MessageFormat fills with the target URI, a set of header names left out when headers are copied,
 * and the SOAP action header name, all set once at class load.
 */
package com.raldevik.messaging.transports.http.servlet;

import java.util.HashSet;
import java.util.Set;

public abstract class ForwardingUtilsBase {

    // Default compile-time string for the 307 Temporary Redirect response
    static protected final String redirectString = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n"
            + "<HTML><HEAD>\n"
            + "<TITLE>307 TEMPORARY REDIRECT</TITLE>\n"
            + "</HEAD><BODY>\n"
            + "<H1>Moved Temporary</H1>\n"
            + "The document has moved <A HREF=\"{0}\"> here</A>\n" + "</BODY></HTML>";

    /**
     * Callers uppercase each header name before calling contains, so every entry must be stored
     * uppercase, as the static block does.
     */
    static protected Set headersNotPassedThrough = new HashSet();

    // Name of the SOAP action header
    static protected String SOAP_ACTION_HEADER;

    static {
        // Headers that should not be passed through on a forwarding operation
        headersNotPassedThrough.add("Connection".toUpperCase());
        // The forwarding methods set content type and length themselves, so copied values would
        // clash with them.
        headersNotPassedThrough.add("Content-Length".toUpperCase());
        headersNotPassedThrough.add("Content-Type".toUpperCase());
        headersNotPassedThrough.add("date".toUpperCase());
        headersNotPassedThrough.add("Host".toUpperCase());
        headersNotPassedThrough.add("Keep-Alive".toUpperCase());
        headersNotPassedThrough.add("Proxy-Connection".toUpperCase());
        headersNotPassedThrough.add("TE".toUpperCase());
        headersNotPassedThrough.add("Transfer-Encoding".toUpperCase());
        headersNotPassedThrough.add("Upgrade".toUpperCase());
        headersNotPassedThrough.add("x-raldevik-messageid".toUpperCase());

        SOAP_ACTION_HEADER = "SOAPAction";
    }

}
