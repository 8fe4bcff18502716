package com.raldevik.messaging.messages;

/**
 * Gives the operation a binding protocol associated with a request. getApplicationProtocolName
 * covers protocols other than web services.
 */
public interface OperationAwareRequestMessage {

  /**
   * Returns the name of the application protocol (WebService) operation associated with this message by a binding
   * protocol.
   *
   * @return operation name associated with this message.
   */
  String getOperationName();

  /**
   * Returns the name of the application protocol if not a web service protocol (WebService).
   *
   * @return name of the application protocol.
   */
  String getApplicationProtocolName();
}
