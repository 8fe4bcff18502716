package com.raldevik.util.fastinfoset;

import com.sun.xml.fastinfoset.dom.DOMDocumentSerializer;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Writes DOM documents as Fast Infoset (binary XML, ITU-T X.891), through the FastInfoset
 * library's DOM serializer.
 */
public class FastInfosetSerializer {

    private final OutputStream m_out;
    private final DOMDocumentSerializer m_serializer = new DOMDocumentSerializer();

    /**
     * @param out where the Fast Infoset bytes go
     */
    public FastInfosetSerializer(OutputStream out) {
        m_out = out;
        m_serializer.setOutputStream(out);
    }

    /**
     * @param doc the document to write
     * @throws IOException if it cannot be written
     */
    public void put(Document doc) throws IOException {
        m_serializer.serialize(doc);
    }

    /**
     * Flushes and closes the output stream.
     * @throws IOException if it cannot be closed
     */
    public void close() throws IOException {
        m_out.flush();
        m_out.close();
    }
}
