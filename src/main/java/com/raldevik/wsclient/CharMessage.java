package com.raldevik.wsclient;

import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A basic implementation of WSMessage which stores document content internally as a character string, but also provides
 * computed access to
 * document content from an XML Document, an XML Element, and an array of binary bytes (which is initialized from the 
 * internal data, using any indicated
 * encoding). This implementation should provide for only a negligible performance penalty over dedicated 
 * implementations specific to each content type.
 */
public class CharMessage extends AbstractMessage {

    public CharMessage() {
    }


    /**
     * The string is the source of truth. The document and node forms are parsed from it lazily,
     * and bytes are encoded from it on request.
     */
    private static TextManager errors = Package.errors;


    public CharMessage(WSSender sender) {

        super(sender);
    }


    public CharMessage(WSMessage request) {

        super(request);
    }


    public DocumentInstance getContentDocument() {

        if (m_doc == null) {
            if (m_string == null) {
                return null;
            }
            docFromString();
        }

        return m_doc;
    }


    public Node getContentNode() {

        if (m_node == null) {
            if (m_string == null) {
                return null;
            }
            nodeFromString();
        }

        return m_node;
    }


    public String getContentString() {

        return m_string;
    }


    public byte[] getContentBytes(String encoding) {

        if (!bytesExistForEncoding(encoding)) {
            if (m_string == null) {
                return null;
            }
            // With no encoding given, bytes are produced as UTF-8.
            bytesFromString(encoding == null ? "UTF-8" : encoding);
        }

        return m_bytes;
    }


    public void setContentFromAttachments() {

        // The views are cleared first, then the string is decoded from the attachment bytes, so
        // the string always reflects the new content.
        m_doc = null;
        m_node = null;
        m_string = null;
        bytesFromAttachments();
        stringFromBytes();
        m_hasContent = true;
    }


    public void setContentDocument(DocumentInstance content) {

        m_doc = content;
        m_node = null;
        // Old bytes and their encoding are discarded, so the getter re-encodes from the new string
        // instead of returning stale bytes.
        m_bytes = null;
        m_encoding = null;
        stringFromDoc();
        m_hasContent = true;
    }


    public void setContentNode(Node content) {

        if (content.getNodeType() == Node.DOCUMENT_NODE) {
            content = ((Document) content).getDocumentElement();
        }

        if (content.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException(errors.getText("CharMessage-Illegal-Exception"));
        }

        m_doc = null;
        m_node = content;
        m_bytes = null;
        m_encoding = null;
        stringFromNode();
        m_hasContent = true;
    }


    public void setContentBytes(byte[] content, String encoding) {

        m_doc = null;
        m_node = null;
        m_bytes = content;
        m_encoding = encoding;
        // The string is decoded immediately, so the string getter, which does no lazy work, sees
        // the new content.
        stringFromBytes();
        m_hasContent = true;
    }


    public void setContentString(String content) {

        m_doc = null;
        m_node = null;
        m_bytes = null;
        m_encoding = null;
        m_string = content;
        m_hasContent = true;
    }
}
