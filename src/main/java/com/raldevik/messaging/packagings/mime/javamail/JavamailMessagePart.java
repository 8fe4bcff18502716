/*
 * One MIME body part backed by a JavaMail MimeBodyPart, with its bytes held in a
 * BytesMessageContentCache that reports edits back to this object. Header calls, both the generic
 * and the MIME-named forms, go straight to the current MimeBodyPart. Content edits only mark the
 * cache as modified and notify the owning part list. flushChanges then rebuilds the MimeBodyPart
 * from the copied headers and the new bytes, so callers must flush before using the native part if
 * they want content edits to show. A part is always a leaf: it reports no sub-parts.
 */
package com.raldevik.messaging.packagings.mime.javamail;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.messages.BytesMessageContentCache;
import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.messaging.messages.MessageContentOwner;
import com.raldevik.messaging.messages.MessageHeaderIterator;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.messaging.messages.MessageUtils;
import com.raldevik.messaging.packagings.mime.MimeMessagePart;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.Assert;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.text.TextManager;

import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

public class JavamailMessagePart
  implements MimeMessagePart, MessageContentOwner
{
  /**
   * Called by the content cache on an edit; passes the change to the owning list so the list knows
   * a part changed.
   */
  public void contentChanged() { m_list.partChanged(); }
  public boolean hasChanged() { return m_body.isModified(); }

  /**
   * Rebuilds m_part only when the content was modified. The headers are copied from the old part
   * first, so header changes made before the flush are kept, and Content-Length is set to the new
   * byte count, e.g. 512 bytes gives "512". A JavaMail failure becomes a MessageException.
   */
  public void flushChanges() throws MessageException {
    if (m_body.isModified()) {
      byte[] content = m_body.getBytesContent();

      // Copy the current set of headers.
      //
      InternetHeaders ih = new InternetHeaders();
      if (m_part != null)
	JavamailUtils.copyInternetHeaders(ih, m_part);

      // Set the content length header manually and rebuild the part.
      //
      JavamailUtils.setContentLength(ih, content.length);
      try {
	m_part = new MimeBodyPart(ih, m_body.getBytesContent());
      } catch (MessagingException e) {
        throw new MessageException (9, 0x10000000, errors.getText(
			"Javamail-Message-Exception"), e);
      }
      // Clears the flag so a second flush without new edits does not rebuild the part again.
      m_body.clearModified();
    } else if (!m_body.hasContent()) {
      // If the attachment body is empty, do not include it.
      m_part = null;
    }
  }

  public MimeType getMediaType() { return m_mediaType; }

  public void setMediaType(MimeType mt) {
    m_mediaType = mt;
    JavamailUtils.setContentType(m_part, m_mediaType);
  }

  public String getContentId() {
    // Strips one leading and one trailing character when the id starts with "<", so "<a@b>"
    // becomes "a@b"; a null id is returned as is.
    String cid = JavamailUtils.getContentId(m_part);
    if (cid != null && cid.startsWith("<"))
      cid = cid.substring(1, cid.length() - 1);
    return cid;
  }

  public void setContentId(String contentId) {
    // A null id is ignored and the current header stays unchanged.
    if (contentId == null) {
	return;
    }
    // Wraps a bare id in angle brackets, so "a@b" is stored as "<a@b>", matching what getContentId
    // strips.
    if (!contentId.startsWith("<")) {
	    contentId = "<" + contentId + ">";
	}
    JavamailUtils.setContentId(m_part, contentId);
  }

  public String getMessageTypeName() { return "JavamailMessagePart"; }

  public String getMessageHeader(String name) {
	return JavamailUtils.getHeader(m_part,name);
  }

  public void addMessageHeader(String name, String value) {
	JavamailUtils.addHeader(m_part,name,value);
  }

  public void setMessageHeader(String name, String value) {
	JavamailUtils.setHeader(m_part,name,value);
  }

  public MessageHeaderIterator getMessageHeaders() {
	return new JavamailHeaderIterator(m_part); }

  /**
   * The MIME-named header methods below just forward to the generic header methods, which act on
   * m_part.
   */
  public void addMimeHeader(String name, String value) {
	addMessageHeader(name, value);
  }

  public void setMimeHeader(String name, String value) {
	setMessageHeader(name, value);
  }

  public String getMimeHeader(String name) {
	return getMessageHeader(name);
  }

  public MessageHeaderIterator getMimeHeaders() {
	return getMessageHeaders();
  }

  public boolean isMultiPart() throws MessageException {
    return false;
  }

  public MessagePartList getPartList() throws MessageException {
	return null;
  }

  /**
   * Rejected through ObjectUtil.unsupportedOperation, because a part has no sub-parts to set.
   */
  public void setPartList(MessagePartList parts)
    throws MessageException
  { ObjectUtil.unsupportedOperation(this); }

  public MessageContent getMessageContent() { return m_body; }

  public void dumpProperties(MessageFormatter fmt) {
    MessageUtils.dumpPartProperties(fmt, this);
  }
  
  /* End of Message methods */

  private MimeType m_mediaType;
  private BytesMessageContentCache m_body;
  private JavamailMessagePartList m_list;
  /**
   * Package-private so classes in this package can reach the native part. flushChanges replaces
   * it, and sets it to null when the body has no content.
   */
  MimeBodyPart m_part;


  /**
   * Creates an empty part: a new MimeBodyPart, an empty cache and no media type until setMediaType
   * is called.
   */
  JavamailMessagePart(JavamailMessagePartList list) {
    m_list = list;
    m_part = new MimeBodyPart();
    m_body = new BytesMessageContentCache (this);

    Assert.check (!m_body.isModified(), "message body is unmodified");
  }

  /**
   * Wraps a parsed MimeBodyPart. The media type and cached content are read from it, so the cache
   * starts unmodified and a flush leaves the part as parsed.
   */
  JavamailMessagePart(JavamailMessagePartList list, MimeBodyPart part)
    throws MessageFormatException, MessageConversionException {
    m_list = list;
    m_part = part;
    m_mediaType = JavamailUtils.createMediaTypeFrom(m_part);
    m_body = JavamailUtils.createContentFrom(this);

    Assert.check (!m_body.isModified(), "message body is unmodified");
  }


  // ------------------------------------------------------------
  // Headers
  // ------------------------------------------------------------

  private static class JavamailHeaderIterator
    implements MessageHeaderIterator
  {
    /**
     * Takes the header enumeration from the part once, at creation. A MessagingException becomes
     * an IllegalStateException.
     */
    JavamailHeaderIterator(MimeBodyPart part)
    {
      try {
	m_part = part;
	m_headers = m_part.getAllHeaders();
      } catch (MessagingException e) {
	throw new IllegalStateException(
			errors.getText(
	                "Javamail-Illgal-Exception",
		         new Object[] {e}));
      }
    }

    /**
     * Must return true before name() or value() are called. After it returns false, m_current is
     * null and those calls fail.
     */
    public boolean next()
    {
      boolean next = m_headers.hasMoreElements();
      if (next) {
	m_current = (Header) m_headers.nextElement();
      } else {
	m_current = null;
      }
      return next;
    }

    public String name() { return m_current.getName(); }

    public String value() { return m_current.getValue(); }

    private Enumeration m_headers;
    private Header m_current;
    private MimeBodyPart m_part;
  }

  // new Methods

  public MimeBodyPart getNativeMimeBodyPart() {
    return m_part;
  }
    /**
     * Not supported for this part type; always throws
     * IllegalStateException.
     */
    public byte[] calculateBytes() {
	throw new IllegalStateException(errors.getText("Javamail-Illgal-Exception2"));
    }
    private static TextManager errors = Package.errors;

}
