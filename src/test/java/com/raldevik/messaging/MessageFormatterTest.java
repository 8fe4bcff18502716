/*
 * Checks the text dump MessageFormatter.format builds from a message. It covers message type,
 * media type and headers, an XML body shown as a document, a multipart body shown part by part,
 * and a body that cannot be parsed reported inside the dump.
 */
package com.raldevik.messaging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.messaging.basic.BasicTransportMessage;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.protocol.mime.MimeType;

import org.junit.jupiter.api.Test;

class MessageFormatterTest {

    /**
     * The body is stored as US-ASCII bytes, and the media type decides how the formatter reads
     * them.
     */
    private static BasicTransportMessage message(String type, String body) throws Exception {
        BasicTransportMessage msg = new BasicTransportMessage();
        msg.setMediaType(new MimeType(type));
        msg.setMessageContent(new BytesMessageContentCache(msg, body.getBytes("US-ASCII")));
        return msg;
    }

    @Test
    void xmlMessageIsDumpedWithHeadersAndDocument() throws Exception {
        BasicTransportMessage msg = message("text/xml", "<a><b>x</b></a>");
        // Headers are expected under a deeper indent than message fields, hence the four spaces
        // checked below.
        msg.addMessageHeader("SOAPAction", "urn:op");

        String text = MessageFormatter.format(msg);
        assertTrue(text.startsWith("message:"), text);
        assertTrue(text.contains("  type: BasicTransportMessage"), text);
        assertTrue(text.contains("  mediaType: text/xml"), text);
        assertTrue(text.contains("    SOAPAction: urn:op"), text);
        assertTrue(text.contains("  xml:"), text);
        assertTrue(text.contains("<b>x</b>"), text);
    }

    @Test
    void multipartMessageIsDumpedPartByPart() throws Exception {
        // One part with Content-ID <att>; the dump is expected to show the id as att, without
        // angle brackets.
        BasicTransportMessage msg = message("multipart/related; boundary=b1",
            "--b1\r\nContent-Type: text/plain\r\nContent-ID: <att>\r\n\r\nhello\r\n--b1--\r\n");

        String text = MessageFormatter.format(msg);
        assertTrue(text.contains("  parts:"), text);
        assertTrue(text.contains("contentId: att"), text);
        assertTrue(text.contains("content:"), text);
        assertTrue(text.contains("hello"), text);
    }

    @Test
    void unreadableBodyIsReportedInTheDump() throws Exception {
        // The media type promises multipart but the body has no b1 boundary line, so parsing
        // fails. The dump is expected to carry the failure rather than throw it.
        String text = MessageFormatter.format(message("multipart/related; boundary=b1", "just text"));
        assertTrue(text.contains("content is unreadable:"), text);
    }
}
