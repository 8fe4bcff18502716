/*
 * Checks what BasicHttpRequestMessage.writeTo puts on the wire: an HTTP/1.0 request line, headers,
 * a blank line, then the body. A message with no content, or with an empty content cache, is
 * written with nothing after the blank line.
 */
package com.raldevik.messaging.transports.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldevik.messaging.WebMethod;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.protocol.mime.MimeType;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class BasicHttpRequestMessageTest {

    @Test
    void writeToSendsRequestLineHeadersAndBody() throws Exception {
        // The request URI is set from an instance initializer of an anonymous subclass.
        BasicHttpRequestMessage msg = new BasicHttpRequestMessage() {
            { setRequestUri("/svc?x=1"); }
        };
        msg.setWebMethod(WebMethod.POST);
        msg.setMediaType(new MimeType("text/xml; charset=UTF-8"));
        msg.setMessageContent(new BytesMessageContentCache(msg, "<a/>".getBytes("UTF-8")));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        // Only Content-Type is expected among the headers: no Content-Length, and the body follows
        // the blank line exactly.
        assertEquals("POST /svc?x=1 HTTP/1.0\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n<a/>",
                     out.toString("ISO-8859-1"));
    }

    @Test
    void writeToSendsARequestWithoutContent() throws Exception {
        BasicHttpRequestMessage msg = new BasicHttpRequestMessage() {
            { setRequestUri("/svc"); }
        };
        msg.setWebMethod(WebMethod.GET);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        msg.writeTo(out);
        // With no media type set, not even Content-Type is written.
        assertEquals("GET /svc HTTP/1.0\r\n\r\n", out.toString("ISO-8859-1"));

        // An empty cache writes the same bytes as no cache and reports a content length of 0.
        msg.setMessageContent(new BytesMessageContentCache(msg));
        out.reset();
        msg.writeTo(out);
        assertEquals("GET /svc HTTP/1.0\r\n\r\n", out.toString("ISO-8859-1"));
        assertEquals(0, msg.getContentLength());
    }
}
