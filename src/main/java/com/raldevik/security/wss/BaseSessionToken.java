/*
 * Base for session tokens carried in a BinarySecurityToken: the constructor caches the wsu:Id
 * attribute and the element's trimmed text, which the getters return; reference and element
 * building throw UnsupportedOperationException.
 */
package com.raldevik.security.wss;

import com.raldevik.util.xml.DOM;

import org.w3c.dom.Element;

public class BaseSessionToken implements WSSecBinarySecurityToken {
  private Element                 tokElem;
  private String                  wsuId;
  private String                  ssoTokenVal;

  public BaseSessionToken(Element tokElem)
  {
    this.tokElem = tokElem;
    // Unlike BSTUnfamiliar, a missing Id is kept as the empty string, so getId and getWsuId return
    // "" rather than null.
    wsuId = tokElem.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
    ssoTokenVal = DOM.getTrimmedText(tokElem);
  }

  public java.lang.String getId()
  {
    return wsuId;
  }

  public java.lang.String getWsuId()
  {
    return wsuId;
  }

  public org.w3c.dom.Element asReference(org.w3c.dom.Document prefixResolver)
  {
    throw new UnsupportedOperationException();
  }

  public org.w3c.dom.Element asElement(org.w3c.dom.Document prefixResolver)
  {
    throw new UnsupportedOperationException();
  }

  public org.w3c.dom.Element getElement()
  {
    return tokElem;
  }

  public String getSsoTokenValue()
  {
    return ssoTokenVal;
  }
}
