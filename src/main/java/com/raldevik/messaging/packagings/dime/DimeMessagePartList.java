package com.raldevik.messaging.packagings.dime;

import com.raldevik.messaging.messages.MessagePartList;

/**
 * Marker type for DIME part lists; declares no methods of its own.
 */
public interface DimeMessagePartList
  extends MessagePartList
{
  // (Method declarations are all in MessagePartList)
}
