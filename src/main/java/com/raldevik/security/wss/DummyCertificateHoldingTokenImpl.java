/*
 * Presents a single X509 certificate as a key-holding token: the chain holds just that certificate
 * and the key is its public key.
 */
package com.raldevik.security.wss;

import java.security.Key;
import java.security.cert.X509Certificate;

public class DummyCertificateHoldingTokenImpl implements KeyHoldingToken {


  private X509Certificate cert;

  public DummyCertificateHoldingTokenImpl(X509Certificate cert)
  {
    this.cert = cert;
  }

  public java.security.cert.X509Certificate[] getCertificateChain()
    throws java.lang.Exception
  {
    return new X509Certificate[] { cert };
  }

  public Key getKey()
    throws java.lang.Exception
  {
    return cert.getPublicKey();
  }

  public String getId()
  {
    // No element backs this token, so both ids are empty strings and the element methods below
    // return null rather than throwing.
    return "";
  }

  public String getWsuId()
  {
    return "";
  }

  public org.w3c.dom.Element asReference(org.w3c.dom.Document prefixResolver)
  {
    return null;
  }

  public org.w3c.dom.Element asElement(org.w3c.dom.Document prefixResolver)
  {
    return null;
  }

  public org.w3c.dom.Element getElement()
  {
    return null;
  }

}
