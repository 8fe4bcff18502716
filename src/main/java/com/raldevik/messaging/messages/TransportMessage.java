package com.raldevik.messaging.messages;

// @todo: add support for columnar headers, e.g. getReqHeader(attribute,header), setReqHeader(attribute, header)

/**
 * A sepcialized message interface for various transport messages such as HTTP, JMS, etc. This interface provides methods
 * to support change of direction and change of style hooks along with native mime representations.
 *
 *
 */
public interface TransportMessage extends Message {

  /**
   * Returns the unique message ID assigned to this instance of the request. It can be used to correlate a request with 
   * a response message.
   *
   * @return requestId assigned to this instance of the request message.
   */
  String getMessageId();

  /**
   * Returns a <code>java.lang.Object</code> representation of this message.
   *
   * @return <code>java.lang.Object</code> this message.
   */
  Object getNativeMessage();
}
