package com.raldevik.wsclient;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.util.text.TextManager;

/**
 * Base of the standard senders: keeps the credentials given to the sender and applies them
 * to each request through the transport's HTTP credentials.
 */
public abstract class StandardSenderBase extends AbstractSender {

    /**
     * Authentication mechanism id of HTTP Basic authentication.
     */
    public static final int AUTHN_HTTP_BASIC = 1;

    private static TextManager errors = Package.errors;

    protected UserPasswordCredentials m_creds;

    protected StandardSenderBase(WSSession session, WSEndpoint ep) {
        super(session, ep);
    }

    public void setCredentials(UserPasswordCredentials creds) {
        m_creds = creds;
    }

    /**
     * Takes the user name and password of the credential set.
     */
    public void setCredentials(APCredentialSelector creds) {
        // A null selector clears the credentials, so addCreds then leaves requests without
        // credentials.
        m_creds = (creds == null) ? null : BasicUserPassword.makeUserPassword(creds);
    }

    /**
     * @return true for the mechanisms that this base class applies itself
     */
    protected boolean isStandardKnownAuthnMechId(int authnMechId) {
        // Only HTTP Basic counts as standard here; every other mechanism id gives false.
        return authnMechId == AUTHN_HTTP_BASIC;
    }

    /**
     * Applies the credentials set on this sender, if any, to the next request.
     * @exception MessageException the transport cannot send HTTP credentials
     */
    protected void addCreds(WSMessage request) throws MessageException {
        // With no credentials the request goes out as it is, and the transport is never asked
        // about HTTP Basic.
        if (m_creds == null) {
            return;
        }
        // A transport that cannot carry HTTP Basic fails the request rather than sending it
        // without the credentials the caller set.
        if (!supportsAuthnMechId(AUTHN_HTTP_BASIC)) {
            throw new MessageException(11, 0x10000000,
                                       errors.getText("StandardSender-no-http-creds",
                                                      new Object[]{getEndpoint().getLocation()}));
        }
        addHttpCreds(m_creds);
    }

    public abstract int defaultAuthnMechId();

    public abstract boolean supportsAuthnMechId(int authnMechId);

    /**
     * Sets the credentials as transport (HTTP Basic) credentials of the next request.
     */
    public abstract void addHttpCreds(UserPasswordCredentials usrPwd);
}
