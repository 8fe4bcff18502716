/*
 * Contract a packaging protocol meets to be looked up by name, tested against a message or MIME
 * type, and used to split a message into its parts.
 */
package com.raldevik.messaging.packagings;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

/**
 * Interface that all Packaging protocols must implement.
 */
public interface PackagingProtocol
{
  String getName();
  /**
   * Returns a protocol to handle the message, or null for no match, which the factory's lookup
   * treats as "try the next".
   */
  PackagingProtocol match(Message msg) throws MessageException;
  PackagingProtocol match(MimeType mt) throws MessageException;
  MessagePartList unpack(Message msg) throws MessageException;
}
