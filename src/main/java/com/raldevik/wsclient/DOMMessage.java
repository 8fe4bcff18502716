package com.raldevik.wsclient;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A basic implementation of WSMessage that stores document content internally as an XML Element, but also provides
 * dynamically computed access to document content as an XML Document, a character string, or an array of binary bytes 
 * (using any indicated encoding). This implementation should provide for only a negligible performance penalty over 
 * dedicated implementations specific to each content type.
 */
public class DOMMessage extends AbstractMessage {

    /**
     * The element is the source of truth. The Document, string and byte forms are derived from it
     * lazily.
     */
    private static TextManager errors = Package.errors;


    public DOMMessage() {
    }


    public DOMMessage(WSSender sender) {

        super(sender);
    }


    public DOMMessage(WSMessage request) {

        super(request);
    }


    public DocumentInstance getContentDocument() {

        if (m_doc == null) {
            docFromNode();
        }

        return m_doc;
    }


    public Node getContentNode() {

        return m_node;
    }


    public String getContentString() {

        if (m_string == null) {
            stringFromNode();
        }

        return m_string;
    }


    public byte[] getContentBytes(String encoding) {

        if (!bytesExistForEncoding(encoding)) {
            // A held Document is preferred, so bytes follow its serialisation. Otherwise the bytes
            // are built from the element.
            if (m_doc != null) {
                bytesFromDoc(encoding);
            } else {
                bytesFromNode(encoding);
            }
        }

        return m_bytes;
    }


    public void setContentFromAttachments() {

        m_bytes = null;
        m_encoding = null;
        m_doc = null;
        m_node = null;
        m_string = null;
        // Every cached form is cleared first, so only the element rebuilt from the attachments
        // remains.
        nodeFromAttachments();
        m_hasContent = true;
    }


    public void setContentDocument(DocumentInstance content) {

        m_bytes = null;
        m_encoding = null;
        m_doc = content;
        m_node = null;
        m_string = null;
        nodeFromDoc();
        m_hasContent = true;
    }


    public void setContentNode(Node content) {

        // A Document is unwrapped to its root element. Other node types are rejected before any
        // state changes.
        if (content.getNodeType() == Node.DOCUMENT_NODE) {
            content = ((Document) content).getDocumentElement();
        }

        if (content.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException(errors.getText("DOMMMessage-Illegal-Exception"));
        }

        // The element is stored directly, so no conversion runs here. Every other form is derived
        // from it on demand.
        m_bytes = null;
        m_encoding = null;
        m_doc = null;
        m_node = content;
        m_string = null;
        m_hasContent = true;
    }


    public void setContentBytes(byte[] content, String encoding) {

        m_bytes = content;
        m_encoding = encoding;
        m_doc = null;
        m_node = null;
        m_string = null;
        // The element is parsed immediately because the node getter does no lazy work.
        nodeFromBytes();
        m_hasContent = true;
    }


    public void setContentString(String content) {

        m_bytes = null;
        m_encoding = null;
        m_doc = null;
        m_node = null;
        m_string = content;
        nodeFromString();
        m_hasContent = true;
    }
}
