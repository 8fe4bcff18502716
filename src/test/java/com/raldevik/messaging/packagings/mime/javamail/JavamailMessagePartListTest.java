/*
 * Tests JavamailMessagePartList, the part list a message exposes when its media type is multipart.
 * Incoming bytes are split into parts that can be found by index or Content-ID. A part list moved
 * onto a new message is written back as a multipart body when that message's bytes are requested.
 * A list built with create keeps the type and start parameters it was given.
 */
package com.raldevik.messaging.packagings.mime.javamail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.basic.BasicTransportMessage;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.protocol.mime.MimeType;

import javax.mail.internet.MimeBodyPart;

import org.junit.jupiter.api.Test;

class JavamailMessagePartListTest {

    /**
     * The boundary b1 must match the delimiter lines in BODY.
     */
    private static final String TYPE = "multipart/related; boundary=b1; type=\"text/xml\"";
    /**
     * Part 0 is an XML root with Content-ID <root>; part 1 is text with Content-ID <att>.
     */
    private static final String BODY =
        "--b1\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n<a>root</a>\r\n"
        + "--b1\r\nContent-Type: text/plain; charset=US-ASCII\r\nContent-ID: <att>\r\n\r\nhello\r\n"
        + "--b1--\r\n";

    private static BasicTransportMessage incoming(String type, String body) throws Exception {
        BasicTransportMessage msg = new BasicTransportMessage();
        msg.setMediaType(new MimeType(type));
        msg.setMessageContent(new BytesMessageContentCache(msg, body.getBytes("US-ASCII")));
        return msg;
    }

    @Test
    void multipartRelatedBodyIsReadIntoParts() throws Exception {
        BasicTransportMessage msg = incoming(TYPE, BODY);

        assertTrue(msg.isMultiPart());
        MessagePartList parts = msg.getPartList();
        assertTrue(parts instanceof JavamailMessagePartList);
        assertEquals(2, parts.size());
        assertEquals("root", MessageUtils.getElementContent(parts.getPart(0).getMessageContent()).getTextContent());
        // The Content-ID is looked up here with a cid: prefix and below without one; both forms
        // are expected to find <att>.
        assertEquals("hello", parts.getPartByContentId("cid:att").getMessageContent().getStringContent());
    }

    @Test
    void changedPartIsWrittenBackIntoTheBody() throws Exception {
        // The part list comes from one message and is attached to a fresh one whose cache starts
        // empty.
        MessagePartList parts = incoming(TYPE, BODY).getPartList();
        BasicTransportMessage out = new BasicTransportMessage();
        out.setMessageContent(new BytesMessageContentCache(out));
        out.setPartList(parts);
        // The part is changed after setPartList, so the bytes read below must reflect changes made
        // to the attached list.
        parts.getPart(1).getMessageContent().setStringContent("changed");

        byte[] written = out.getMessageContent().getBytesContent();
        // The written body is parsed again with out's media type, which must therefore carry the
        // boundary used in the written bytes.
        MessagePartList back = incoming(out.getMediaType().toString(), new String(written, "US-ASCII")).getPartList();
        assertEquals(2, back.size());
        assertEquals("root", MessageUtils.getElementContent(back.getPart(0).getMessageContent()).getTextContent());
        assertEquals("changed", back.getPartByContentId("att").getMessageContent().getStringContent());
    }

    @Test
    void createdListKeepsTheGivenTypeAndStartOnTheWrittenMessage() throws Exception {
        MimeBodyPart root = new MimeBodyPart();
        root.setText("<a>root</a>", "UTF-8", "xml");
        root.setContentID("<root@x>");
        // The type string has no boundary, yet the type and start parameters given here are
        // expected on the media type of the written message.
        MessagePartList parts = JavamailMessagePartList.create(
            "multipart/related; type=\"application/soap+xml\"; start=\"<root@x>\"", new MimeBodyPart[] {root});
        BasicTransportMessage out = new BasicTransportMessage();
        out.setMessageContent(new BytesMessageContentCache(out));
        out.setPartList(parts);

        byte[] written = out.getMessageContent().getBytesContent();
        MimeType type = out.getMediaType();
        assertEquals("application/soap+xml", type.getParam("type"));
        assertEquals("<root@x>", type.getParam("start"));
        MessagePartList back = incoming(type.toString(), new String(written, "US-ASCII")).getPartList();
        assertEquals("root", MessageUtils.getElementContent(back.getPart(0).getMessageContent()).getTextContent());
    }

    @Test
    void bodyThatIsNotMultipartIsAFormatError() throws Exception {
        BasicTransportMessage msg = incoming(TYPE, "just text");

        // isMultiPart follows the media type alone, so it is true even though the body holds no
        // parts.
        assertTrue(msg.isMultiPart());
        // The parse fails only when the part list is requested, and it is reported as
        // MessageFormatException.
        assertThrows(MessageFormatException.class, () -> msg.getPartList());
    }
}
