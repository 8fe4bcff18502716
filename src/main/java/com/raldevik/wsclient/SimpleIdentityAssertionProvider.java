package com.raldevik.wsclient;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.security.wss.WSSecSimpleIdentityAssertionToken;
import com.raldevik.security.wss.WSSecToken;
import com.raldevik.util.security.APIdentity;

/**
 * Provides an identity assertion signed by a trusted issuer. The issuer and its secret are the
 * "TrustedIssuer" and "TrustedIssuerSecret" credentials (else "Username" and "Password"); the
 * subject is the "Subject" credential, else the "DeclaredIdentity", else the "Username", else
 * the issuer itself.
 */
public class SimpleIdentityAssertionProvider implements ClientTokenProvider {

    private APCredentialSelector m_creds;

    public SimpleIdentityAssertionProvider(APCredentialSelector creds) {
        m_creds = creds;
    }

    public WSSecToken provideToken() throws MessageException {
        String issuer = DefaultIdentityTransmitter.getTrustedIssuer(m_creds);
        String secret = DefaultIdentityTransmitter.getTrustedIssuerSecret(m_creds);
        Object declared = m_creds.getCredentialValue("DeclaredIdentity");
        String subject;
        if (m_creds.getCredentialValue("Subject") == null && declared instanceof APIdentity) {
            subject = ((APIdentity) declared).getName();
        } else {
            APIdentity ident = DefaultIdentityTransmitter.getSubject(m_creds);
            subject = (ident == null) ? issuer : ident.getName();
        }
        return new WSSecSimpleIdentityAssertionToken(issuer, secret, subject);
    }
}
