package com.raldevik.messaging.messages;

/**
 * A message holding a MessagePartList that reports list modifications back through
 * partListChanged.
 */
public interface MessagePartListOwner extends Message {

  /**
   * Called by the MessagePartList when the part list is modified
   */
  void partListChanged();
}
