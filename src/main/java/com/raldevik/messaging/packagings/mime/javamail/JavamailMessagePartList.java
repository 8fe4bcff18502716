/*
 * Wraps a multipart MIME body, held as a JavaMail MimeBodyPart whose content is a MimeMultipart,
 * and exposes its subparts as an ordered list of JavamailMessagePart objects. A list can be built
 * from a message's headers and content bytes, a file, a stream, an existing body part, or empty
 * with a chosen subtype. Edits change only the m_parts list, clear or flag cached state and notify
 * the parent owner. flushChanges later rebuilds or patches the MimeMultipart from that list and
 * re-serializes it into the bytes returned by getPartBytes. flushChanges does nothing until a
 * parent has been set with setParent, which also pushes this list's Content-Type to that parent.
 */
package com.raldevik.messaging.packagings.mime.javamail;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePart;
import com.raldevik.messaging.messages.MessagePartListOwner;
import com.raldevik.messaging.packagings.PackagingFactory;
import com.raldevik.messaging.packagings.PackagingProtocol;
import com.raldevik.messaging.packagings.mime.MimeMessage;
import com.raldevik.messaging.packagings.mime.MimeMessagePartList;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.Assert;
import com.raldevik.util.text.TextManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.MultipartDataSource;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class JavamailMessagePartList
    implements MimeMessagePartList
{
    /**
     * Subtype given to the empty MimeMultipart that create(String, MimeBodyPart[]) builds its
     * result on.
     */
    public static final String RELATED = "related";

    /**
     * Same test as the MimeType overload, applied to the message's media type; the packaging
     * protocol uses both overloads to decide whether it claims a message or type.
     */
    public static boolean match(Message msg)
    {
        MimeType mt = msg.getMediaType();
        return match(mt);
    }
    
    public static boolean match(MimeType type)
    {
        return MimeType.isType(type, "multipart");
    }

    /**
     * Rebuilds a complete MIME entity from the message's headers and raw body bytes, then lets the
     * package-private constructor split it into subparts. Parse failures in JavaMail come out as
     * MessageFormatException through parseFailure.
     */
    public static JavamailMessagePartList create(Message msg) throws MessageException
    {
        MessageContent content = msg.getMessageContent();
        // A message without content is rejected before any parsing, with an unchecked
        // IllegalArgumentException rather than a MessageException.
        if (!content.hasContent())
        {
            throw new IllegalArgumentException(errors.getText("Javamail-Illgal-Exception3")); 
        }
        InternetHeaders ih = new InternetHeaders();
        byte[] body = content.getBytesContent();

        // For a MIME message every MIME header is copied in order, so the Content-Type keeps the
        // boundary parameter that JavaMail needs to find the part separators in the body.
        if (msg instanceof MimeMessage)
        {
            MimeMessage mmsg = (MimeMessage)msg;
            MessageHeaderIterator iter = mmsg.getMimeHeaders();
            while (iter.next())
            {
                ih.addHeader(iter.name(), iter.value());
            }
        }
        else
        {
            MimeType mt = msg.getMediaType();
            // Any other message contributes only its Content-Type, taken from its media type.
            JavamailUtils.setContentType(ih, mt);
        }

        try
        {
            // Headers plus body form one body part; the constructor below then requires its
            // content to be a MimeMultipart.
            MimeBodyPart part = new MimeBodyPart(ih, body);
            return new JavamailMessagePartList(part);
        }
        catch (MessagingException e)
        {
            throw JavamailUtils.parseFailure(e);
        }
    }

    /**
     * Opens the file, parses it with the stream overload and closes the stream in finally. A file
     * that is missing or cannot be opened becomes a MessageException carrying its path; parse
     * errors from the stream overload pass through unchanged.
     */
    public static JavamailMessagePartList create(File f) throws MessageException
    {
        try
        {
            FileInputStream fis = new FileInputStream(f);
            try
            {
                return create(fis);
            }
            finally
            {
                // Close errors are swallowed so they cannot replace the returned list or the parse
                // exception already in flight.
                try { fis.close(); } catch (IOException e) {}
            }
        }
        catch (FileNotFoundException e)
        {
            throw new MessageException(
                9,
                0x10000000,
                errors.getText("Javamail-Message-Exception2", new Object[]{f.getPath()}),
                e);
        }
    }

    /**
     * JavaMail reads the stream as a whole entity, headers first and then the body, so the stream
     * must begin with the Content-Type header that names the multipart boundary.
     */
    public static JavamailMessagePartList create(InputStream in) throws MessageException
    {
        try
        {
            MimeBodyPart body = new MimeBodyPart(in);
            return new JavamailMessagePartList(body);
        }
        catch (MessagingException e)
        {
            throw JavamailUtils.parseFailure(e);
        }
    }

    /**
     * Creates an empty list whose MimeMultipart has the given subtype and a boundary generated by
     * JavaMail; the multipart is installed as the outer body's content straight away.
     */
    public JavamailMessagePartList(String subType) 
    {
        try
        {
            m_mimeBody = new MimeBodyPart();
            m_mimeParts = new MimeMultipart(subType);
            m_mimeBody.setContent(m_mimeParts);
            m_parts = new ArrayList();
        }
        catch (MessagingException e)
        {
            JavamailUtils.failure(e);
        }
    }

    /**
     * Creates an empty list whose multipart uses the caller's Content-Type string verbatim,
     * boundary included. The Void argument is never read; it only gives this constructor a
     * signature distinct from the one-String form.
     */
    public JavamailMessagePartList(final String msgMimeType, Void v) 
    {
        try
        {
            m_mimeBody = new MimeBodyPart();
            
            // Because the source is a MultipartDataSource, JavaMail takes the part count and
            // Content-Type from it instead of parsing bytes, so the multipart starts with zero
            // parts.
            m_mimeParts = new MimeMultipart(new MultipartDataSource()
            {
                public BodyPart getBodyPart(int index) throws MessagingException
                {
                    // getCount reports zero, so no part index is ever valid here.
                    throw new ArrayIndexOutOfBoundsException("No parts defined yet.");
                }
            
                public int getCount()
                {
                    return 0;
                }
            
                public String getContentType()
                {
                    // Use the Content-Type given to the constructor.
                    return msgMimeType;
                }
            
                // No bytes are ever parsed from this source; the streams exist only to satisfy the
                // DataSource contract.
                public InputStream getInputStream() throws IOException
                {
                    return new ByteArrayInputStream(new byte[0]);
                }
            
                public String getName()
                {
                    return "";
                }
            
                public OutputStream getOutputStream() throws IOException
                {
                    return new ByteArrayOutputStream(0);
                }
            });
            
            m_mimeBody.setContent(m_mimeParts);
            m_parts = new ArrayList();
        }
        catch (MessagingException e)
        {
            JavamailUtils.failure(e);
        }
    }

    /**
     * Wraps an existing body part whose content must already be a MimeMultipart; anything else,
     * such as a text/plain part, ends in IllegalStateException. Each subpart is wrapped with this
     * list as its owner, in the multipart's order. IOException is reported through readFailure and
     * MessagingException through parseFailure.
     */
    JavamailMessagePartList(MimeBodyPart body) throws MessageException
    {
        try
        {
            Object content = body.getContent();
            if (!(content instanceof MimeMultipart))
            {
                throw new IllegalStateException();
            }

            m_mimeBody = body;
            m_mimeParts = (MimeMultipart)content;
            int count = m_mimeParts.getCount();
            m_parts = new ArrayList(count);
            for (int i = 0; i < count; i++)
            {
                MimeBodyPart p = (MimeBodyPart)m_mimeParts.getBodyPart(i);
                // Inserting at index i is the same as appending here, since i counts up from zero.
                m_parts.add(i, new JavamailMessagePart(this, p));
            }
        }
        catch (IOException e)
        {
            throw JavamailUtils.readFailure(e);
        }
        catch (MessagingException e)
        {
            throw JavamailUtils.parseFailure(e);
        }
    }
    
    public MessagePartListOwner getParent()
    {
        return m_parent;
    }

    /**
     * Stores the owner; a null owner only detaches the list. Otherwise the parent's current media
     * type and this list's Content-Type go through MimeType.reuseOrDefault, and the result is
     * stored back on the parent. The merged type from m_outMediaType takes priority over the
     * multipart's own. An unparseable type surfaces as IllegalStateException, not
     * MessageException.
     */
    public void setParent(MessagePartListOwner parent) throws MessageException
    {
        m_parent = parent;
        if (parent == null)
        {
            return;
        }

        // Tell the parent what its Content-Type is.
        String ct = (m_outMediaType != null) ? m_outMediaType : m_mimeParts.getContentType();
        try
        {
            MimeType mt = m_parent.getMediaType();
            mt = MimeType.reuseOrDefault(mt, ct);
            m_parent.setMediaType(mt);
        }
        catch (MimeTypeFormatException e)
        {
            throw new IllegalStateException(
                errors.getText("Javamail-Illgal-Exception4", new Object[]{ct, e}));
        }
    }
    
    /**
     * Brings the MimeMultipart and the cached bytes in line with m_parts, and does nothing while
     * no parent is set. If the bytes were cleared by a structural edit, the multipart is emptied
     * and refilled from every part. If the bytes were still cached and only part contents changed,
     * just the changed parts are swapped in place. Either path then re-serializes the multipart
     * and updates Content-Length.
     */
    public void flushChanges() throws MessageException
    {
        if (m_parent == null)
        {
            return;
        }

        boolean computeBytes = false;
        if (m_mimeBodyBytes == null)
        {
            // If we don't have any bytes for the MimeBody, then create them,
            // since we must have them to refresh the part's contents.
            computeBytes = true;

            // Refresh the MimePart's contents. 
            String ct = null;
            try
            {
                // Counting down from the last index keeps removals from shifting parts not yet
                // visited; with three parts, indexes 2, 1 and 0 are removed in that order.
                int existing = m_mimeParts.getCount();
                while (--existing >= 0)
                {
                    m_mimeParts.removeBodyPart(existing);
                }

                int imax = m_parts.size();
                for (int i = 0; i < imax; i++)
                {
                    JavamailMessagePart mmp = (JavamailMessagePart)m_parts.get(i);
                    // Each part is flushed before its m_part is added, so the multipart receives
                    // the part's latest edits.
                    mmp.flushChanges();
                    m_mimeParts.addBodyPart(mmp.m_part);
                }
                // Clearing the flag here skips the second phase, since every part has just been
                // flushed.
                m_partsChanged = false;
                ct = (m_outMediaType != null) ? m_outMediaType : m_mimeParts.getContentType();
                m_mimeBody.setContent(m_mimeParts);
                // Setting a Multipart as content makes JavaMail rewrite Content-Type from the
                // multipart, so the chosen type, possibly the merged one from m_outMediaType, is
                // applied afterwards.
                JavamailUtils.setContentType(m_mimeBody, ct);
            }
            catch (MessagingException e)
            {
                throw new MessageException(9,
                       0x10000000,
                       "Failed to write MIME part changes.",
                       e);
            }
        }

        // Reached with the flag set only when the bytes were cached on entry, because the full
        // rebuild above clears it.
        if (m_partsChanged)
        {
            try
            {
                // Update any of the parts that have changed, but don't refresh
                // the bytes; that condition must have been already handled.
                int imax = m_parts.size();
                for (int i = 0; i < imax; i++)
                {
                    JavamailMessagePart mmp = (JavamailMessagePart)m_parts.get(i);
                    if (mmp.hasChanged())
                    {
                        computeBytes = true; // Now, we do need to recompute bytes
                        mmp.flushChanges();
                        // Removing and re-adding at the same index keeps the order; if part 1 of 3
                        // changed, it comes out of slot 1 and goes back into slot 1.
                        m_mimeParts.removeBodyPart(i);
                        m_mimeParts.addBodyPart(mmp.m_part, i);
                    }
                }
            }
            catch (MessagingException e)
            {
                throw new MessageException(9,
                       0x10000000,
                       "Failed to update MIME part.",
                       e);
            }
            // The flag is cleared even when no part reports a change; computeBytes then stays
            // false and the cached bytes are kept.
            m_partsChanged = false;
        }

        // Only the multipart body is written, with its boundaries and subparts but not the outer
        // headers, and its byte count becomes the outer part's Content-Length.
        if (computeBytes)
        {
            // Even if we already have bytes, we need to do it again since a part changed.
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                m_mimeParts.writeTo(baos);
                JavamailUtils.setContentLength(m_mimeBody, baos.size());
                m_mimeBodyBytes = baos.toByteArray();
            }
            catch (IOException e)
            {
                throw new MessageException(9,
                       0x10000000,
                       errors.getText("Javamail-Message-Exception3"),
                       e);
            }
            catch (MessagingException e)
            {
                throw new MessageException(9,
                       0x10000000,
                       errors.getText("Javamail-Message-Exception3"),
                       e);
            }
        }

        // Bytes are either cached on entry or computed above on each path that reaches here.
        Assert.isNotNull(m_mimeBodyBytes, "mime body bytes");
    }

    public int size()
    {
        return m_parts.size();
    }
    
    /**
     * An index outside 0 to size()-1 raises ArrayList's IndexOutOfBoundsException.
     */
    public MessagePart getPart(int partNumber) throws MessageException
    {
        return (JavamailMessagePart)m_parts.get(partNumber);
    }
    
    /**
     * A leading "cid:" is removed, so "cid:abc" is looked up as "abc". The check is
     * case-sensitive, so "CID:abc" is compared as given. The first part whose Content-ID equals
     * the key exactly wins, and null is returned when none does.
     */
    public MessagePart getPartByContentId(String contentId)
    {
        if (contentId == null)
        {
            throw new NullPointerException(errors.getText("Javamail-Illgal-Exception5")); 
        }
        if (contentId.startsWith("cid:"))
        {
            contentId = contentId.substring(4);
        }
        int imax = m_parts.size();
        for (int i = 0; i < imax; i++)
        {
            MessagePart p = (MessagePart)m_parts.get(i);
            String c = p.getContentId();
            if (contentId.equals(c))
            {
                return p;
            }
        }
        
        return null;
    }

    /**
     * The new part is owned by this list but is not added to it; the caller must pass it to
     * addPart or insertPart.
     */
    public MessagePart createPart()
    {
        return new JavamailMessagePart(this);
    }

    public void addPart(MessagePart part) throws MessageException
    {
        insertPart(size(), part);
    }
    
    /**
     * Null is rejected and any part that is not a JavamailMessagePart fails the cast. Valid
     * positions are 0 to size(). Clearing the cached bytes makes the next flushChanges rebuild the
     * whole multipart, not just patch changed parts.
     */
    public void insertPart(int partNumber, MessagePart part)
        throws MessageException
    {
        checkPart(part);

        JavamailMessagePart mpart = (JavamailMessagePart)part;
        m_parts.add(partNumber, mpart);
        m_mimeBodyBytes = null;
        setParentDirty();
    }

    public void setPart(int partNumber, MessagePart part)
        throws MessageException
    {
        checkPart(part);

        JavamailMessagePart mpart = (JavamailMessagePart)part;
        m_parts.set(partNumber, mpart);
        m_mimeBodyBytes = null;
        setParentDirty();
    }

    /**
     * Removal invalidates the bytes in the same way as insertion, so the next flush rebuilds the
     * multipart without the removed part.
     */
    public void removePart(int partNumber) throws MessageException
    {
        m_parts.remove(partNumber);
        m_mimeBodyBytes = null;
        setParentDirty();
    }

    /**
     * Each part is passed to the formatter in list order.
     */
    public void dumpParts(MessageFormatter fmt)
    {
        int imax = m_parts.size();
        for (int i = 0; i < imax; i++)
        {
            JavamailMessagePart p = (JavamailMessagePart)m_parts.get(i);
            fmt.message(p);
        }
    }

    private static void checkPart(MessagePart part)
    {
        if (part == null)
            throw new NullPointerException(errors.getText("Javamail-NullPoint-Exception")); 
    }

    /**
     * Public entry point for the package-private constructor that wraps an existing multipart body
     * part.
     */
    public static JavamailMessagePartList create(MimeBodyPart mime) throws MessageException
    {
        return new JavamailMessagePartList(mime);
    }
    
    /**
     * Builds a multipart/related list from ready-made body parts and gives it the caller's media
     * type in place of the generated one. For example, "multipart/related; type=text/xml" combined
     * with a generated "multipart/related; boundary=XYZ" yields the caller's type with
     * boundary=XYZ added. The result is written to the outer body and kept in m_outMediaType, so
     * setParent and flushChanges reuse it.
     */
    public static JavamailMessagePartList create(String mediaType, MimeBodyPart[] parts)
        throws MessageException
    {
        JavamailMessagePartList out = new JavamailMessagePartList(RELATED);
        int imax = parts.length;
        for (int i = 0; i < imax; i++)
        {
            JavamailMessagePart p = new JavamailMessagePart(out, parts[i]);
            // No parent is set yet, so this only appends the part and clears the cached bytes.
            out.addPart(p);
        }

        try
        {
            // Merge the given content type (which is different from "multipart/related;
            // boundary=....") with the outgoing "multipart/related; boundary=....", then save the
            // result as the outgoing Content-Type.
            String outMediaType = out.m_mimeParts.getContentType();

            MimeType inType = new MimeType(mediaType);
            MimeType outType = new MimeType(outMediaType);
            // Serialization writes separators using the multipart's own boundary, so the outgoing
            // Content-Type must name that same boundary or readers could not split the body.
            inType.setParam("boundary", outType.getParam("boundary"));
            outMediaType = inType.toString();
            JavamailUtils.setContentType(out.m_mimeBody, outMediaType);
            out.m_outMediaType = outMediaType;
            return out;
        }
        catch (MimeTypeFormatException ex)
        {
            throw new MessageException(9,
                                       0x10000000,
                                       errors.getText("Javamail-Message-Exception4"),
                                       ex);
        }
    }

    /**
     * Marks content-only changes for the second phase of flushChanges; the cached bytes are kept,
     * so only changed parts are replaced.
     */
    void partChanged()
    {
        m_partsChanged = true;
        setParentDirty();
    }
    
    /**
     * Does nothing while no parent is attached.
     */
    void setParentDirty()
    {
        if (m_parent != null)
        {
            m_parent.partListChanged();
        }
    }

    /**
     * Writes the outer body part, headers and content, as JavaMail currently holds it;
     * flushChanges is not called, so unflushed edits are not included.
     */
    public void writeRawMime(OutputStream stream)
        throws IOException, MessagingException
    {
        m_mimeBody.writeTo(stream);
    }

    /**
     * Flushes first so the bytes reflect pending edits. With no parent, flushChanges returns at
     * once, so the result is whatever was cached, possibly null.
     */
    public byte[] getPartBytes() throws MessageConversionException
    {
        try
        {
            flushChanges();
            return m_mimeBodyBytes;
        }
        catch (MessageException m)
        {
            throw new MessageConversionException(errors.getText("Javamail-Message-Exception5"), m);
        }
    }

    /**
     * Resolves the protocol registered under the MIME packaging name.
     */
    public PackagingProtocol getPackagingProtocol()
    {
        return PackagingFactory.findProtocolByName(JavamailMimePackagingProtocol.NAME);
    }

    /**
     * Outer body part whose content is m_mimeParts; create(String, MimeBodyPart[]) writes its
     * Content-Type directly.
     */
    MimeBodyPart m_mimeBody;
    /**
     * JavaMail view of the subparts, rebuilt or patched from m_parts by flushChanges.
     */
    MimeMultipart m_mimeParts;
    private MessagePartListOwner m_parent;
    private boolean m_partsChanged = false;
    /**
     * Authoritative ordered list of JavamailMessagePart objects; edits land here first.
     */
    private ArrayList m_parts;
    /**
     * Serialized multipart body; null means the structure changed and the next flush must rebuild.
     */
    private byte[] m_mimeBodyBytes;
    /**
     * Merged Content-Type set by create(String, MimeBodyPart[]); null means the multipart's own
     * type is used.
     */
    private String m_outMediaType;
    private static TextManager errors = Package.errors;
}
