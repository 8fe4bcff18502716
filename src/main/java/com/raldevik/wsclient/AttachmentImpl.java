package com.raldevik.wsclient;

import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.protocol.MessageException;
import com.raldevik.util.xmlaccess.DocumentInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Operations provided by an attachments implementation.
 * @exclude
 */
public interface AttachmentImpl
{

    /**
     * Number of attachment MIME body parts. Does not include the root part.
     *
     * @return number of attachments in the message.
     */
    int getAttachmentCount();
    
    /**
     * InputStream on the root part. The headers of the root part are not
     * included in this stream.
     *
     * @return root part input stream
     */
    InputStream getMainInputStream()
            throws MessageException;
    
    /**
     * Mime type of the root part.
     *
     * @return mime type for the root part
     */
    String getMainContentType();
    
    /**
     * Content of the root part as bytes.
     */
    byte[] getRootPartBytes()
            throws MessageException;
    
    /**
     * Character set encoding on the root part.
     *
     * @return The encoding associated with the root part. If this is null
     *         then the assumed encoding for the MIME type should be used.
     */
    String getRootPartEncoding();
    
    /**
     * Mime type of the package.
     *
     * @return mime type for the package
     */
    public String getContentType();
    
    void setRootPart(DocumentInstance newRoot)
            throws MessageException;
    
    /**
     * Declares a plain Exception, unlike the other setters, so callers have to catch broadly.
     */
    void setRootPart(byte[] newRoot, String encoding) throws Exception;
    
    void writeTo(OutputStream outStrm)
            throws IOException, MessageException;
    
    /**
     * Construct a manifest of the attachments. The root document contains
     * information for each MIME body part: a list of headers.
     *
     * @return the manifest of the attachment
     */
    DocumentInstance buildManifest();
    
    DocumentInstance getRootPartDocument()
            throws MessageException;
    
    /**
     * Index-based lookups take a position among the attachment parts.
     */
    InputStream getContentInputStream(int index);
    
    String getBodyString(int index);
    
    /**
     * Same as the index form, but finds the part by its content ID.
     */
    String getBodyString(String contentID);
    
    String getContentString(int index);
    
    String getContentString(String contentID);
    
    /**
     * Gives direct access to the underlying parts.
     */
    MessagePartList getPartList();
    
    byte[] getAttachmentBytes()
            throws MessageException;
    
    void writeWithHeaders(OutputStream outStrm)
            throws IOException, MessageException;
    
    /**
     * Declared again here, so the string form is part of this interface's contract.
     */
    String toString();
     
}
