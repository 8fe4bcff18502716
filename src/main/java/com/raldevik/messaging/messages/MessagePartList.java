package com.raldevik.messaging.messages;

import com.raldevik.messaging.MessageConversionException;
import com.raldevik.messaging.MessageFormatter;
import com.raldevik.messaging.packagings.PackagingProtocol;
import com.raldevik.protocol.MessageException;

/**
 * List abstraction for parts of a <code>MultipartMessage</code>
 */

public interface MessagePartList {

  /**
   * Returns the parent <code>MessagePartListOwner</code> for this MessagePartList.
   *
   * @return parent <code>MessagePartListOwner</code> of this list.
   */
  MessagePartListOwner getParent();

  /**
   * Sets the the <code>MessagePartListOwner</code> for this MessagePartList.
   *
   * @param parent for this list of parts.
   * @throws MessageException if an error occurs.
   */
  void setParent(MessagePartListOwner parent)
    throws MessageException;

  /**
   * Forces changes from cache to be flushed and written to the underlying message instance.
   *
   * @throws MessageException if an error occurs.
   */
  void flushChanges()
    throws MessageException;

  /**
   * Returns the number of parts of this message content.
   *
   * @return number of parts.
   */
  int size();

  /**
   * Returns the <code>MessagePart</code> at the specified index.
   *
   * @param index is the index of the part to return.
   * @return MessagePart at the specified index.
   * @throws MessageException if an error occurs.
   */
  MessagePart getPart(int index)
    throws MessageException;

  /**
   * Returns the <code>MessagePart</code> with the specified content identifier.
   *
   * @param contentId of the part to return.
   * @return MessagePart with the specified content identifier.
   */
  MessagePart getPartByContentId(String contentId);

  /**
   * Creates a <code>MessagePart</code> object in the proper format.
   *
   * @return the new <code>MessagePart</code>
   * @throws MessageException if an error occurs.
   */
  MessagePart createPart()
    throws MessageException;

  /**
   * Adds a <code>MessagePart</code> object to the end of the list.
   *
   * @param part to add.
   * @throws MessageException if an error occurs.
   */
  void addPart(MessagePart part)
    throws MessageException;

  /**
   * Inserts a <code>MessagePart</code> object at the specified index.
   *
   * @param index to insert.
   * @param part to insert.
   * @throws MessageException if an error occurs.
   */
  void insertPart(int index, MessagePart part)
    throws MessageException;

  /**
   * Sets the part at the specified index.
   *
   * @param index index to set
   * @param part the part to set
   */
  void setPart(int index, MessagePart part)
    throws MessageException;

  /**
   * Removes the part with the specified index value.
   *
   * @param index of the part to remove.
   * @throws MessageException if an error occurs.
   */
  void removePart(int index)
    throws MessageException;

  /**
   * Dumps a text representation of the individual parts of the message to the <code>MessageFormatter</code>
   * object passed in.
   *
   * @param fmt is a <code>MessageFormatter</code> used for text representation of the message.
   */
  void dumpParts(MessageFormatter fmt);

  /**
   * Returns the byte representation of the parts of the multipart message (without the transport information)
   *
   * @return the byte[] of this MultipartMessage without the transport info.
   * @throws MessageConversionException if an error occurs.
   */
  byte[] getPartBytes()
    throws MessageConversionException;

  /**
   * Returns the <code>PackagingProtocol</code> of this <code>MessagePartList</code>
   *
   * @return packaging protocol of this message.
   */
  PackagingProtocol getPackagingProtocol();

}
