package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.protocol.mime.MimeType;

/**
 * Objects that own a MessageContent object should implement this interface. When message content (body) is changed,
 * the MessageContentOwner should be notified via the contentChanged method. The MessageContentOwner must also provide
 * access to its mediaType and be able to calculate its message content in the event that it doesn't exist.
 *
 *
 */
public interface MessageContentOwner {
  /**
   * Returns the MIME media type of the MessageContent that is using this interface
   *
   * @return the media type of the MessageContent
   */
  MimeType getMediaType();

  /**
   * Called when the MessageContent is modified in some meaningful way...so the MessageContent delegates this
   * modification to the implementor of this interface.
   */
  void contentChanged();

  /**
   * Calculate the bytes of the message content.
   *
   * @return bytes for message
   */
  byte[] calculateBytes()
    throws MessageConversionException;
}
