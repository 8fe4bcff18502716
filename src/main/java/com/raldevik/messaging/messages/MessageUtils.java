package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.protocol.mime.MimeHelper;
import com.raldevik.protocol.mime.MimeType;
import com.raldevik.protocol.mime.MimeTypeFormatException;
import com.raldevik.util.text.TextManager;

import org.w3c.dom.Element;

/**
 * Common static helper methods package to all <code>com.raldevik.messaging.messages</code> classes.
 *
 */
public abstract class MessageUtils {

  /**
   * Protected default constructor.
   */
  protected MessageUtils() {
  }

  /**
   * Texts come from the package-wide TextManager.
   */
  private static TextManager errors = Package.errors;

  /**
   * Creates a new media type from the string passed in. A null or empty string yields null.
   *
   * @param contentType the string passed in.
   * @return the MimeType created.
   * @throws MessageFormatException if an error occurs.
   */
  static public MimeType createMediaTypeFrom(String contentType)
    throws MessageFormatException {

    MimeType mt;

    // Null and empty both mean "no media type", so callers must handle a null result.
    if (contentType == null || contentType.length() == 0)
      mt = null;
    else {
      try {
        mt = new MimeType(contentType);
      }
      catch (MimeTypeFormatException ex) {
        // The parse error is passed only as a message argument, not as the cause.
        throw new MessageFormatException(errors.getText("MessageUtils-Message-Exception", new Object[] {ex}));
      }
    }

    return mt;
  }

  /**
   * Creates a new media type from the string passed in and sets its charset parameter to the given encoding, or
   * removes it if the encoding is null.
   */
  static public MimeType createMediaTypeFrom(String contentType, String encoding)
    throws MessageFormatException {

    MimeType mt = createMediaTypeFrom(contentType);

    // The charset is applied only when a type exists. An empty content type stays null whatever
    // the encoding.
    if (mt != null)
      updateExternalEncoding(mt, encoding);

    return mt;
  }

  /**
   * Generic method used by most <code>com.raldevik.messaging.messages</code> classes in their dump methods.
   *
   * @return the media type string for a specific message. If the mt is not set on the message, then null is returned.
   */
  public static final String getMediaTypeString(Message msg) {
    MimeType mt = msg.getMediaType();
    return ((mt == null) ? null : mt.toString());
  }

  /**
   * Generic method used by most <code>com.raldevik.messaging.messages</code> classes to determine whether a
   * message is XML content or not by examining the media type.
   *
   * @return <code>true</code> if the message is XML content.
   */
  public static final boolean hasXmlContent(Message msg) {
    MimeType mt = msg.getMediaType();
    return (MimeHelper.isXML(mt));
  }

  /**
   * Reads the external encoding from the media type of a Message.
   *
   * @return the encoding, or null if none is known.
   */
  public static String readExternalEncoding(Message msg) {
    if (msg == null)
      return null;

    MimeType mt = msg.getMediaType();

    return readExternalEncoding(mt);
  }

  /**
   * Reads the external encoding from a MessageContentOwner
   */
  public static String readExternalEncoding(MessageContentOwner msg) {
    if (msg == null)
      return null;

    MimeType mt = msg.getMediaType();

    return readExternalEncoding(mt);
  }

  /**
   * Reads the external encoding from a MimeType.
   *
   * @param mt
   * @return the encoding, or null if none is known.
   */
  public static String readExternalEncoding(MimeType mt) {
    if (mt == null)
      return null;

    // Example: "text/plain" with no charset gives "US-ASCII"; "text/xml" and "application/xml"
    // give null. The default is returned but not written into mt.
    String encoding = mt.getParam("charset");

    // default for text is US-ASCII, except when content type is given as
    // text/xml, which has same default as application/xml...
    if ((encoding == null) && mt.isType("text") && !mt.isSubType("xml"))
      encoding = "US-ASCII";

    return encoding;
  }

  /**
   * A null encoding removes the charset parameter. mt itself must not be null.
   */
  public static void updateExternalEncoding(MimeType mt, String encoding) {
    if (encoding == null)
      mt.removeParam("charset");
    else
      mt.setParam("charset", encoding);
  }

  /**
   * Get the document element of the XML message content.
   *
   * @return the root <code>Element</code> for this XML message.
   * @throws MessageConversionException if an error occurs.
   */
  static public Element getElementContent(MessageContent mc)
    throws MessageConversionException {

    // Builds the document from the content if needed, so this may parse and throw.
    return mc.getDocumentContent().getDOM().getDocumentElement();
  }

  /**
   * Generic method used by most <code>com.raldevik.messaging.messages</code> classes in their dump methods.
   */
  static public void dumpProperties(MessageFormatter fmt, Message msg) {
    fmt.property("mediaType", msg.getMediaType());
  }

  /**
   * Generic method used by most <code>com.raldevik.messaging.messages</code> classes in their dump methods.
   */
  static public void dumpPartProperties(MessageFormatter fmt, MessagePart msg) {
    dumpProperties(fmt, msg);
    fmt.property("contentId", msg.getContentId());
  }

  /**
   * Generic method used by most <code>com.raldevik.messaging.messages</code> classes in their dump methods.
   */
  static public void dumpTransportProperties(MessageFormatter fmt, TransportMessage msg) {
    dumpProperties(fmt, msg);
    fmt.property("messageId", msg.getMessageId());
  }

  /**
   * Generic method used by most <code>com.raldevik.messaging.messages</code> classes in their dump methods.
   */
  static public void dumpRequestProperties(MessageFormatter fmt, RequestMessage msg) {
    // The transport properties are dumped first, then the request-specific ones.
    dumpTransportProperties(fmt, msg);
    fmt.property("webMethod", msg.getWebMethod());
    fmt.property("soapAction", msg.getSoapAction());
    fmt.property("requestPath", msg.getRequestPath());
    fmt.property("requestUri", msg.getRequestUri());
  }

  /**
   * Generic method used by most <code>com.raldevik.messaging.messages</code> classes in their dump methods.
   */
  static public void dumpResponseProperties(MessageFormatter fmt, ResponseMessage msg) {
    dumpTransportProperties(fmt, msg);
    fmt.property("correlationId", msg.getCorrelationId());
  }

}
