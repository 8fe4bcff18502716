package com.raldevik.wsclient;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A basic implementation of WSMessage that stores document content internally as an array of binary bytes (using a set 
 * character encoding), but also provides
 * computed access to document content from an XML Document, an XML Element, and a character string (which is 
 * initialized from the binary content, using UTF-8
 * encoding). This implementation should provide for only a negligible performance penalty over dedicated implementations 
 * specific to each content type.
 */
public class ByteMessage extends AbstractMessage {

    public ByteMessage() {
    }


    /**
     * The bytes are the source of truth. The document, node and string forms are derived from them
     * on first request and cached until content is set again.
     */
    private static TextManager errors = Package.errors;


    public ByteMessage(WSSender sender) {

        super(sender);
    }


    public ByteMessage(WSMessage request) {

        super(request);
    }


    public DocumentInstance getContentDocument() {

        if (m_doc == null) {
            // An empty byte array counts as no document here, while the node and string getters
            // below return null only when the bytes are null.
            if (m_bytes == null || m_bytes.length == 0) {
                return null;
            }
            docFromBytes();
        }

        return m_doc;
    }


    public Node getContentNode() {

        if (m_node == null) {
            if (m_bytes == null) {
                return null;
            }
            nodeFromBytes();
        }

        return m_node;
    }


    public String getContentString() {

        if (m_string == null) {
            if (m_bytes == null) {
                return null;
            }

            stringFromBytes();
        }

        return m_string;
    }


    public byte[] getContentBytes(String encoding) {

        // A null encoding returns the stored bytes as they are. Otherwise the bytes are re-encoded
        // only when they are not already held in the requested encoding.
        if (encoding != null && !bytesExistForEncoding(encoding)) {
            if (m_bytes == null) {
                return null;
            } else {
                bytesFromBytes(encoding);
            }
        }

        return m_bytes;
    }


    public void setContentFromAttachments() {

        // The derived views are cleared before the bytes are rebuilt, so no view from the previous
        // content can be returned.
        m_doc = null;
        m_node = null;
        m_string = null;
        bytesFromAttachments();
        m_hasContent = true;
    }


    public void setContentDocument(DocumentInstance content) {

        m_doc = content;
        m_node = null;
        m_string = null;
        // The bytes are encoded with the document's own encoding rather than a fixed one.
        bytesFromDoc(content.getEncoding());
        m_hasContent = true;
    }


    public void setContentNode(Node content) {

        // A Document is unwrapped to its root element. Any other non-element node is rejected
        // before the current content is touched.
        if (content.getNodeType() == Node.DOCUMENT_NODE) {
            content = ((Document) content).getDocumentElement();
        }

        if (content.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException(errors.getText("ByteMessage-Illegal-Exception"));
        }

        m_doc = null;
        m_node = content;
        m_string = null;
        bytesFromNode(null);
        m_hasContent = true;
    }


    public void setContentBytes(byte[] content, String encoding) {

        // The bytes are stored without conversion. The views are dropped so they are recomputed
        // from these bytes on next access.
        m_bytes = content;
        m_doc = null;
        m_encoding = encoding;
        m_node = null;
        m_string = null;
        m_hasContent = true;
    }


    public void setContentString(String content) {

        m_doc = null;
        m_node = null;
        m_string = content;
        // A string is always stored as UTF-8 bytes, whatever encoding it may declare.
        bytesFromString("UTF-8");
        m_hasContent = true;
    }
}
