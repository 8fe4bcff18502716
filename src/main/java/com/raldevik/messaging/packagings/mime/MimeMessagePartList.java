/*
 * Marks a list of message parts as MIME parts; it declares nothing beyond MessagePartList.
 */
package com.raldevik.messaging.packagings.mime;

import com.raldevik.messaging.messages.MessagePartList;

public interface MimeMessagePartList
  extends MessagePartList
{
}
