/*
 * Chooses which token provider secures an outgoing client message, based only on which credential
 * values are present in the selector. The tests run in a fixed order and the first match wins. The
 * issuer name and secret together, or a username and password with an issuer URL or sphere URL,
 * select a SimpleIdentityAssertionProvider. A username and password alone select a
 * UsernameTokenProvider that is given the encrypt flag. Anything else gets a shared provider that
 * supplies no token.
 */
package com.raldevik.wsclient;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.security.wss.WSSecToken;
import com.raldevik.util.security.APIdentity;

/**
 * Factory methods for creating ClientTokenProviders
 */
public final class ClientTokenProviderFactory {

    private ClientTokenProviderFactory() {
        // non-constructable
    }


    public static ClientTokenProvider getClientTokenProvider(APCredentialSelector effectiveCreds, boolean useEncryptEngine) {

        // The String and APIdentity casts throw ClassCastException if a credential is stored as
        // another type; Subject stays an Object, so a value of any type counts.
        String issuerName = (String) effectiveCreds.getCredentialValue("TrustedIssuer");
        String issuerSecret = (String) effectiveCreds.getCredentialValue("TrustedIssuerSecret");
        String issuerUrl = (String) effectiveCreds.getCredentialValue("TrustedIssuerUrl");
        Object subject = effectiveCreds.getCredentialValue("Subject");
        String username = (String) effectiveCreds.getCredentialValue("Username");
        String password = (String) effectiveCreds.getCredentialValue("Password");
        String sphereUrl = (String) effectiveCreds.getCredentialValue("SphereUrl");
        APIdentity curIdent = (APIdentity) effectiveCreds.getCredentialValue("DeclaredIdentity");

        // Example: Username, Password and TrustedIssuerUrl set, no issuer name, gives the fourth
        // branch and an assertion provider; the same without a URL gives the seventh branch and a
        // username-token provider.
        if (have(issuerName) && have(issuerSecret) && have(subject)) {

            // Construct assertion-based provider.
            return new SimpleIdentityAssertionProvider(effectiveCreds);

        } else if (have(issuerName) && have(issuerSecret) && have(username)) {

            // Construct assertion-based provider.
            return new SimpleIdentityAssertionProvider(effectiveCreds);

        } else if (have(issuerName) && have(issuerSecret) && have(curIdent)) {

            // Construct assertion-based provider.
            return new SimpleIdentityAssertionProvider(effectiveCreds);

        } else if (have(username) && have(password) && have(issuerUrl)) {

            // Construct assertion-based provider.
            return new SimpleIdentityAssertionProvider(effectiveCreds);

        } else if (have(username) && have(password) && have(sphereUrl)) {

            // Construct assertion-based provider.
            return new SimpleIdentityAssertionProvider(effectiveCreds);

        } else if (have(issuerName) && have(issuerSecret)) {

            // Construct assertion-based provider.
            return new SimpleIdentityAssertionProvider(effectiveCreds);

        } else if (have(username) && have(password)) {

            // construct username-token provider.
            return new UsernameTokenProvider(effectiveCreds, useEncryptEngine);

        } else {

            // The shared instance's provideToken returns null, which callers must treat as sending
            // no token.
            return NullTokenProvider.getInstance();
        }
    }


    /**
     * Only null counts as absent; an empty string still counts as present.
     */
    private static boolean have(Object o) {

        return o != null;
    }


    /**
     * Provides no token.
     */
    private static class NullTokenProvider implements ClientTokenProvider {

        private static NullTokenProvider ourInstance = new NullTokenProvider();


        public static NullTokenProvider getInstance() {

            return ourInstance;
        }


        public WSSecToken provideToken() throws MessageException {

            return null;
        }
    }

}
