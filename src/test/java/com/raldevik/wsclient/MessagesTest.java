/*
 * Covers the three message kinds, each filled from a different form (bytes, string or DOM node)
 * and read back in the other forms. It also covers unparsable bytes, which give an error whose
 * reason is 10, together with a SOAP fault document as a fallback. Recoding bytes whose encoding
 * is unknown records the same error and leaves the stored bytes unchanged.
 */
package com.raldevik.wsclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** W8: ByteMessage, CharMessage and DOMMessage convert their content. */
class MessagesTest {

    /**
     * é is non-ASCII, two bytes in UTF-8 but one in ISO-8859-1, so recoding changes the bytes and
     * the test can see it.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><t:a xmlns:t=\"urn:t\">caf\u00e9</t:a>";

    @Test
    void byteMessageConvertsBytes() throws Exception {
        ByteMessage msg = new ByteMessage();
        msg.setContentBytes(XML.getBytes(StandardCharsets.UTF_8), "UTF-8");
        assertEquals("a", msg.getContentDocument().getDOM().getDocumentElement().getLocalName());
        assertEquals("a", msg.getContentNode().getLocalName());
        assertTrue(msg.getContentString().contains("caf\u00e9"));

        // Asking for ISO-8859-1 re-encodes the content and rewrites the XML declaration to match.
        // Decoding the result as Latin-1 must still give é.
        String latin = new String(msg.getContentBytes("ISO-8859-1"), StandardCharsets.ISO_8859_1);
        assertTrue(latin.contains("encoding=\"ISO-8859-1\""), latin);
        assertTrue(latin.contains("caf\u00e9"), latin);
        // The conversions above must not leave an error on the message.
        assertNull(msg.getError());
    }

    @Test
    void charMessageConvertsString() throws Exception {
        CharMessage msg = new CharMessage();
        msg.setContentString("<t:a xmlns:t=\"urn:t\">x</t:a>");
        assertEquals("a", msg.getContentNode().getLocalName());
        assertTrue(new String(msg.getContentBytes("UTF-8"), StandardCharsets.UTF_8).contains("<t:a"));
        assertEquals("x", msg.getContentDocument().getDOM().getDocumentElement().getTextContent());
    }

    @Test
    void domMessageConvertsNode() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().newDocument();
        Element a = doc.createElementNS("urn:t", "t:a");
        a.appendChild(doc.createTextNode("y"));
        doc.appendChild(a);

        DOMMessage msg = new DOMMessage();
        // The content is set from the Document node itself, not from its root element.
        msg.setContentNode(doc);
        assertTrue(msg.getContentString().contains("<t:a"), msg.getContentString());
        assertTrue(new String(msg.getContentBytes("UTF-8"), StandardCharsets.UTF_8).contains(">y</t:a>"));
        assertEquals("y", msg.getContentDocument().getDOM().getDocumentElement().getTextContent());
    }

    @Test
    void unparsableBytesGiveAnErrorAndAFaultDocument() {
        ByteMessage msg = new ByteMessage();
        // <b> is never closed, so the bytes are not well-formed XML.
        msg.setContentBytes("<a><b></a>".getBytes(StandardCharsets.UTF_8), "UTF-8");
        // A failed parse gives null here rather than an exception; the failure is kept as the
        // message's error.
        assertNull(msg.getContentDocument());
        assertEquals(10, msg.getError().getReason());

        // getContentDocumentOrFault stands in a document containing a SOAP Fault element, so a
        // caller always gets a document.
        Document fault = msg.getContentDocumentOrFault().getDOM();
        assertNotNull(fault.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").item(0));
    }

    @Test
    void unparsableBytesOfUnknownEncodingGiveAnErrorWhenRecoded() {
        ByteMessage msg = new ByteMessage();
        byte[] bytes = "<a><b></a>".getBytes(StandardCharsets.UTF_8);
        // A null encoding leaves the charset of these bytes unknown.
        msg.setContentBytes(bytes, null);

        // Recoding has to parse the bytes, so the parse error is recorded here.
        msg.bytesFromBytes("UTF-8");

        assertEquals(10, msg.getError().getReason());
        // With a null charset the stored bytes come back exactly as they were set.
        assertArrayEquals(bytes, msg.getContentBytes(null));
    }
}
