package com.raldevik.messaging.transports.http;

import com.raldevik.messaging.messages.TransportMessage;
import com.raldevik.messaging.packagings.mime.MimeMessage;

/**
 * <tt>HttpMessage</tt> is the generic interface for all HTTP 1.0
 * messages.  This interface does not provide access to HTTP-specific portions
 * of a message since these portions are different for each protocol method
 * type.
 * <p>
 * The Content-Encoding and Transfer-Encoding headers are specific to HTTP and
 * are <em>not</em> MIME-compliant header names.  A properly MIME-encoded HTTP
 * message conforms to the following structure:
 * <pre>
 *   METHOD uri HTTP/1.0
 *   header-1: value-1
 *   header-2: value-2
 *   :
 *   MIME-Version: 1.0
 *   Content-Type: type/subtype
 *   Content-Length: %d
 *
 *   data.....
 * </pre>
 *
 */
public interface
HttpMessage
    extends TransportMessage, MimeMessage
{
    /**
     * Returns the length in bytes of the message content.
     */
    int getContentLength();
}
