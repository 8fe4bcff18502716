/*
 * Wraps a BinarySecurityToken element of unrecognised ValueType, exposing only the element and its
 * wsu:Id; both reference and element building throw UnsupportedOperationException.
 */
package com.raldevik.security.wss;

import org.w3c.dom.Element;

public class BSTUnfamiliar implements WSSecBinarySecurityToken {


  private Element bstElement;

  public BSTUnfamiliar(Element bstElement) {
    this.bstElement = bstElement;
  }

  public String getId()
  {
    return getWsuId();
  }

  public String getWsuId()
  {
    String wsuId = bstElement.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
      "Id");
    // DOM yields an empty string for a missing attribute; mapping it to null makes an absent Id
    // read as null.
    if ("".equals(wsuId)) {
      wsuId = null;
    }
    return wsuId;
  }

  public org.w3c.dom.Element asReference(org.w3c.dom.Document docFactory) {
    throw new UnsupportedOperationException();
  }

  public org.w3c.dom.Element asElement(org.w3c.dom.Document docFactory) {
    throw new UnsupportedOperationException();
  }

  public org.w3c.dom.Element getElement() {
    return bstElement;
  }

}
