package com.raldevik.util.xmlaccess;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Makes {@link DocumentInstance}s by parsing with the JDK's namespace-aware DOM parser,
 * or by wrapping an existing DOM, and makes empty documents.
 */
public final class DocumentInstanceFactory {

    private static final String DEFER_NODE_EXPANSION =
        "http://apache.org/xml/features/dom/defer-node-expansion";
    private static final String EXTERNAL_GENERAL_ENTITIES =
        "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER_ENTITIES =
        "http://xml.org/sax/features/external-parameter-entities";
    private static final String LOAD_EXTERNAL_DTD =
        "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private DocumentInstanceFactory() {
    }

    /**
     * @return a new empty namespace-aware document
     */
    public static Document newDocument() {
        return newDocument(null);
    }

    /**
     * @param features how the document will be used, or null
     * @return a new empty namespace-aware document
     */
    public static Document newDocument(ParserFeatures features) {
        return newBuilder(features).newDocument();
    }

    /**
     * @param doc an existing DOM
     * @param xml11 true if the document is to be written as XML 1.1
     * @return the document, with no source bytes
     */
    public static DocumentInstance create(Document doc, boolean xml11) {
        // A wrapped DOM keeps no source bytes and no encoding.
        return new DocumentInstanceImpl(doc, null, null, xml11);
    }

    /**
     * @param in the document bytes; the encoding is detected
     * @param xml11 true if the document is to be written as XML 1.1
     * @return the parsed document
     * @throws IOException if the stream cannot be read
     * @throws SAXException if the bytes are not well-formed XML
     */
    public static DocumentInstance create(InputStream in, boolean xml11) throws IOException, SAXException {
        return create(in, null, xml11, null);
    }

    /**
     * @param in the document bytes; the encoding is detected
     * @param xml11 true if the document is to be written as XML 1.1
     * @param features how to parse, or null for {@link ParserFeatures#AP_COMPLETE}
     * @return the parsed document
     * @throws IOException if the stream cannot be read
     * @throws SAXException if the bytes are not well-formed XML
     */
    public static DocumentInstance create(InputStream in, boolean xml11, ParserFeatures features)
        throws IOException, SAXException {
        return create(in, null, xml11, features);
    }

    /**
     * @param in the document bytes
     * @param encoding their encoding, or null to detect it
     * @param xml11 true if the document is to be written as XML 1.1
     * @param features how to parse, or null for {@link ParserFeatures#AP_COMPLETE}
     * @return the parsed document, keeping the bytes as its source
     * @throws IOException if the stream cannot be read
     * @throws SAXException if the bytes are not well-formed XML
     */
    public static DocumentInstance create(InputStream in, String encoding, boolean xml11, ParserFeatures features)
        throws IOException, SAXException {
        // The whole stream is read into memory and kept as the source; the stream is not closed
        // here.
        return create(in.readAllBytes(), encoding, xml11, features);
    }

    /**
     * @param bytes the document bytes
     * @param encoding their encoding, or null to detect it
     * @param xml11 true if the document is to be written as XML 1.1
     * @param features how to parse, or null for {@link ParserFeatures#AP_COMPLETE}
     * @return the parsed document, keeping the bytes as its source
     * @throws IOException if the bytes cannot be read
     * @throws SAXException if the bytes are not well-formed XML
     */
    public static DocumentInstance create(byte[] bytes, String encoding, boolean xml11, ParserFeatures features)
        throws IOException, SAXException {
        InputSource src = new InputSource(new ByteArrayInputStream(bytes));
        if (encoding != null) {
            // A given encoding overrides what the parser would detect from the bytes.
            src.setEncoding(encoding);
        }
        Document doc = parse(src, features);
        if (encoding == null) {
            // This is the encoding the parser detected, which DOM allows to be null when unknown.
            encoding = doc.getInputEncoding();
        }
        // The bytes are kept as read, including any whitespace that removeWhitespace dropped from
        // the DOM.
        return new DocumentInstanceImpl(doc, bytes, encoding, xml11);
    }

    /**
     * @param text the document text
     * @param xml11 true if the document is to be written as XML 1.1
     * @return the parsed document, with no source bytes
     * @throws IOException if the text cannot be read
     * @throws SAXException if the text is not well-formed XML
     */
    public static DocumentInstance create(String text, boolean xml11) throws IOException, SAXException {
        return create(text, xml11, null);
    }

    /**
     * @param text the document text
     * @param xml11 true if the document is to be written as XML 1.1
     * @param features how to parse, or null for {@link ParserFeatures#AP_COMPLETE}
     * @return the parsed document, with no source bytes
     * @throws IOException if the text cannot be read
     * @throws SAXException if the text is not well-formed XML
     */
    public static DocumentInstance create(String text, boolean xml11, ParserFeatures features)
        throws IOException, SAXException {
        Document doc = parse(new InputSource(new StringReader(text)), features);
        // Text has no bytes, so neither source nor encoding is kept.
        return new DocumentInstanceImpl(doc, null, null, xml11);
    }

    private static Document parse(InputSource src, ParserFeatures features) throws IOException, SAXException {
        Document doc = newBuilder(features).parse(src);
        // With null features no whitespace is removed, whatever AP_COMPLETE says, because that
        // default is applied only in newBuilder.
        if (features != null && features.isIgnoreWhitespace()) {
            removeWhitespace(doc);
        }
        return doc;
    }

    private static DocumentBuilder newBuilder(ParserFeatures features) {
        if (features == null) {
            features = ParserFeatures.AP_COMPLETE;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature(DEFER_NODE_EXPANSION, features.isDeferred());
        } catch (ParserConfigurationException e) {
            // a parser without deferred nodes builds the whole DOM: the same document
        }
        // Unlike the deferral feature, a parser that rejects any of these makes newBuilder throw
        // IllegalStateException, and newDocument fails with it too.
        try {
            // external entities and external DTDs are not read
            factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
            factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
            factory.setFeature(LOAD_EXTERNAL_DTD, false);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Only the message text of the cause is kept; the cause itself is not chained.
            throw new IllegalStateException(e.toString());
        }
    }

    private static void removeWhitespace(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            // next is taken before removal, since a removed node no longer links to its old
            // siblings.
            Node next = child.getNextSibling();
            // trim() drops every char up to U+0020, so such text counts as whitespace too.
            // Whitespace in mixed content also goes, e.g. the space in "<p><b>a</b> <i>b</i></p>".
            // CDATA sections and comments stay.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
                parent.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Only elements are descended into.
                removeWhitespace(child);
            }
            child = next;
        }
    }
}
