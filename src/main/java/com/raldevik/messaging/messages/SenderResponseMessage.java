package com.raldevik.messaging.messages;

/**
 * A sepcialized transport message class for sender response messages.
 *
 */
public interface SenderResponseMessage extends ResponseMessage {

  // no methods defined at the present
  
}
