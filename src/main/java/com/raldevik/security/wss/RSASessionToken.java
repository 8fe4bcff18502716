/*
 * Session token subclass chosen by the factory for this VALUE_TYPE; behaviour comes from the base.
 */
package com.raldevik.security.wss;

import org.w3c.dom.Element;

/**
 Encapsulates a RSA session token
 */
public class RSASessionToken extends BaseSessionToken
{
  public static final String VALUE_TYPE = "ap:ctsession";

  public RSASessionToken(Element tokElem)
  {
    super(tokElem);
  }
}
