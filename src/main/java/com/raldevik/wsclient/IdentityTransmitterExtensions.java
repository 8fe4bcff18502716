package com.raldevik.wsclient;

import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.protocol.creds.SimpleCredentialSet;

/**
 * Process-wide settings of the identity transmitters.
 */
public final class IdentityTransmitterExtensions {

    private static final APCredentialSelector s_defaultCreds = new SimpleCredentialSet();

    private IdentityTransmitterExtensions() {
    }

    /**
     * @return the credentials used where a call gives none; no default credentials are configured,
     *         so the set is empty
     */
    public static APCredentialSelector getDefaultCreds() {
        return s_defaultCreds;
    }
}
