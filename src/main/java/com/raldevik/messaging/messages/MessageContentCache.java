package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.packagings.mtom.MtomUtils;
import com.raldevik.messaging.packagings.mtom.dotnet.DotNetMtomMessagePartList;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.util.ObjectUtil;
import com.raldevik.util.StringUtil;
import com.raldevik.util.fastinfoset.FastInfoSetParser;
import com.raldevik.util.fastinfoset.FastInfosetSerializer;
import com.raldevik.util.soap.SOAPDom;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.xmlaccess.DocumentInstance;
import com.raldevik.util.xmlaccess.DocumentInstanceFactory;
import com.raldevik.util.xmlaccess.DocumentListener;
import com.raldevik.util.xmlaccess.IdentityTransformer;
import com.raldevik.util.xmlaccess.ParserFeatures;
import com.raldevik.util.xmlaccess.XSLTFactory;
import com.raldevik.util.xmlaccess.XmlCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A MessageContentCache is used by Message implementations to manage up to three types of message content:
 * <ul>
 * <li>Bytes: <code>byte[]</code>
 * <li>String
 * <li>Document: an instance of the util.xmlaccess Document class
 * </ul>
 *
 * <p>MessageContentCache provides construction and conversion methods for the creation/conversion of these different
 * representations of content.
 *
 */
public abstract class MessageContentCache implements DocumentListener {

  /**
   * name of charset parameter
   */
  private static final String CHARSET = "charset";

  /**
   * Error and message texts come from the package-wide TextManager, so the keys used below must
   * exist in the package's Error resources.
   */
  private static TextManager errors = Package.errors;

  /**
   *  message has been modified (bytes or mt, etc.)
   */
  protected boolean m_modified;

  /**
   *  document has been modified
   */
  private boolean m_changed;
  /**
   * message is invalid
   */
  protected boolean m_invalid;
  /**
   * message this content belongs to
   */
  protected MessageContentOwner m_owner;

  /**
   * has valid content
   */
  protected boolean m_hasContent;

  /**
   * message bytes
   */
  protected byte[] m_bytes;

  /**
   * message string
   */
  protected String m_string;

  /**
   * document representation
   */
  private DocumentInstance m_doc;

  /**
   * encoding to use when rebuilding bytes. once a message owner is set, this needs to track the message media type
   * parameters.
   */
  protected String m_encoding;

  /**
   * Features to apply to parser
   */
  private ParserFeatures m_parserFeatures = ParserFeatures.AP_INCREMENTAL; // default

  /**
   * checks to see if content is modified
   */
  public boolean isModified() {
    return m_modified;
  }

  /**
   * provides common logic when a modification occurs
   */
  protected void setModified() {
    // The owner is notified on every call, even when the flag is already set.
    m_modified = true;
    if (m_owner != null)
      m_owner.contentChanged();
  }

  /**
   * Use when a new message is provided as the content
   */
  public void setInvalid() {
    // Only the string and document are dropped; m_bytes is kept and becomes the source for
    // rebuilding them.
    m_string = null;
    m_doc = null;
    m_invalid = true;
    m_changed = true;
  }

  /**
   * Clears the modification indicator
   */
  public void clearModified() {
    m_modified = false;
  }

  /**
   * Sets the message that is using this MessageContentCache. If an encoding is already known, it is written back to
   * the media type of the new owner.
   *
   * @param owner the MessageContent instance that is pointing to this cache instance.
   */
  public void setOwner(MessageContentOwner owner) {
    m_owner = owner;

    // Writing the cached encoding into the new owner's media type can change its charset and mark
    // the content modified.
    if (m_encoding != null) // restore the encoding to the mime type if known
      setEncoding(m_encoding);
  }

  /**
   * Returns the encoding if the message has string content and the transport uses an encoding
   *
   * @return the encoding for this message.
   */
  public String getEncoding() {
    // The owner's media type always wins. m_encoding is only the fallback when there is no owner
    // or no charset. A defaulted "US-ASCII" for text types is cached here too.
    String enc = MessageUtils.readExternalEncoding(m_owner);
    if (enc != null) // make sure we save the encoding so we don't lose it if the owner changes
      m_encoding = enc;

    return (enc == null) ? m_encoding : enc; // must use encoding from content type, defaulting to same
    // encoding that dom was parsed with.
  }

  /**
   * Sets the encoding for the media type. This is used when a document, bytes or string is read. The underlying
   * representations may be stale. We need to know which charset to use when using these underlying byte representations.
   *
   * @param encoding
   */
  public void setEncoding(String encoding) {
    // may be set to new values. we need to sync them on the next request.
    m_encoding = encoding;
    // m_encoding is updated first. Fast Infoset media types never get a charset parameter.
    if (m_owner == null || useFastInfoset())
      return;
    MimeType mt = m_owner.getMediaType();
    if (mt == null) // null means no media type.
      return;

    // Compared case-insensitively, so "utf-8" over "UTF-8" leaves the media type and the modified
    // flag alone. setModified runs only when the parameter actually changes.
    String old = mt.getParam(CHARSET);
    if (old == null) {
      if (encoding != null) {
        mt.setParam(CHARSET, encoding);
        setModified();
      }
    }
    else if (encoding == null) {
      mt.removeParam(CHARSET);
      setModified();
    }
    else if (!old.equalsIgnoreCase(encoding)) {
      mt.setParam(CHARSET, encoding);
      setModified();
    }
  }

  public boolean bytesExistForEncoding(String encoding) {
    // True only when bytes exist and the current encoding equals the requested one.
    if (m_bytes != null)
      return (ObjectUtil.equals2(getEncoding(), encoding));

    return false;
  }

  /**
   * Builds the bytes representing the content of the message using the specified encoding. This byte[] is not copied.
   * If string content does not exist, it is converted from the existing byte content. If the requested encoding is not
   * the same as the existing encoding, the bytes are converted. If no encoding is known, the bytes are parsed into a
   * document and rebuilt from it.
   */
  protected final byte[] buildBytesFromBytes(String encoding)
    throws MessageConversionException {
    if (m_bytes == null)
      throw new IllegalStateException(errors.getText("Message-Illegal-Exception"));

    if (encoding == null)
      throw new NullPointerException(errors.getText("Message-Illegal-Exception2"));

    // With no known encoding, the bytes are parsed to learn their encoding from the document.
    // m_encoding is set directly, so the owner's media type is not touched.
    String oldEncoding = getEncoding();
    if (oldEncoding == null) {
      setDocFromBytes();
      m_encoding = getDoc().getEncoding(); // the encoding the bytes were parsed with
      // This must be non-null before buildBytesFromDoc. That call re-enters buildBytesFromBytes,
      // and the known encoding is what ends the recursion.
      if (getEncoding() == null)
        throw new IllegalStateException(errors.getText("Message-Illegal-Exception3"));

      return buildBytesFromDoc(encoding); // return bytes rebuilt from doc
    }

    // This comparison is case-sensitive. Names that differ only in case go through the string
    // conversion.
    if (oldEncoding.equals(encoding)) // no change
      return m_bytes;

    // The decoded string stays cached in m_string as a side effect. The returned bytes are not
    // stored.
    if (m_string == null) // no string, use string cache
      setStringFromBytes();
    return buildBytesFromString(encoding);
  }

  /**
   * Builds bytes representation from the string content.
   */
  protected final byte[] buildBytesFromString(String encoding)
    throws MessageConversionException {
    if (m_string == null)
      throw new IllegalStateException(errors.getText("Message-Illegal-Exception"));

    if (encoding == null) // unknown encoding for handling outbound
      throw new IllegalArgumentException(errors.getText("Message-Illegal-Exception4"));

    try {
      // Returns a new array. m_bytes and the recorded encoding are unchanged; the caller stores
      // both.
      return m_string.getBytes(encoding); // let's let the management of the copied bytes and encoding be left for the
      // setter.
    }
    catch (UnsupportedEncodingException ex) {
      throw new MessageConversionException(errors.getText("Message-Message-Exception", new Object[] {encoding})).setSource(m_string);
    }
  }

  /**
   * Builds bytes representation from the document content.
   */
  protected final byte[] buildBytesFromDoc(String encoding)
    throws MessageConversionException {
    if (encoding == null)
      throw new NullPointerException(errors.getText("Message-NullPointer-Exception"));

    // m_bytes is replaced by the document's source and its encoding is taken over before
    // converting.
    setBytesFromDoc(); // intentionally just set it since we've already copied the bytes to
    // build the dom.
    return buildBytesFromBytes(encoding);
  }

  /**
   * Builds the underlying byte representation from the existing content. If string content does not exist, it is
   * converted from existing byte content, this may result in an exception if the new encoding conflicts.
   */
  protected final void setBytesFromBytes(String encoding)
    throws MessageConversionException {
    // The bytes must be converted before setEncoding switches the media type. Otherwise
    // getEncoding would already report the target encoding and the old bytes would be returned
    // unconverted.
    m_bytes = buildBytesFromBytes(encoding);
    setEncoding(encoding);
  }

  /**
   * Builds byte content using the appropriate encoding. This is a type of fork.
   *
   * @throws MessageConversionException if an error occurs.
   */
  protected final void setBytesFromString()
    throws MessageConversionException {
    if (m_string == null)
      throw new IllegalStateException("no-message-content");

    // Without an encoding, UTF-8 is used but not recorded as the encoding.
    String encoding = getEncoding();
    if (encoding != null) {
      try {
        m_bytes = m_string.getBytes(encoding);
      }
      catch (UnsupportedEncodingException e) {
        throw new MessageConversionException(e.getMessage(), e);
      }
    }
    else {
      m_bytes = StringUtil.getUTF8Bytes(m_string);
    }
  }

  /**
   * Builds byte content from the string content using the specified encoding.
   *
   * @param encoding
   * @throws MessageConversionException
   */
  protected final void setBytesFromString(String encoding)
    throws MessageConversionException {
    if (m_string == null)
      throw new IllegalStateException("no-message-content");

    if (encoding == null)
      throw new IllegalArgumentException(errors.getText("Message-Illegal-Exception5"));

    try {
      // Unlike the no-argument form, the encoding is not recorded. The caller must keep the media
      // type in step.
      m_bytes = m_string.getBytes(encoding);
    }
    catch (UnsupportedEncodingException ex) {
      throw new MessageConversionException(errors.getText("Message-Message-Exception2", new Object[] {encoding})).setSource(m_string);
    }
  }

  /**
   * Builds byte content from the document. Fast Infoset content is serialized from the DOM, otherwise the source of
   * the document is used and its encoding is taken over.
   *
   * @throws MessageConversionException If an error occurs.
   */
  protected final void setBytesFromDoc()
    throws MessageConversionException {
    if (m_doc == null)
      throw new IllegalStateException("no-message-content");

    if (useFastInfoset()) {
      // Fast Infoset bytes are serialized from the DOM. m_encoding is set directly to the Fast
      // Infoset subtype, which makes useFastInfoset() true even without an owner.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      FastInfosetSerializer fiss = new FastInfosetSerializer(baos);

      try {
        fiss.put(getDoc().getDOM());
        fiss.close();
      }
      catch (IOException e) {
        throw new MessageConversionException(
          "Unexpected exception serializing to Fast Infoset", e);
      }

      m_bytes = baos.toByteArray();
      m_encoding = MimeType.FAST_INFOSET.getSubType();
    }
    else {
      // setEncoding may rewrite the owner's charset and mark the content modified.
      m_bytes = m_doc.getSource();
      setEncoding(m_doc.getEncoding());
    }
  }

  /**
   * Builds byte content from the document and then converts it to the specified encoding.
   *
   * @param encoding
   */
  protected final void setBytesFromDoc(String encoding)
    throws MessageConversionException {
    if (encoding == null)
      throw new NullPointerException(errors.getText("Message-NullPointer-Exception"));

    // The document's source and encoding must be in place first, because setBytesFromBytes reads
    // getEncoding as the source encoding.
    setBytesFromDoc(); // intentionally just set it since we've already copied the bytes to
    setBytesFromBytes(encoding); // build the dom.
  }

  /**
   * Builds string content from existing byte content using the current encoding, or UTF-8 if none is known.
   *
   */
  protected final void setStringFromBytes()
    throws MessageConversionException {
    if (m_bytes == null)
      throw new IllegalStateException(errors.getText("no-message-content"));

    String encoding = getEncoding();
    // This UTF-8 fallback matches the one in setBytesFromString().
    if (encoding == null)
      m_string = StringUtil.readUTF8Bytes(m_bytes);
    else {
      try {
        m_string = new String(m_bytes, encoding);
      }
      catch (UnsupportedEncodingException ex) {
        throw new MessageConversionException(errors.getText("Message-Message-Exception3", new Object[] {encoding})).setSource(m_bytes, encoding);
      }
    }
  }

  /**
   * Builds string content from existing dom content.
   *
   * @throws MessageConversionException if an error occurs.
   */
  protected final void setStringFromDoc()
    throws MessageConversionException {
    if (m_doc == null)
      throw new IllegalStateException(errors.getText("no-message-content"));

    // The document's own source bytes are preferred, so the string keeps the original text.
    // Without a source, only the document element is serialized.
    if (m_doc.hasSource()) {
      m_bytes = m_doc.getSource();
      setEncoding(m_doc.getEncoding());
      setStringFromBytes();
    }
    else {
      try {
        Element el = m_doc.getDOM().getDocumentElement();
        IdentityTransformer id = XSLTFactory.newIdentityTransformer();
        m_string = id.transformToString(el);
      }
      catch (TransformerException ex) {
        throw new MessageConversionException(errors.getText("Message-Message-Exception4"), ex);
      }
    }
  }

  /**
   * Builds a document from existing byte content. .NET MTOM content is parsed as MTOM, Fast Infoset content through
   * the Fast Infoset parser, and anything else is parsed as XML using the current encoding.
   *
   */
  protected void setDocFromBytes()
    throws MessageConversionException {
    if (m_bytes == null)
      throw new IllegalStateException(errors.getText("Message-Illegal-Exception"));

    // Read before parsing; it is passed to the XML parser and attached to any conversion error.
    String encoding = getEncoding();

    try {
      // Attempt to parse the bytes into DocumentInstances

      // First specifically check for Dot Net MTOM content and process appropriately
      if (m_owner != null) {
        MimeType mt = m_owner.getMediaType();
        // The .NET MTOM check runs before the Fast Infoset check, so a matching media type is
        // always parsed as MTOM.
        if ((mt != null) && DotNetMtomMessagePartList.match(mt)) {
          // m_doc is assigned directly here and below. This cache is not registered as a listener
          // and m_changed is left as it is.
          m_doc = MtomUtils.parseMtom(mt.toString(), m_bytes);
          return;
        }
      }

      if (useFastInfoset()) {
        InputStream instr = new ByteArrayInputStream(m_bytes);
        FastInfoSetParser fisp = new FastInfoSetParser(instr);
        // @todo: change makeDom() to use DocumentInstance and pass boolean to
        // say whether we expect XML 1.1 or not...
        m_doc = DocumentInstanceFactory.create(new XmlCursor(fisp).makeDom(getParserFeatures()), false);
      }
      else {
        m_doc = DocumentInstanceFactory.create(m_bytes, encoding, false, getParserFeatures());
      }
    }
    catch (Exception ex) {
      // Any exception, including runtime ones, is wrapped with the bytes and encoding as its
      // source.
      throw new MessageConversionException(errors.getText("Message-Message-Exception5"), ex).setSource(m_bytes, encoding);
    }
  };

  /**
   * Returns the parser features to use when parsing XML
   * @return Value of m_parserFeatures.
   */
  protected ParserFeatures getParserFeatures() {
    return m_parserFeatures;
  }

  /**
   * Sets the parser features to apply to parsing XML the first time it's needed
   * @param pf New value of m_parserFeatures.
   */
  public void setPreferredParserFeatures(ParserFeatures pf) {
    // Applies only to later parses; an existing document is not re-parsed.
    m_parserFeatures = pf;
  }

  /***
   * Builds a document from existing string content.
   */
  protected final void setDocFromString()
    throws MessageConversionException {
    if (m_string == null)
      throw new IllegalStateException(errors.getText("Message-Illegal-Exception"));

    try {
      // @todo: next parameter should be XML 1.1 feature flag. For this we need.
      // a MessageContent interface that returns the DocumentInstance along with
      // the String for each implementation that handles XML content.
      m_doc = DocumentInstanceFactory.create(m_string, false, getParserFeatures());
    }
    catch (Exception ex) {
      throw new MessageConversionException(errors.getText("XML-parse-failed"), ex).setSource(m_string);
    }
  }

  // ------------------------------------------
  // performance AP-optimizing methods
  // ------------------------------------------

  /**
   * Returns our Document's SOAP Header element, creating it if it does not exist. If we're Fast Infoset, only the
   * SOAP 1.1 Header is built into a DOM from the FI bytes.
   */
  public Element getSOAPHeader()
    throws MessageConversionException {
    Document msgDoc;

    // For Fast Infoset, each call parses just the Header out of m_bytes into a new DOM. Changes to
    // the returned element reach neither m_bytes nor the cached document.
    if (useFastInfoset()) {
      if (m_bytes == null)
        throw new MessageConversionException(
          "No FastInfoset bytes available in getSOAPHeader.");

      InputStream instr = new ByteArrayInputStream(m_bytes);
      FastInfoSetParser fisp = new FastInfoSetParser(instr);

      try {
        // The namespace is the SOAP 1.1 envelope namespace, so a SOAP 1.2 header is not picked out
        // here.
        msgDoc = new XmlCursor(fisp)
          .makeDom(getParserFeatures(), "http://schemas.xmlsoap.org/soap/envelope/", "Header");
      }
      catch (Exception e) {
        throw new MessageConversionException(
          "Error parsing FastInfoset for getSOAPHeader.", e);
      }
    }
    else {
      getDocumentContent();

      // getDocumentContent may build the document as a side effect and can still leave none.
      if (m_doc == null)
        return null;

      msgDoc = m_doc.getDOM();
    }

    Element envelope = msgDoc.getDocumentElement();
    // An envelope namespace with no SOAP helper yields null rather than an error.
    SOAPDom soapHelper = SOAPDom.getSoapDom(envelope.getNamespaceURI());
    if (soapHelper == null)
      return null;

    Element header = soapHelper.getSOAPHeader(envelope);
    if (header != null)
      return header;
    // A missing header is created in the envelope, so calling this can change the document.
    return soapHelper.createHeader(envelope);
  }

  // ------------------------------------------
  // Abstract methods -- to be implemented by subclasses
  // ------------------------------------------

  /**
   * Returns the document content, building it from the byte or string content if necessary.
   *
   * @return Document of this message's content.
   */
  public abstract DocumentInstance getDocumentContent()
    throws MessageConversionException;

  // ------------------------------------------
  // Accessor methods
  // ------------------------------------------

  /**
   * True if the MessageContent has changed, i.e. the content is invalid.
   *
   * @return <code>true</code> if the content has changed.
   */
  public boolean hasChanged() {
    return m_changed;
  }

  /**
   * Clears the "changed" flag.
   */
  public void setUnchanged() {
    m_changed = false;
  }

  /**
   * Marks the content as changed.
   */
  protected void setChanged() {
    m_changed = true;
  }

  /**
   * Replaces the document, moving this listener from the old document to the new one, and marks the content as
   * changed.
   */
  protected void setDoc(DocumentInstance inst) {
    // The listener is moved so that invalidations of the replaced document are no longer reported
    // here.
    if (m_doc != null)
      m_doc.removeListener(this);

    m_doc = inst;

    if (m_doc != null)
      m_doc.addListener(this);

    // Set even when the same instance is passed again.
    m_changed = true;
  }

  /**
   * Returns the DocumentInstance for the message.
   * @return the DocumentInstance for the message, or null if none is set.
   */
  protected DocumentInstance getDoc() {
    return m_doc;
  }

  /**
   * From DocumentListener -- when parsed DOM for a document is modified mark as changed so we can rebuild this object.
   *
   * @param doc
   */
  public void documentInvalidated(DocumentInstance doc) {
    // just to make sure we are only dealing with our own document just in case
    if (doc == m_doc)
      m_changed = true;
  }

  /**
   * True when the owner's media type is Fast Infoset, or when m_encoding holds the Fast Infoset
   * subtype. The second case covers content with no owner.
   */
  public boolean useFastInfoset() {
    // Check for Fast Infoset usage
    if ((m_owner != null)
      && MimeType.FAST_INFOSET.equals(m_owner.getMediaType())) return true;
    if (MimeType.FAST_INFOSET.getSubType().equals(m_encoding)) return true;

    return false;
  }

}
