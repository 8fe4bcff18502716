package com.raldevik.messaging.basic;

import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.WebMethod;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.messages.RequestMessage;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

/**
 * A CopyOnWriteRequestMessage is a view of another RequestMessage
 * implementation that inherits assets of that message, but allows
 * the values of certain message properties to be overridden by
 * the view.  The overrides to the message properties are mutable
 * after creation.  A mutable area of the inherited message is
 * copied into the view message; currently two areas can be
 * copied from the inherited message: (1) headers and (2) body.
 * Once an inherited message area is copied the mutable area
 * becomes fixed with respect to the inherited message,
 * and may be changed independently in the view.<p>
 *
 */
public abstract class CopyOnWriteRequestMessage implements RequestMessage {
    /**
     * Both flags start false. Each one becomes true once, after its copy returns, and is never
     * reset.
     */
    protected boolean m_mutableHeaders;
    protected boolean m_mutableBody;
    /**
     * Both fields start as the wrapped message. Setters keep writing through these fields after
     * the copy, so copyHeaders and copyBody must repoint them, or writes reach the wrapped
     * message.
     */
    protected RequestMessage m_headerMessage;
    protected RequestMessage m_bodyMessage;

    protected CopyOnWriteRequestMessage(RequestMessage message) {
        m_headerMessage = message;
        m_bodyMessage = message;
    }

    public String getMessageTypeName() {
        return "CopyOnWriteRequestMessage(" + m_headerMessage.getMessageTypeName() + ")";
    }

    public MimeType getMediaType() {
        return m_headerMessage.getMediaType();
    }

    public void setMediaType(MimeType type) {
        // Every header-area setter copies first. The first write triggers the copy and later
        // writes go straight to the copy.
        maybeCopyHeaders();
        m_headerMessage.setMediaType(type);
    }

    public WebMethod getWebMethod() {
        return m_headerMessage.getWebMethod();
    }

    public void setWebMethod(WebMethod method) {
        maybeCopyHeaders();
        m_headerMessage.setWebMethod(method);
    }

    public String getSoapAction() {
        return m_headerMessage.getSoapAction();
    }

    public void setSoapAction(String action) {
        maybeCopyHeaders();
        m_headerMessage.setSoapAction(action);
    }

    public String getRequestPath() {
        return m_headerMessage.getRequestPath();
    }

    public void setRequestPath(String path) {
        maybeCopyHeaders();
        m_headerMessage.setRequestPath(path);
    }

    public String getRequestUri() {
        return m_headerMessage.getRequestUri();
    }

    public String getMessageId() {
        return m_headerMessage.getMessageId();
    }

    public boolean isMultiPart() throws MessageException {
        return m_bodyMessage.isMultiPart();
    }

    public MessagePartList getPartList() throws MessageException {
        return m_bodyMessage.getPartList();
    }

    public void setPartList(MessagePartList parts) throws MessageException {
        maybeCopyBody();
        m_bodyMessage.setPartList(parts);
    }

    public Object getNativeMessage() {
        return m_bodyMessage.getNativeMessage();
    }

    public String getMessageHeader(String name) {
        return m_headerMessage.getMessageHeader(name);
    }

    public void setMessageHeader(String name, String value) {
        maybeCopyHeaders();
        m_headerMessage.setMessageHeader(name, value);
    }

    public void addMessageHeader(String name, String value) {
        maybeCopyHeaders();
        m_headerMessage.addMessageHeader(name, value);
    }

    public MessageHeaderIterator getMessageHeaders() {
        // Reads never copy. Before the first write they show the wrapped message's current values.
        return m_headerMessage.getMessageHeaders();
    }

    public MessageContent getMessageContent() {
        return m_bodyMessage.getMessageContent();
    }

    protected final void maybeCopyHeaders() {
        // The flag is set only after copyHeaders returns. If copyHeaders throws, the next write
        // retries the copy.
        if (!m_mutableHeaders) {
            copyHeaders();
            m_mutableHeaders = true;
        }
    }

    protected final void maybeCopyBody() throws MessageException {
        if (!m_mutableBody) {
            maybeCopyHeaders(); // code assumes headers also mutable
            // If copyBody throws, headers stay copied but m_mutableBody stays false, so the next
            // body write retries only the body.
            copyBody();
            m_mutableBody = true;
        }
    }

    // This is called when first attempt is made to modify the view headers.
    // Implementations should copy the required header values from the inherited
    // message to the current message view.  Note that ALL the target headers,
    // whether or not they are overridden, should be copied out.
    // Note: this method doesn't have to be implemented as the above approach;
    // it's up to the implementation.  It only has to guarantee that after it
    // returns that the copied items can be changed just like a normal message,
    // without reference to the inherited message.
    protected abstract void copyHeaders();

    // This is called when first attempt is made to modify the message body.
    // Implementations should copy the required body contents from the inherited
    // message to the current message view.
    protected abstract void copyBody() throws MessageException;

    public void dumpProperties(MessageFormatter fmt) {
        MessageUtils.dumpRequestProperties(fmt, this);
    }
}
