/*
 * Static registry of packaging protocols, kept both by name and in registration order. Lookup by
 * name goes through the map, while findProtocol asks each protocol in order to match a message or
 * a MIME type and stops at the first non-null answer. The static block registers the two built-in
 * protocols when the class loads, so their order decides which wins when both could match.
 */
package com.raldevik.messaging.packagings;

import com.raldevik.messaging.messages.Message;
import com.raldevik.messaging.packagings.mime.javamail.JavamailMimePackagingProtocol;
import com.raldevik.messaging.packagings.mtom.dotnet.DotNetMtomPackagingProtocol;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.mime.MimeType;

import java.util.ArrayList;
import java.util.HashMap;

public final class PackagingFactory
{
  private PackagingFactory() {}

  public static void register(PackagingProtocol proto)
  {
    // A second protocol with the same name replaces the first in the map, but both stay in the
    // list.
    s_byName.put(proto.getName(), proto);
    s_list.add(proto);
  }

  public static PackagingProtocol findProtocolByName(String name)
  {
    // Returns null when no protocol was registered under this name.
    return (PackagingProtocol) s_byName.get(name);
  }

  public static PackagingProtocol findProtocol(Message msg)
    throws MessageException
  {
    PackagingProtocol proto = null;
    // Returns the first registered protocol that matches.
    for (int i=0, imax=s_list.size(); i < imax; i++)
    {
      PackagingProtocol p = (PackagingProtocol) s_list.get(i);
      // The result of match is kept, not p itself, so a protocol may answer with another protocol
      // object.
      proto = p.match(msg);
      if (proto != null)
        break;
    }

    // Null when the list is empty or no protocol matched.
    return proto;
  }

  public static PackagingProtocol findProtocol(MimeType mt)
    throws MessageException
  {
    PackagingProtocol proto = null;
    // Returns the first registered protocol that matches.
    for (int i=0, imax=s_list.size(); i < imax; i++)
    {
      PackagingProtocol p = (PackagingProtocol) s_list.get(i);
      // Same first-match rule as the Message overload, applied to a media type.
      proto = p.match(mt);
      if (proto != null)
        break;
    }

    return proto;
  }

  private static final HashMap s_byName = new HashMap();
  /**
   * Registration order, which sets the priority that findProtocol tries protocols in.
   */
  private static final ArrayList s_list = new ArrayList();

  // built-in packagings, MTOM first: MIME matches every multipart/*
  static { register(new DotNetMtomPackagingProtocol()); register(new JavamailMimePackagingProtocol()); }
}
