/*
 * Session token subclass built by the factory when ValueType matches VALUE_TYPE; it inherits all
 * behaviour.
 */
package com.raldevik.security.wss;

import org.w3c.dom.Element;

/**
  Encapsulates a SiteMinder session token.
 */
public class SiteMinderSessionToken extends BaseSessionToken
{
  public static final String VALUE_TYPE = "ap:smsession";

  public SiteMinderSessionToken(Element tokElem)
  {
    super(tokElem);
  }
}
