/*
 * Wraps a multipart MIME package as a part list whose index 0 is the root part and whose later
 * indexes are attachments, paired with a message object that renders the whole package. Most
 * constructors build the part list from JavaMail body parts, raw headers plus body, a stream, a
 * file or bytes, then call setMessage to wrap it in a new transport message; the Message
 * constructor instead adopts an existing message and its own part list. Root accessors go through
 * getMainPart, while attachment accessors shift the caller's index past the root. Serializing
 * methods flush pending part changes before writing, and most messaging-layer failures are
 * rethrown as JavaMail MessagingException.
 */
package com.raldevik.wsclient;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.basic.BasicTransportMessage;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePart;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.packagings.mime.javamail.JavamailMessagePart;
import com.raldevik.messaging.packagings.mime.javamail.JavamailMessagePartList;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeHelper;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.ByteOutputStream;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xml.DOM;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The implementation class for attachments. A new object is created by parsing an existing serialized form
 * or it can be created from individual parts.
 */
public class Attachments {

    private static boolean _apDoNotTranslate;

    /**
     * Message that owns m_parts and renders the package; getAttachmentBytes and getContentType
     * read it, so it must be set before either is called.
     */
    private Message m_msg;
    /**
     * Part list with the root at index 0 and attachments from index 1, which is why attachment
     * lookups add one and getAttachmentCount subtracts one.
     */
    private JavamailMessagePartList m_parts;
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TE = "Content-Transfer-Encoding";
    private static TextManager errors = Package.errors;
    static final String CT_MULTI = "multipart/related;";
    /**
     * Names used by buildManifest: one ap-prefixed attachments root, one ap:attachment per
     * non-root part, and one ap:header per header, carrying the header name in a name attribute.
     */
    private static final String ATTACHMENTS_LOCAL = "attachments";
    private static final String ATTACHMENT_TAG = "ap:attachment";
    private static final String HEADER_TAG = "ap:header";
    private static final String NAME_TAG = "name";

    /**
     * Creates a copy of the given <code>Attachments</code> instance.
     * @param other The other <code>Attachments</code> instance.
     */
    public static Attachments copy(Attachments other)
            throws MessagingException, IOException {
        // Copies by round trip: the other package is written with its part headers into an
        // in-memory buffer and parsed back, so the copy is built by parsing rather than by sharing
        // the other instance's part list.
        ByteOutputStream bos = new ByteOutputStream();      
        other.writeWithHeaders(bos);
        
        InputStream is = bos.getInputStream();
        return new Attachments(is);
    }

    /**
     * Construct a set of attachments from an array of parts. The parts are gathered into a
     * package.
     *
     * @param contentType Mime header: Content-Type
     * @param attachments array of Mime parts
     */
    public Attachments(String contentType, MimeBodyPart[] attachments)
            throws MessagingException, IOException {
        try {
            // MessageException from building the package is wrapped as a MessagingException,
            // keeping it as the cause.
            m_parts = JavamailMessagePartList.create(contentType, attachments);
            // Must follow the part list assignment, since setMessage attaches m_parts to the new
            // message.
            setMessage();
        } catch (MessageException ex) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception"), ex);
        }
    }

    /**
     * Create attachments from headers and body. This provides a route for the headers
     * and body coming over the transport independently to be turned into an
     * <code>Attachments</code> instance.
     *
     * @param headers
     * @param body
     */
    public Attachments(InternetHeaders headers, byte[] body)
            throws IOException, MessagingException {
        try {
            // InternetHeaders joins all Content-Type values with the given delimiter and returns
            // null when there is none, which the following check handles.
            String hdr = headers.getHeader(CONTENT_TYPE, ";");
            // add quotes to type parameter if they aren't there
            if (hdr != null) {
                int tSize = "type=".length();
                int index = hdr.indexOf("type=");
                if (index != -1) {
                    // Only the first "type=" is examined. Example: multipart/related;
                    // type=text/xml; boundary=b becomes multipart/related; type="text/xml";
                    // boundary=b, and a value already starting with a quote is left as it is.
                    if (hdr.charAt(index + tSize) != '\"') {
                        int end = hdr.indexOf(";", index);
                        // With no later semicolon the type value runs to the end, so the closing
                        // quote is appended after the whole header.
                        if (end == -1) {
                            end = hdr.length();
                        }
                        String newVal = hdr.substring(0, index + tSize) + "\"" +
                                hdr.substring(index + tSize, end) + "\"" + hdr.substring(end);
                        headers.setHeader(CONTENT_TYPE, newVal);
                    }
                }
            }

            // The rewritten headers and the body form one body part, which the part list then
            // parses into root and attachments.
            MimeBodyPart part = new MimeBodyPart(headers, body);
            m_parts = JavamailMessagePartList.create(part);
            setMessage();
        } catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception"), e);
        }
    }

    /**
     * Create attachments from a stream.
     * @param stream
     */
    public Attachments(InputStream stream)
            throws IOException, MessagingException {
        try {
            m_parts = JavamailMessagePartList.create(stream);
            setMessage();
        } catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception"), e);
        }
    }

    /**
     * Create attachments from a file.
     */
    public Attachments(String fileName)
            throws IOException, MessagingException {
        this(new File(fileName));
    }

    /**
     * Create attachments from a file.
     */
    public Attachments(File fileName)
            throws IOException, MessagingException {
        // The whole file is read into memory before parsing, so memory use grows with file size.
        this(Files.readAllBytes(fileName.toPath()));
    }

    /**
     * Create attachments from an array of bytes.
     */
    public Attachments(byte[] bytes)
            throws IOException, MessagingException {
        this(new ByteArrayInputStream(bytes));
    }
    
    /**
     * This is for internal use only.
     */
    public Attachments(Message msg) throws MessageException
    {
        // Rejects null, non-multipart, part-list-less and non-JavaMail part lists with
        // IllegalArgumentException; the last case names the actual list class.
        if (msg == null) throw new IllegalArgumentException(errors.getText("Attachments-Illegal-Exception"));
        if (!msg.isMultiPart()) 
            throw new IllegalArgumentException(errors.getText("Attachments-Illegal-Exception2"));
        MessagePartList partList = msg.getPartList();
        if (partList == null) throw new IllegalArgumentException(errors.getText("Attachments-Illegal-Exception3"));
        if (partList instanceof JavamailMessagePartList) {
            // Adopts the caller's message and its part list as they are, without calling
            // setMessage, so changes made through this object change that message too.
            m_msg = msg;
            m_parts = (JavamailMessagePartList) partList;
        } else {
            throw new IllegalArgumentException(errors.getText("Attachments-Illegal-Exception4", new Object[]{partList.getClass().getName()}));
        }
    }
    
    // this must be called when m_parts is initialized
    private void setMessage() throws MessagingException
    {
        try {
            // Builds a fresh transport message holding m_parts as its part list;
            // getAttachmentBytes later asks it to flush and return byte content.
            BasicTransportMessage msg = new BasicTransportMessage();
            msg.setMessageContent(new BytesMessageContentCache(msg));
            msg.setPartList(m_parts);
            m_msg = msg;
        }
        catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception2"), e);
        }
    }
    
    private MessagePart getMainPart() throws MessagingException
    {
        try {
            // An empty part list has no root, so it fails here instead of at getPart; every root
            // accessor relies on this check.
            if (m_parts.size() <= 0) 
                throw new MessagingException(errors.getText("Attachments-Messaging-Exception3"));
            return m_parts.getPart(0);
        }
        catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception4"), e);
        }
    }

    /**
     * Root part as a stream of bytes.
     */
    public InputStream getMainInputStream()
            throws IOException, MessagingException
    {
        MessagePart mp = getMainPart();
        try {
            MessageContent mc = mp.getMessageContent();
            // A root part without content raises MessagingException rather than returning an empty
            // stream.
            if (!mc.hasContent()) 
                throw new MessagingException(errors.getText("Attachments-Messaging-Exception5"));
            byte[] bytes = mc.getBytesContent();
            return new ByteArrayInputStream(bytes);
        }
        catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception6"), e);
        }
    }

    /**
     * The mime type for the root content.
     */
    public String getMainContentType() throws IOException, MessagingException
    {
        MessagePart mp = getMainPart();
        return MessageUtils.getMediaTypeString(mp);
    }

    /**
     * Write complete serialized form of the attachments.
     */
    public void writeTo(OutputStream out)
            throws IOException, MessagingException {
        // Writes the package bytes from the message content, whereas writeWithHeaders writes the
        // raw MIME of the parts themselves.
        byte[] content = getAttachmentBytes();
        out.write(content, 0, content.length);
    }
    
    public byte[] getAttachmentBytes() throws MessagingException
    {
        try {
            // Flushing first makes pending part edits, such as a replaced root, show up in the
            // returned bytes.
            m_msg.flushChanges();
            MessageContent mc = m_msg.getMessageContent();
            return mc.getBytesContent();
        }
        catch (MessageException ex) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception7"), ex);
        }
    }

    /**
     * The mime type for the package.
     */
    public String getContentType() throws MessagingException {
        return MessageUtils.getMediaTypeString(m_msg);
    }

    /**
     * Write serialized form including the MIME headers of the parts.
     */
    public void writeWithHeaders(OutputStream out)
            throws IOException, MessagingException {
        try {
            // Same ordering rule: pending part changes are flushed so the raw MIME reflects them.
            m_parts.flushChanges();
            m_parts.writeRawMime(out);
        }
        catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception8"), e);
        }
    }

    /**
     * Serialization of the attachments. This is intended for debugging so
     * exceptions are caught and turned into text.
     */
    public String toString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeWithHeaders(bytes);
            // Bytes are decoded with the platform default character set.
            return bytes.toString();
        }
        catch (ThreadDeath ex) {
            // ThreadDeath is rethrown so a stopped thread is not swallowed; every other Throwable
            // becomes the returned text.
            throw ex;  // exceptions here are for debugging, so let pass if stopped
        }
        catch (Throwable t) {
            return "Exception writing attachments " + t;
        }
    }

    /**
     * Replace the root part with a document instance.
     *
     * @param newRoot document for the new root
     */
    public void setRootPart(DocumentInstance newRoot)
            throws MessagingException, IOException {
        try {
            MessagePart mp = getMainPart();
            MessageContent mc = mp.getMessageContent();
            // The document replaces the root content first, because the media type and header
            // updates below depend on the new encoding and size.
            mc.setDocumentContent(newRoot);

            // xop types carry their own external encoding; other roots
            // become text/xml with the document's encoding.
            MimeType mediaType = mp.getMediaType();
            String encoding = newRoot.getEncoding();
            if (MimeHelper.isXop(mediaType)) {
                MessageUtils.updateExternalEncoding(mediaType, encoding);

            } else {
                mp.setMediaType(
                        MessageUtils.createMediaTypeFrom("text/xml",
                        encoding));
            }
            // Headers are set after the content change, so Content-Length is the new byte size; a
            // root serializing to 512 bytes gets Content-Length 512.
            mp.setMessageHeader(CONTENT_TE, "8bit");
            mp.setMessageHeader(CONTENT_LENGTH, Integer.toString(mc.getBytesSize()));
        }
        catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception9"), e);
        }
    }

    public void setRootPart(byte[] content, String encoding)
            throws MessagingException, IOException {
        try {
            MessagePart mp = getMainPart();
            MessageContent mc = mp.getMessageContent();
            // Replaces only the content and the encoding parameter of the existing media type;
            // unlike the document version, no media type is replaced and no transfer encoding or
            // length header is set.
            mc.setBytesContent(content);
            MimeType mt = mp.getMediaType();
            MessageUtils.updateExternalEncoding(mt, encoding);
        } catch (MessageConversionException e) {
            // convert to old exception classes
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception9"), e);
        }
    }
    
    /**
     * The native MIME body part of the root part.
     */
    public MimeBodyPart getRootPart()
    {
        try {
            // A MessagingException, for example from an empty part list, becomes
            // IllegalStateException because this method declares no checked exceptions.
            JavamailMessagePart mp = (JavamailMessagePart) getMainPart();
            return mp.getNativeMimeBodyPart();
        }
        catch (MessagingException e) {
            throw new IllegalStateException(errors.getText("Attachments-Illegal-Exception5", new Object[]{e}));
        }
    }

    /**
     * Convenience: Get the root part as a document instance.
     *
     * @return document instance for the root part
     */
    public DocumentInstance getRootPartDocument()
            throws MessagingException, IOException, SAXException {
        try {
            MessagePart mp = getMainPart();
            MessageContent mc = mp.getMessageContent();
            // A conversion failure becomes a MessagingException whose text includes the original
            // exception, but it is not chained as the cause.
            return mc.getDocumentContent();
        } catch (MessageConversionException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception10", new Object[]{e}));
        }
    }
    
    
    public byte[] getRootPartBytes() throws MessagingException, IOException
    {
        
        try {
            MessagePart mp = getMainPart();
            MessageContent mc = mp.getMessageContent();
            return mc.getBytesContent();
        } catch (MessageConversionException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception10", new Object[]{e}));
        }
    }

    public String getRootPartEncoding() throws MessagingException, IOException {
        MessagePart mp = getMainPart();
        // The encoding is read from the root part's media type rather than from its content.
        return MessageUtils.readExternalEncoding(mp);
    }
    
    /**
     * The number of attachment MIME body parts.
     */
    public int getAttachmentCount() {
        // Excludes the root part: three parts give two attachments, and an empty list gives -1.
        return m_parts.size() - 1;
    }
    
    public MimeBodyPart getBodyPart(int index) throws MessagingException
    {
        try {
            // Attachment index 0 maps to part 1, index 2 to part 3; on failure the index is
            // reported but the original exception is not chained.
            JavamailMessagePart jmp = (JavamailMessagePart) m_parts.getPart(index + 1); // skip over root
            return jmp.getNativeMimeBodyPart();
        }
        catch (MessageException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception11", new Object[]{ new Integer(index)}));
        }
    }

    public MimeBodyPart getBodyPart(String cid) throws MessagingException {
        // Lookup is by Content-ID across the part list; no match raises MessagingException naming
        // the id.
        JavamailMessagePart mp = (JavamailMessagePart) m_parts.getPartByContentId(cid);
        if (mp == null) throw new MessagingException(errors.getText("Attachments-Messaging-Exception12", new Object[]{cid}));
        return mp.getNativeMimeBodyPart();
    }
    
    /**
     * Get an InputStream for a specific attachment body part.
     */
    public InputStream getContentInputStream(int index)
            throws MessagingException, IOException {
        BodyPart part;
        part = getBodyPart(index);
        // JavaMail returns the content decoded from its transfer encoding, without the part
        // headers.
        return part.getInputStream();
    }

    public InputStream getContentInputStream(String cid)
            throws MessagingException, IOException {
        BodyPart part = getBodyPart(cid);
        return part.getInputStream();
    }

    /**
     * Return a list of the attachment content id's for each attachment that matches
     * the provided MIME type. This will match the full type hierarchy. Simple examples:
     *    - image/jpeg matches only image/jpeg
     *    - image/* matches all image types.
     */
    public java.util.List getContentID(String mimeType)
            throws MessagingException {
        List retValue = new ArrayList();
        MimeType test;
        try {
            test = new MimeType(mimeType);
        } catch (MimeTypeFormatException e) {
            throw new MessagingException(errors.getText("Attachments-Messaging-Exception13", new Object[]{mimeType}));
        }
        String majorType = test.getType();
        String minorType = test.getSubType();
        if (minorType.equals("*")) minorType = null;

        int imax = m_parts.size();
        // Starts at 1 so the root part is never matched.
        for (int i = 1; i < imax; i++) {
            MessagePart mp;
            try {
                mp = m_parts.getPart(i);
            }
            catch (MessageException e) {
                throw new MessagingException(errors.getText("Attachments-Messaging-Exception14", new Object[]{new Integer(i)}));
            }
            MimeType mt = mp.getMediaType();
            // match extracted parts
            if (majorType.equals(mt.getType())) {
                // Comparison uses equals, so types must match case exactly.
                if ((minorType == null) || minorType.equals(mt.getSubType())) {
                    // Each match is returned with a "cid:" prefix; a part whose content id is abc
                    // yields cid:abc.
                    String cid = "cid:" + mp.getContentId();
                    retValue.add(cid);
                }
            }
        }
        return retValue;
    }

    /**
     * Stringified serialized form of the body part, converted to text
     * using the default character set encoding.
     */
    public String getBodyString(int index)
            throws MessagingException, IOException {
        BodyPart part = getBodyPart(index);
        ByteArrayOutputStream outStrm = new ByteArrayOutputStream();
        // Unlike getContentString, writeTo writes the part headers as well as its content, decoded
        // with the default character set.
        part.writeTo(outStrm);
        return outStrm.toString();
    }

    public String getBodyString(String cid) throws MessagingException, IOException {
        BodyPart part = getBodyPart(cid);
        ByteArrayOutputStream outStrm = new ByteArrayOutputStream();
        part.writeTo(outStrm);
        return outStrm.toString();
    }

    /**
     * String containing the attachment content, converted to text
     * using the default character set encoding.
     */
    public String getContentString(int index)
            throws MessagingException, IOException {
        ByteArrayOutputStream outStrm = new ByteArrayOutputStream();
        InputStream inStrm = getContentInputStream(index);
        // Copies the decoded attachment content in 1024-byte chunks until read returns -1, then
        // decodes it with the default character set.
        byte[] buf = new byte[1024];
        int len;
        while ((len = inStrm.read(buf)) != -1) {
            outStrm.write(buf, 0, len);
        }
        inStrm.close();
        outStrm.close();
        return outStrm.toString();
    }

    public String getContentString(String cid)
            throws MessagingException, IOException {
        ByteArrayOutputStream outStrm = new ByteArrayOutputStream();
        InputStream inStrm;
        inStrm = getContentInputStream(cid);
        byte[] buf = new byte[1024];
        int len;
        while ((len = inStrm.read(buf)) != -1) {
            outStrm.write(buf, 0, len);
        }
        inStrm.close();
        outStrm.close();
        return outStrm.toString();
    }
    
    public DocumentInstance buildManifest()
    {
        Document doc = DocumentInstanceFactory.newDocument();
        Element root = DOM.createElementWithNamespaceDecl(doc, "http://namespace.vendor.example/amf", "ap",  ATTACHMENTS_LOCAL);
        // The root element declares the namespace with prefix ap, so the prefixed child elements
        // below resolve against it.
        doc.appendChild(root);
        
        try {
            int imax = m_parts.size();
            // Only attachments are listed; each part becomes one attachment element with its
            // headers as children in iteration order.
            for (int i = 1; i < imax; i++) {
                MessagePart mp = m_parts.getPart(i);
                Element attachElm = doc.createElementNS("http://namespace.vendor.example/amf", ATTACHMENT_TAG);
                root.appendChild(attachElm);

                for (MessageHeaderIterator iter = mp.getMessageHeaders(); iter.next();) {
                    Element hdrElm = doc.createElementNS("http://namespace.vendor.example/amf", HEADER_TAG);
                    hdrElm.setAttribute(NAME_TAG, iter.name());
                    hdrElm.appendChild(doc.createTextNode(iter.value()));
                    attachElm.appendChild(hdrElm);
                }
            }
        }
        catch (MessageException e) {
            // A failure stops the loop and appends the error text to the root, so a partial
            // manifest is still returned.
            root.appendChild(doc.createTextNode("Exception creating manifest:" + e));
        }
        return DocumentInstanceFactory.create(doc, false);
    }

    public MessagePartList getPartList()
    {
        // Returns the field itself, so changes made through the returned list affect this object's
        // serialized output.
        return m_parts;
    }
}
