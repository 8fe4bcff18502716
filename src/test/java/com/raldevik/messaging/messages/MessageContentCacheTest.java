/*
 * Exercises the content caches that keep a message body as bytes, string or DOM document and
 * convert between them. Each conversion takes the charset from the message's media type, so a
 * cache is always built with its message and then attached with setMessageContent. The tests also
 * cover the MessageUtils helpers for encodings and media types, and the stream helpers that read a
 * body of known or unknown length.
 */
package com.raldevik.messaging.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.basic.BasicTransportMessage;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class MessageContentCacheTest {

    /**
     * Returns a message with only a media type; each test attaches its own cache, whose
     * constructor takes the message so it can reach that media type.
     */
    private static BasicTransportMessage message(String mediaType) throws Exception {
        BasicTransportMessage msg = new BasicTransportMessage();
        msg.setMediaType(new MimeType(mediaType));
        return msg;
    }

    @Test
    void bytesAreReadAsStringAndDocumentInTheCharsetOfTheMediaType() throws Exception {
        BasicTransportMessage msg = message("text/xml; charset=ISO-8859-1");
        // In ISO-8859-1 the é is the single byte 0xE9, so reading the bytes as UTF-8 instead would
        // not give back café.
        msg.setMessageContent(new BytesMessageContentCache(msg, "<a>caf\u00e9</a>".getBytes("ISO-8859-1")));

        assertEquals("<a>caf\u00e9</a>", msg.getMessageContent().getStringContent());
        assertEquals("caf\u00e9", MessageUtils.getElementContent(msg.getMessageContent()).getTextContent());
    }

    @Test
    void stringIsWrittenInTheCharsetOfTheMediaType() throws Exception {
        BasicTransportMessage msg = message("text/xml; charset=UTF-16BE");
        BytesMessageContentCache content = new BytesMessageContentCache(msg);
        msg.setMessageContent(content);
        // The string is set after the cache is attached and is expected to be encoded as UTF-16BE,
        // two bytes per character.
        content.setStringContent("<a>caf\u00e9</a>");

        assertArrayEquals("<a>caf\u00e9</a>".getBytes("UTF-16BE"), content.getBytesContent());
    }

    @Test
    void documentIsWrittenAsBytesAndTheMediaTypeTakesTheirCharset() throws Exception {
        BasicTransportMessage msg = message("text/xml");
        DOMMessageContentCache content = new DOMMessageContentCache(msg);
        msg.setMessageContent(content);
        // The media type carries no charset here.
        content.setDocumentContent(DocumentInstanceFactory.create("<a>caf\u00e9</a>", false));

        byte[] bytes = content.getBytesContent();
        // Writing the document is expected to add a charset parameter to the media type, and the
        // bytes are decoded with that charset.
        String charset = msg.getMediaType().getParam("charset");
        assertTrue(new String(bytes, charset).contains("<a>caf\u00e9</a>"));
        assertTrue(content.getStringContent().contains("<a>caf\u00e9</a>"));
    }

    @Test
    void changedDocumentIsWrittenInTheCharsetTheMediaTypeNames() throws Exception {
        BasicTransportMessage msg = message("text/xml; charset=ISO-8859-1");
        DOMMessageContentCache content = new DOMMessageContentCache(msg);
        msg.setMessageContent(content);
        // The XML declaration and the media type both name ISO-8859-1.
        content.setBytesContent("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>".getBytes("ISO-8859-1"));
        DocumentInstance doc = content.getDocumentContent();
        // Called on the document taken from the cache before its DOM is changed, and the document
        // is then handed back with setDocumentContent.
        doc.invalidate();
        doc.getDOM().getDocumentElement().setAttribute("b", "\u00e9");
        content.setDocumentContent(doc);

        byte[] bytes = content.getBytesContent();
        String charset = msg.getMediaType().getParam("charset");
        // The changed document, with attribute b, is expected back as text in ISO-8859-1, the
        // charset named by the media type.
        assertTrue(new String(bytes, charset).contains("<a b=\"\u00e9\">caf\u00e9</a>"));
        assertEquals("\u00e9", MessageUtils.getElementContent(content).getAttribute("b"));
    }

    @Test
    void fastInfosetBodyIsWrittenAndReadBack() throws Exception {
        BasicTransportMessage out = message("application/fastinfoset");
        DOMMessageContentCache doc = new DOMMessageContentCache(out);
        out.setMessageContent(doc);
        doc.setDocumentContent(DocumentInstanceFactory.create("<a>fi</a>", false));
        byte[] fi = doc.getBytesContent();
        assertEquals((byte) 0xE0, fi[0]); // Fast Infoset header, not XML text

        // A second message reads the written bytes, so the document is parsed from Fast Infoset
        // rather than taken from the first cache.
        BasicTransportMessage in = message("application/fastinfoset");
        in.setMessageContent(new BytesMessageContentCache(in, fi));
        assertEquals("fi", MessageUtils.getElementContent(in.getMessageContent()).getTextContent());
    }

    @Test
    void unknownCharsetIsAConversionError() throws Exception {
        BasicTransportMessage msg = message("text/xml; charset=no-such-charset");
        // Construction does not check the charset.
        msg.setMessageContent(new BytesMessageContentCache(msg, "<a/>".getBytes("US-ASCII")));

        // The error appears only when bytes are decoded to a string, and it surfaces as
        // MessageConversionException.
        assertThrows(MessageConversionException.class, () -> msg.getMessageContent().getStringContent());
    }

    @Test
    void textWithoutCharsetIsUsAsciiButTextXmlIsNot() throws Exception {
        // A text/plain type with no charset is expected to default to US-ASCII. For text/xml, null
        // is returned and the encoding is left to the document itself.
        assertEquals("US-ASCII", MessageUtils.readExternalEncoding(new MimeType("text/plain")));
        assertNull(MessageUtils.readExternalEncoding(new MimeType("text/xml")));
    }

    @Test
    void malformedMediaTypeIsAFormatError() {
        // A media type with no slash and subtype is rejected as MessageFormatException.
        assertThrows(MessageFormatException.class, () -> MessageUtils.createMediaTypeFrom("no-subtype"));
    }

    @Test
    void bytesWithoutAKnownEncodingAreRebuiltInANewOne() throws Exception {
        BasicTransportMessage msg = message("text/xml");
        BytesMessageContentCache content = new BytesMessageContentCache(msg, "<a>caf\u00e9</a>".getBytes("UTF-8"));
        msg.setMessageContent(content);

        // The body is UTF-8 under a text/xml type that names no charset; buildBytesFromBytes
        // re-encodes it, and decoding as UTF-16BE gives the same text back.
        assertEquals("<a>caf\u00e9</a>", new String(content.buildBytesFromBytes("UTF-16BE"), "UTF-16BE"));
    }

    @Test
    void blockingStreamEndsAtTheContentLengthOrTheEndOfTheStream() throws Exception {
        byte[] buf = new byte[8];
        // Limit 3 over six bytes: read gives a, the 8-byte read returns only 2 (b and c), then
        // every read gives -1 although def is still in the stream.
        BlockingInputStream known = new BlockingInputStream(new ByteArrayInputStream("abcdef".getBytes("US-ASCII")), 3);
        assertEquals('a', known.read());
        assertEquals(2, known.read(buf, 0, buf.length));
        assertEquals(-1, known.read(buf, 0, buf.length));
        assertEquals(-1, known.read());

        // With length -1 the stream reads until the underlying stream ends: 3 bytes, then -1.
        BlockingInputStream unknown = new BlockingInputStream(new ByteArrayInputStream("abc".getBytes("US-ASCII")), -1);
        assertEquals(3, unknown.read(buf, 0, buf.length));
        assertEquals(-1, unknown.read(buf, 0, buf.length));
    }

    @Test
    void streamShorterThanTheLengthToReadIsAnError() throws Exception {
        // Asking for 5 bytes from a 3-byte stream throws IOException instead of returning a short
        // array; an exact length of 3 succeeds.
        assertThrows(IOException.class,
                     () -> BytesMessageUtils.readBytes(new ByteArrayInputStream("abc".getBytes("US-ASCII")), 5));
        assertArrayEquals("abc".getBytes("US-ASCII"),
                          BytesMessageUtils.readBytes(new ByteArrayInputStream("abc".getBytes("US-ASCII")), 3));
    }
}
