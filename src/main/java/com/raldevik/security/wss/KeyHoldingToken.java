package com.raldevik.security.wss;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * A security token that also yields a key and its certificate chain.
 */
public interface KeyHoldingToken extends SecurityToken {

  /** Returns the certificate chain of this token.
      @throws Exception if there was a problem extracting the certs.
   */
  public X509Certificate[] getCertificateChain() throws Exception;

  /** Gets the key held by this token. */
  public Key getKey() throws Exception;

}
