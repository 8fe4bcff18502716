/*
 * Marks a single part that is both a MIME message and a message part, adding no members of its
 * own.
 */
package com.raldevik.messaging.packagings.mime;

import com.raldevik.messaging.messages.MessagePart;

public interface MimeMessagePart
  extends MimeMessage, MessagePart
{
}
