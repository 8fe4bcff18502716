package com.raldevik.messaging.messages;

/**
 * Extend the Message interface with a simple contentId
 */
public interface MessagePart extends Message {

  /**
   * Returns the content identifier for the part.
   *
   * @return the content identifier for this part.
   */
  String getContentId();

  /**
   * Sets the content identifier for the part.
   *
   * @param contentId for this part.
   */
  void setContentId(String contentId);

}
