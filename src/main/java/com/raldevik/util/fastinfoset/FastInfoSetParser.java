package com.raldevik.util.fastinfoset;

import com.sun.xml.fastinfoset.sax.SAXDocumentParser;

import java.io.IOException;
import java.io.InputStream;

import org.jvnet.fastinfoset.FastInfosetException;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Reads a Fast Infoset (binary XML, ITU-T X.891) document and reports it as SAX events,
 * through the FastInfoset library's SAX parser.
 */
public class FastInfoSetParser {

    private final InputStream m_in;

    /**
     * @param in the Fast Infoset bytes
     */
    public FastInfoSetParser(InputStream in) {
        m_in = in;
    }

    /**
     * Parses the whole stream.
     * @param handler receives the document, with namespace events
     * @throws IOException if the stream cannot be read
     * @throws SAXException if the bytes are not a valid Fast Infoset document
     */
    public void parse(ContentHandler handler) throws IOException, SAXException {
        SAXDocumentParser parser = new SAXDocumentParser();
        parser.setContentHandler(handler);
        try {
            parser.parse(m_in);
        } catch (FastInfosetException e) {
            throw new SAXException(e);
        }
    }
}
