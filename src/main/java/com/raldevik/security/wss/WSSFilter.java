package com.raldevik.security.wss;

import com.raldevik.security.util.Keystore;
import com.raldevik.security.util.SecurityHeaderException;
import com.raldevik.util.xmlaccess.DocumentInstance;

/**
 * Checks the WSS header of an incoming document. Success is signalled only by returning without a
 * SecurityHeaderException. The returned object is optional and may be null, so a null return does
 * not mean the header failed.
 */
public interface WSSFilter 
{
  /**
    Process a WSS security header for a document.
    <p>
    The document is protected IFF it doesn't throw a SecurityHeaderException.
    </p>
    <p>
    Optionally, the implementation may return a signature object, which
    encapsulates information about the security header used to protect the doc.
    </p>
    @param doc the Document whose wss header is being processed
    @param keystore where the cert to be used is located
    @return the signature object (see above)
  */
  public Object processSecurityHeader
                     (DocumentInstance doc, Keystore keystore) 
                     throws SecurityHeaderException;

  /**
    Process a WSS security header for a document.
    <p>
    The document is protected IFF it doesn't throw a SecurityHeaderException.
    </p>
    <p>
    Optionally, the implementation may return a signature object, which
    encapsulates information about the security header used to protect the doc.
    </p>
    @param doc the Document whose wss header is being processed
    @param keyAliasKeystore where the cert to be used is located
    @param tcaKeystore the list of trusted certificate authorities
    @param crlKeystore the list of revoked certificates
    @return the signature object (see above)
  */
  public Object processSecurityHeader
                     (DocumentInstance doc, Keystore keyAliasKeystore, 
                      Keystore tcaKeystore, Keystore crlKeystore) 
                     throws SecurityHeaderException; 
}
