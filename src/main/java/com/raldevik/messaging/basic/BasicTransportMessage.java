/*
 * Holds a transport message's media type, headers and body content, plus a lazily unpacked list of
 * parts for packaged media types. The packaging protocol is found on demand and cached, with
 * NullPackagingProtocol marking a single-part message; the part list is unpacked on the first
 * getPartList. Content and parts are kept in step through the owner callbacks: contentChanged
 * drops the parts and partListChanged invalidates the content. Headers live in a BasicHeaderBag,
 * so lookups ignore case and repeated names are kept.
 */
package com.raldevik.messaging.basic;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageContentCache;
import com.raldevik.messaging.messages.MessageContentOwner;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessagePartListOwner;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.messages.TransportMessage;
import com.raldevik.messaging.packagings.NullPackagingProtocol;
import com.raldevik.messaging.packagings.PackagingFactory;
import com.raldevik.messaging.packagings.PackagingProtocol;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.text.TextManager;

import java.util.Map;

public class BasicTransportMessage implements TransportMessage,
        MessageContentOwner, MessagePartListOwner {
    protected String m_messageId;
    private static TextManager errors = Package.errors;
    protected MimeType m_mediaType;
    protected BasicHeaderBag m_headers = new BasicHeaderBag();
    /**
     * Null means not yet looked up; NullPackagingProtocol means looked up and not multipart.
     */
    protected PackagingProtocol m_partProtocol;
    protected MessagePartList m_parts;
    protected MessageContent m_content;

    public String getMessageTypeName() {
        return "BasicTransportMessage";
    }

    public void copyHeadersFrom(TransportMessage other) {
        MessageHeaderIterator iter = other.getMessageHeaders();
        while (iter.next()) {
            addMessageHeader(iter.name(), iter.value());
        }
    }

    /**
     * The part list is attached first and the content set last, so the invalidation that
     * setPartList applies to the old content does not reach the content taken from the other
     * message.
     */
    public void copyBodyFrom(TransportMessage other) throws MessageException {
        if (other.isMultiPart()) {
            setPartList(other.getPartList());
        }
        setMessageContent(other.getMessageContent());
    }

    public MimeType getMediaType() {
        return m_mediaType;
    }

    public void setMediaType(MimeType type) {
        try {
            // isMultiPart may run the protocol lookup and throw, which sends control to the catch
            // below.
            boolean wasMultiPart = isMultiPart();
            m_mediaType = type;
            // if the content-type changed but we were already part of
            // a multi-part message, and the new type is part of a
            // different packaging protocol, clear the cache of parts
            // so that changes to the sub-parts will be ignored.
            if (wasMultiPart) {
                PackagingProtocol newPacking =
                        PackagingFactory.findProtocol(type);
                // Protocols are compared by identity. If the new type maps to no protocol or to a
                // different one, the parts are detached and both caches are reset.
                if (newPacking == null || newPacking != m_partProtocol) {
                    clearPartList();
                }
            } else {
                // the new content type isn't a packaging; the old one might
                // have been - clear the cache to avoid confusion.
                m_parts = null;
                m_partProtocol = null;
            }
        } catch (MessageException me) {
            // if the new type isn't parsable, remember it anyway...
            m_mediaType = type;
            clearPartList();
        }
    }

    public String getMessageId() {
        return m_messageId;
    }

    /**
     * Example: for a message whose type no protocol handles, the first call caches
     * NullPackagingProtocol and returns false. Later calls return false without another lookup
     * until the cache is reset. A non-null part list answers true at once.
     */
    public boolean isMultiPart() throws MessageException {
        if (m_parts != null)
            return true;
        if (m_partProtocol == null) {
            m_partProtocol = PackagingFactory.findProtocol(this);
            if (m_partProtocol == null)
                m_partProtocol = NullPackagingProtocol.INSTANCE;
        }
        return m_partProtocol != NullPackagingProtocol.INSTANCE;
    }

    public MessagePartList getPartList() throws MessageException {
        if (isMultiPart() && m_parts == null) {
            // Unpacking happens once; later calls return the cached list until clearPartList or
            // setPartList replaces it.
            m_parts = m_partProtocol.unpack(this);
        }
        return m_parts;
    }

    public void setPartList(MessagePartList parts) throws MessageException {
        // The previous list is detached and the protocol marked as none, so passing null after a
        // list was set leaves the message single-part without a new lookup.
        if (m_parts != null) {
            m_parts.setParent(null);
            m_partProtocol = NullPackagingProtocol.INSTANCE;
        }

        if (parts != null) {
            parts.setParent(this);
            m_partProtocol = parts.getPackagingProtocol();
        }
        m_parts = parts;
        // Content built before the new parts no longer matches them, so it is marked invalid.
        if (m_content != null) {
            m_content.setInvalid();
        }
    }

    public MessageContent getMessageContent() {
        return m_content;
    }

    public void setMessageContent(MessageContent content) {
        m_content = content;
        // Only cached content is given this message as its owner.
        if (m_content != null && m_content instanceof MessageContentCache) {
            ((MessageContentCache) m_content).setOwner(this);
        }
    }

    public Object getNativeMessage() {
        return null;
    }

    public String getMessageHeader(String name) {
        return m_headers.getMessageHeader(name);
    }

    public void addMessageHeader(String name, String value) {
        m_headers.addMessageHeader(name, value);
    }

    public void setMessageHeader(String name, String value) {
        m_headers.setMessageHeader(name, value);
    }

    public void setMessageHeaders(Map headers) {
        m_headers.setMessageHeaders(headers);
    }

    public MessageHeaderIterator getMessageHeaders() {
        return m_headers.getMessageHeaders();
    }

    public void flushChanges() throws MessageException {
        if (m_parts != null) {
            m_parts.flushChanges();
        }
    }

    public void contentChanged() {
        clearPartList();
    }

    protected void clearPartList() {
        if (m_parts != null) {
            try {
                m_parts.setParent(null);
            } catch (MessageException e) {
                // A failure to detach becomes an unchecked exception with localized text, because
                // contentChanged and setMediaType cannot throw MessageException.
                throw new IllegalStateException(
                        errors.getText("BasicTransport-Illegal-Exception",
                                new Object[]{e.toString()}
                        ));
            }
        }
        m_parts = null;
        m_partProtocol = null;
    }

    public void partListChanged() {
        // throw away the buffered content.
        if (m_content != null)
            m_content.setInvalid();
    }

    /** Add details of this transport message to the supplied formatter. */
    public void dumpProperties(MessageFormatter fmt) {
        MessageUtils.dumpTransportProperties(fmt, this);
    }

    public byte[] calculateBytes() throws MessageConversionException {
        // Only valid after the part list has been unpacked or set; a multipart message whose parts
        // were never requested also throws here.
        if (m_parts == null)
            throw new IllegalStateException(
                    "calculateBytes called on non multi-part message.");
        return m_parts.getPartBytes();
    }

}
