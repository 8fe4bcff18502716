package com.raldevik.wsclient;

import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.xmlaccess.DocumentInstance;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * A request or response of the web service client. The content can be set and read as bytes,
 * a string, a DOM node or a document; conversions are made on demand. An error met on the way
 * is kept in the message ({@link #getError()}).
 */
public interface WSMessage {

    WSSender getSender();

    int getOpType();

    boolean hasContent();

    String getContentString();

    void setContentString(String content);

    byte[] getContentBytes(String encoding);

    void setContentBytes(byte[] content, String encoding);

    String getContentEncoding();

    Node getContentNode();

    void setContentNode(Node content);

    DocumentInstance getContentDocument();

    void setContentDocument(DocumentInstance content);

    /**
     * @return the content document, or a SOAP fault document made from the message's error
     */
    DocumentInstance getContentDocumentOrFault();

    void setHasXMLContent(boolean isXML);

    MimeType getContentType();

    void setContentType(MimeType type);

    Attachments getAttachments();

    void setAttachments(Attachments attach);

    MessageException getError();

    void setError(MessageException error);

    void throwSavedError() throws MessageException;

    String getHeader(String name);

    void setHeader(String name, String value);

    void replaceHeader(String name, String value);

    Map getHeadersMap();

    void setHeadersMap(Map headers);

    MessageHeaderIterator getMessageHeaders();

    String getSOAPAction();

    void setSOAPAction(String soapAction);

    void setRequestRelativeURL(String url);
}
