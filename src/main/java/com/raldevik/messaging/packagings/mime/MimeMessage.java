/*
 * Message whose headers can also be read and written under MIME-specific names: add, set, get one,
 * and iterate over all.
 */
package com.raldevik.messaging.packagings.mime;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessageHeaderIterator;

public interface MimeMessage
  extends Message
{
  void addMimeHeader(String name, String value);
  void setMimeHeader(String name, String value);
  String getMimeHeader(String name);
  MessageHeaderIterator getMimeHeaders();
}
