package com.raldevik.messaging.messages;

/**
 * A sepcialized transport message class for receiving messages from an endpoint.
 */
public interface ResponseMessage extends TransportMessage {

  /**
   * Returns the correlationId from which this response was generated. This is useful during asynchronous responses which
   * return at a later time, but occur within the context of the same transaction.
   *
   * @return correlationId associated to this response message.
   */
  String getCorrelationId();

  /**
   * Returns the ending time when the makeTransaction call was finished. If the message is outbound, this is the time
   * response message is completed.
   */
  long getEndTimeMillis();

  /**
   * Sets the message content.
   */
  public void setMessageContent(MessageContent mc);

}
