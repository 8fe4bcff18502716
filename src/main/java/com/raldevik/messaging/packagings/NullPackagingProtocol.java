/*
 * Inert packaging protocol with a shared INSTANCE whose match and unpack methods, and the extra
 * coerce method, all return null, so a protocol lookup that reaches it finds nothing and an unpack
 * yields no parts.
 */
package com.raldevik.messaging.packagings;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.messages.MessagePartList;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

/** Stub protocol implementation.
 */
public class NullPackagingProtocol
  implements PackagingProtocol
{
  /**
   * Single shared instance; the class keeps no state, so callers can use this instead of making
   * new ones.
   */
  public static final NullPackagingProtocol INSTANCE = new NullPackagingProtocol();

  public String getName() { return "null packaging"; }

  public PackagingProtocol match(Message m)
    throws MessageException
  { return null; }

  public PackagingProtocol match(MimeType mt)
    throws MessageException
  { return null; }

  public MessagePartList unpack(Message m)
    throws MessageException
  { return null; }

  public MessagePartList coerce(MessagePartList parts)
  { return null; }
}
