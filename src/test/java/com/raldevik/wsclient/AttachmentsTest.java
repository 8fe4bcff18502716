/*
 * Builds an Attachments object from a text/xml root part and one text/plain part with Content-ID
 * att1. The first test writes it out and parses the bytes back, checking that the attachment can
 * be found by index, by bare content id and by content-type pattern, and that the root stays
 * separate. The second test replaces the root before copying and checks that the copy keeps the
 * new root and the attachment.
 */
package com.raldevik.wsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.junit.jupiter.api.Test;

/** W8: attachments built, written and read back. */
class AttachmentsTest {

    /**
     * The first array element becomes the root part. The later attachment count of 1 for two parts
     * shows that the root is not counted as an attachment.
     */
    static Attachments build() throws Exception {
        MimeBodyPart root = new MimeBodyPart();
        root.setContent("<t:root xmlns:t=\"urn:t\">r</t:root>", "text/xml; charset=UTF-8");
        root.setHeader("Content-Type", "text/xml; charset=UTF-8");
        MimeBodyPart att = new MimeBodyPart();
        att.setText("attached text");
        att.setHeader("Content-Type", "text/plain");
        // The header value keeps its angle brackets. Lookups use the bare "att1", and getContentID
        // reports it as "cid:att1".
        att.setContentID("<att1>");
        return new Attachments("multipart/related; type=\"text/xml\"", new MimeBodyPart[] {root, att});
    }

    @Test
    void writtenAttachmentsReadBack() throws Exception {
        Attachments built = build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        built.writeTo(out);
        // Only the prefix is asserted, but the full value is passed to the reader below so it can
        // split the bytes written above.
        String type = built.getContentType();
        assertTrue(type.startsWith("multipart/related"), type);

        // Content-Type is the only header passed with the body when reading it back.
        InternetHeaders headers = new InternetHeaders();
        headers.setHeader("Content-Type", type);
        Attachments read = new Attachments(headers, out.toByteArray());
        assertEquals(1, read.getAttachmentCount());
        assertEquals("attached text", read.getContentString(0));
        assertEquals("attached text", read.getContentString("att1"));
        assertEquals(Arrays.asList("cid:att1"), read.getContentID("text/*"));
        assertTrue(new String(read.getRootPartBytes(), StandardCharsets.UTF_8).contains("<t:root"));
        assertEquals("root", read.getRootPartDocument().getDOM().getDocumentElement().getLocalName());
    }

    @Test
    void copyKeepsThePartsAndTheNewRoot() throws Exception {
        Attachments built = build();
        // Replaces the root with new bytes and a charset name. The copy must show this new root,
        // not the one built in build.
        built.setRootPart("<t:other xmlns:t=\"urn:t\"/>".getBytes(StandardCharsets.UTF_8), "UTF-8");
        Attachments copy = Attachments.copy(built);
        assertEquals(1, copy.getAttachmentCount());
        assertEquals("attached text", copy.getContentString(0));
        assertTrue(new String(copy.getRootPartBytes(), StandardCharsets.UTF_8).contains("<t:other"));
    }
}
