/*
 * Presents a .NET MTOM body as a list holding one part, the root XML document, with the binary
 * parts already folded into it by MtomUtils.parseMtom. The static match methods decide whether a
 * media type is multipart/related with an application/xop+xml type parameter. The create factories
 * parse message content, a file or a stream, and wrap any failure as MessageFormatException. The
 * part reports content changes through partChanged, which sets a flag that flushChanges acts on.
 * Creating, adding, inserting or removing parts is refused; only index 0 can be replaced.
 */
package com.raldevik.messaging.packagings.mtom.dotnet;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessagePart;
import com.raldevik.messaging.messages.MessagePartListOwner;
import com.raldevik.messaging.packagings.PackagingFactory;
import com.raldevik.messaging.packagings.PackagingProtocol;
import com.raldevik.messaging.packagings.mtom.MtomMessagePartList;
import com.raldevik.messaging.packagings.mtom.MtomUtils;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.mail.MessagingException;

import org.w3c.dom.Document;

/**
 *  MessagePartList Implementation for .NET MTOM messages this consist of a single part with various attachments.
 */
public class DotNetMtomMessagePartList implements MtomMessagePartList {

    /**
     * The only part; every constructor either sets it or throws, so it becomes null only through
     * setPart.
     */
    private DotNetMtomMessagePart m_part;
    private MessagePartListOwner m_parent;
    /**
     * Set by partChanged and read by flushChanges.
     */
    private boolean mustRecalc;


    public static boolean match(Message msg) {
        MimeType mt = msg.getMediaType();
        return  match(mt);
    }

    /**
     * Example: multipart/related; type="application/xop+xml" matches, while multipart/related;
     * type="text/xml" and multipart/mixed do not. Any exception while parsing the type parameter
     * gives false.
     */
    public static boolean match( MimeType mt ) {
        if (    !MimeType.isType(mt, "multipart") ||
                !MimeType.isSubType(mt, "related") ) {
            return false;    // not multipart/related
        } else {
            try {
                final MimeType typeParam = new MimeType(mt.getParam("type"));
                return (MimeType.isType(typeParam, "application") &&
                        MimeType.isSubType (typeParam, "xop+xml"));
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Reads the whole body as bytes and parses it with the message's media type, whose boundary
     * and start parameters pick out the root part. A message without content is rejected with
     * IllegalArgumentException before parsing; parse errors become MessageFormatException.
     */
    public static DotNetMtomMessagePartList create( Message msg) throws MessageException {
        MessageContent content = msg.getMessageContent();
        String mediaType = msg.getMediaType().toString();

        if ( ! content.hasContent()) {
            throw new IllegalArgumentException("Message has no content");
        }

        byte[] body = content.getBytesContent();

        try {
            return new DotNetMtomMessagePartList(mediaType, body);
        } catch (Exception ex) {
            throw new MessageFormatException("Error parsing message", ex);
        }
    }

    // factory method
    public static DotNetMtomMessagePartList create( File f, String rootContentType ) throws MessageException {
        // The file stream is closed when parsing ends, whether it succeeds or fails.
        try (FileInputStream fis = new FileInputStream( f )) {
            return new DotNetMtomMessagePartList(rootContentType, fis);
        } catch (Exception ex) {
            throw new MessageFormatException("Error parsing message", ex);
        }
    }

    // factory method
    public static DotNetMtomMessagePartList create( InputStream in, String rootContentType ) throws MessageException {
        // Unlike the File variant, the stream is left open for the caller to close.
        try {
            return new DotNetMtomMessagePartList(rootContentType, in);
        } catch (Exception ex) {
            throw new MessageFormatException("Error parsing message", ex);
        }
    }


    /**
     * Wraps an existing DOM directly, with no MTOM parsing, so no xop:Include is resolved on this
     * path.
     */
    public DotNetMtomMessagePartList(String rootContentType,  Document doc) throws MessagingException {
        try {
            DocumentInstance di = DocumentInstanceFactory.create(doc, false);
            m_part = new DotNetMtomMessagePart(this, rootContentType,  di);
        } catch( Exception e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public DotNetMtomMessagePartList(String rootContentType,  byte[] bytes) throws MessagingException {
        try {
            m_part = buildRootPart(rootContentType,  new ByteArrayInputStream( bytes ));
        } catch( Exception e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }


    public DotNetMtomMessagePartList(String rootContentType,  InputStream strm ) throws MessagingException {
        try {
            m_part = buildRootPart(rootContentType,  strm);
        } catch( Exception e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Parses the package into one document, each xop:Include replaced by the base64 content of its
     * part, then wraps it as the root part owned by this list.
     */
    private DotNetMtomMessagePart buildRootPart( String rootContentType,  InputStream strm ) throws Exception {
        DocumentInstance doc = MtomUtils.parseMtom(rootContentType, strm);
        return new DotNetMtomMessagePart(this, rootContentType,  doc);
    }


    public MessagePartListOwner getParent() {
        return m_parent;
    }

    public void setParent(MessagePartListOwner newParent ) throws MessageException  {
        m_parent = newParent;
    }

    /**
     * Acts only when a change was flagged. The result of calculateBytes is dropped here;
     * getPartBytes reads the bytes from the part's content afterwards.
     */
    public void flushChanges() throws MessageException {
        if (m_part != null) {
            if( mustRecalc) {
                m_part.calculateBytes();
            }
        }
    }

    void partChanged() {
        mustRecalc = true;
    }

    /**
     * Either 0 or 1, since the list never holds more than one part.
     */
    public int size() {
        return m_part == null ? 0 :1;
    }

    public MessagePart getPart(int partNumber) throws MessageException {
        return partNumber == 0 ? m_part : null;
    }

    /**
     * Matches only when the part's content id has been set and equals the given id exactly.
     */
    public MessagePart getPartByContentId( String contentId ) {
        return m_part != null && contentId.equals( m_part.getContentId()) ? m_part : null;
    }

    public MessagePart createPart() throws MessageException {
        throw new UnsupportedOperationException();
    }


    public void addPart( MessagePart part) throws MessageException {
        throw new UnsupportedOperationException();
    }


    public void insertPart(int partNumber,  MessagePart part)
            throws MessageException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Only index 0 is accepted, and any other index is silently ignored. Because of the cast, a
     * part of another class fails with ClassCastException.
     */
    public void setPart(int partNumber,  MessagePart part)
            throws MessageException
    {
        if (partNumber == 0) {
            m_part = (DotNetMtomMessagePart) part;
        }
    }

    public void removePart(int partNumber) throws MessageException {
        throw new UnsupportedOperationException();
    }

    public void dumpParts( MessageFormatter fmt) {
        if (m_part != null) {
            fmt.message(m_part);
        }
    }

    /**
     * Flushes first, turning a MessageException into a MessageConversionException, then returns
     * the part's content bytes, or null when there is no part.
     */
    public byte[] getPartBytes() throws MessageConversionException {
        try { flushChanges(); } catch( MessageException e) { throw new MessageConversionException( e.getMessage(), e); }
        return m_part == null ? null : m_part.getMessageContent().getBytesContent();
    }

    /**
     * Looks up the protocol registered under the MTOM name, which DotNetMtomPackagingProtocol
     * registers during initialize.
     */
    public PackagingProtocol getPackagingProtocol() {
        return PackagingFactory.findProtocolByName( DotNetMtomPackagingProtocol.NAME);
    }

}
