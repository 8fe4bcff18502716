package com.raldevik.messaging.packagings.dime;

import com.raldevik.messaging.messages.Message;

/**
 * Marker type for DIME messages; declares no methods of its own.
 */
public interface DimeMessage extends Message
{
  // (Method declarations are in Message)
}
