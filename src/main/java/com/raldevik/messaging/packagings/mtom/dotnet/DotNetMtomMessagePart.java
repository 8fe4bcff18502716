/*
 * Holds the single root part of a .NET MTOM package: the XML document handed in by the owning list
 * is kept in a DOM content cache that has this part as its owner. Changes in the cache reach the
 * part through contentChanged, which flags the owning list for recalculation. update swaps in a
 * new document only when it differs from the cached one. The part has no headers and no sub-parts,
 * and its media type and content id are plain settable fields.
 */
package com.raldevik.messaging.packagings.mtom.dotnet;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.messages.DOMMessageContentCache;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageContentFacet;
import com.raldevik.messaging.messages.MessageContentOwner;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.packagings.mtom.MtomMessagePart;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.utils.CompareDocuments;

public class DotNetMtomMessagePart implements MtomMessagePart, MessageContentOwner {

    /**
     * Owning list, notified through partChanged whenever the cached content changes.
     */
    private DotNetMtomMessagePartList m_list;
    private DOMMessageContentCache m_body;
    private MimeType m_mediaType;
    /**
     * Not set by the constructor, so it is null until setContentId is called, and the list's
     * content-id lookup finds nothing before then.
     */
    private String m_contentId;


    /**
     * Package-private: parts are built by DotNetMtomMessagePartList, which passes itself as the
     * list to notify. The document is stored in the cache before the media type is read.
     */
    DotNetMtomMessagePart(DotNetMtomMessagePartList list, String rootContentType, DocumentInstance doc) throws MimeTypeFormatException, MessageConversionException {
        m_list = list;
        m_body = new DOMMessageContentCache(this);
        m_body.setDocumentContent(doc);
        m_mediaType = MimeType.createOrDefault(rootContentType);
    }

    /**
     * Called as the MessageContentOwner of the cache, which was built with this part as owner. It
     * only flags the list; the bytes are worked out later in the list's flushChanges.
     */
    public void contentChanged() {
        m_list.partChanged();
    }

    // As there is only 1 part, part.hasChanged == Message.hasChanged
    public boolean hasChanged() {
        return m_body.isModified();
    }

    public void flushChanges() throws MessageException {
        //Empty because if it needs to be done it will be done at a MultiPartCollection Level
    }

    public MimeType getMediaType() {
        return m_mediaType;
    }

    public void setMediaType(MimeType mediaType) {
        m_mediaType = mediaType;
    }

    public String getContentId() {
        return m_contentId;
    }

    public void setContentId(String id) {
        m_contentId = id;
    }

    public String getMessageTypeName() {
        return ".NET MTOM message";
    }

    /**
     * No headers are kept: reads give null, writes are ignored and iteration yields nothing.
     */
    public String  getMessageHeader( String name) {
        return null;
    }

    public void addMessageHeader( String name, String value) {
    }

    public void setMessageHeader( String name, String value) {
    }

    public MessageHeaderIterator getMessageHeaders() {
        return new NullHeaderIterator();
    }

    /**
     * A leaf part: it has no sub-part list, and setting one is refused.
     */
    public boolean isMultiPart() throws MessageException {
        return false;
    }

    public MessagePartList getPartList() throws MessageException {
        return null;
    }

    public void setPartList( MessagePartList parts) throws MessageException {
        throw ObjectUtil.unsupportedOperation(this);
    }

    public MessageContent getMessageContent() {
        return m_body;
    }

    public void dumpProperties( MessageFormatter fmt) {
        MessageUtils.dumpPartProperties(fmt, this);
    }

    /**
     * Returns true when the document was replaced. When the cache already holds a document and the
     * DOM comparison below finds the two equal, the old content is kept and false is returned, so
     * MtomAttachments keeps its stored bytes. Any failure reading the old document falls through
     * to a forced replace.
     */
    public boolean update(DocumentInstance doc) throws MessageConversionException {
        boolean mustUpdate = true;

        if (m_body.hasFacet(MessageContentFacet.DOCUMENT)) {
            try {
                final DocumentInstance oldDoc = m_body.getDocumentContent();
                if (oldDoc != null && CompareDocuments.compare(doc.getDOM(), "", oldDoc.getDOM(), "") == "") {
                    mustUpdate = false;
                }
            } catch (Exception ex) {
                // cannot access original doc, force update
            }
        }

        if (mustUpdate) {
            m_body.setDocumentContent(doc);
        }

        return mustUpdate;
    }

    /**
     * Serializes the cached content to bytes; the list's flushChanges calls this when a change was
     * flagged.
     */
    public byte[] calculateBytes() throws MessageConversionException {
        return m_body.getBytesContent();
    }


    //implementation of MessageHeaderIterator interface for NULL headers
    static class NullHeaderIterator implements MessageHeaderIterator {
        /**
         * next always returns false, so callers never reach name or value.
         */
        public boolean next() {return false;}
        public String  name() {return null;}
        public String  value() {return null;}
    }
}
