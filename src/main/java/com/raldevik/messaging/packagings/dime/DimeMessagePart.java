package com.raldevik.messaging.packagings.dime;

import com.raldevik.messaging.messages.MessagePart;

/**
 * A DIME part is both a DIME message and a message part.
 */
public interface DimeMessagePart
  extends DimeMessage, MessagePart
{
  /** Returns the content length used in the current header.
   */
  int getContentLength();
}
