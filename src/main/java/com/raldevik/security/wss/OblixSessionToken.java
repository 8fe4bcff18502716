/*
 * Session token subclass the factory picks when ValueType equals VALUE_TYPE; all behaviour is
 * inherited from the base.
 */
package com.raldevik.security.wss;

import org.w3c.dom.Element;

/**
 Encapsulates an Oblix session token
 */
public class OblixSessionToken extends BaseSessionToken
{
  public static final String VALUE_TYPE = "ap:OblixSessionToken";

  public OblixSessionToken(Element tokElem)
  {
    super(tokElem);
  }
}
