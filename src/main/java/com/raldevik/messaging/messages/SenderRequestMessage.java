package com.raldevik.messaging.messages;

import com.raldevik.messaging.transports.Endpoint;

/**
 * A sepcialized transport message class for sender request messages. <code>SenderRequestMessages</code> contain
 * the endpoint to which the request is sent.
 *
 */
public interface SenderRequestMessage  extends RequestMessage {

  /**
   * The endpoint this request is sent to.
   */
  Endpoint getEndpoint();
  void setEndpoint(Endpoint endpoint);
}
