package com.raldevik.wsclient;

import com.raldevik.messaging.messages.MessageContent;
import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.creds.APCredential;
import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.protocol.creds.APCredentialSet;
import com.raldevik.protocol.creds.SimpleCredentialSet;
import com.raldevik.protocol.creds.SimpleObjectCredential;
import com.raldevik.security.wss.WSSecHelper;
import com.raldevik.security.wss.WSSecSimpleIdentityAssertionToken;
import com.raldevik.security.wss.WSSecToken;
import com.raldevik.util.ProcessingContextHolder;
import com.raldevik.util.security.APIdentity;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Simple IdentityTranmitter implementation that allows a default subject and default transport and application 
 * credentials to be overriden for each
 * call.
 */
public class DefaultIdentityTransmitter implements IdentityTransmitter {

    private static final long MSECS_PER_SEC = 1000;
    private static final long SECS_PER_MIN = 60;
    private static final long MINS_PER_HR = 60;
    private static final long HRS_PER_DAY = 24;
    private static final long DAYS_PER_YR = 365;
    // NOTE: leap years (and leap seconds) are ignored!
    private static final long ONE_HUNDRED_YRS = MSECS_PER_SEC * SECS_PER_MIN * MINS_PER_HR * HRS_PER_DAY * DAYS_PER_YR
            * 100;
    private static final long DEFAULT_SHELF_LIFE = ONE_HUNDRED_YRS;

    // flushing policy stuff
    // 
    private WSSecToken cachedToken;
    /**
     * A cached token is reused only while the current provider equals this one.
     */
    private ClientTokenProvider cachedTokenAssertionProvider; // ClientTokenProvider where the cached token came from.
    private long tokenShelfLifeMillis;

    // these are passed in during construction.
    //
    private APIdentity txmIdent; // the declared identity to send. If null, then look for a declared identity in the 
                                 // current context.

    // the creds passed in in during construction.
    private APCredentialSet httpCreds;
    private APCredentialSet soapCreds;

    // the options for the the transports. These probably won't be set during construction.
    //
    private Properties httpTxmOpts;
    private Properties soapTxmOpts;


    /**
     * construct an identity transmitter.
     *
     * @param subject      The subject identity that will be passed in every identity packet.
     * @param applicationCs the credentials to use in sending application identity packets. May cause the subject 
     *                     identity to be overridden.
     * @param transportCs  the credentials to use in sending transport identity packets. May cause the subject identity 
     *                     to be overridden.
     */
    public DefaultIdentityTransmitter(APIdentity subject, APCredentialSelector applicationCs, APCredentialSelector 
            transportCs) {

        txmIdent = subject;
        // An APCredentialSet is kept as the same object. Any other selector is copied into a new
        // SimpleCredentialSet.
        soapCreds = makeCredSet(applicationCs);
        httpCreds = makeCredSet(transportCs);
        soapTxmOpts = null;
        httpTxmOpts = null;

        cachedToken = null;
        tokenShelfLifeMillis = DEFAULT_SHELF_LIFE;
    }


    private static APCredentialSet makeCredSet(APCredentialSelector cs) {

        // A set passed in stays shared with the caller, so later changes to it show through here.
        if (cs instanceof APCredentialSet) {
            return (APCredentialSet) cs;
        }

        APCredentialSet outCreds = new SimpleCredentialSet();
        SimpleCredentialSet.updateStandardCredSet(cs, outCreds, true);

        return outCreds;
    }


    /**
     * retrieve the "TrustedIssuer" credential from the <code>cs</code> parameter. If this credential doesn't exist then
     * "Username" is used.
     *
     * @param  cs
     *
     * @return The value of "TrustedIssuer" in <code>cs</code> or null if it's not defined or expired.
     */
    public static String getTrustedIssuer(APCredentialSelector cs) {

        Object issuer = cs.getCredentialValue("TrustedIssuer");

        // Falls back to Username when TrustedIssuer is absent, so the result can be null.
        return (issuer == null) ? getHttpUsername(cs) : issuer.toString();
    }


    /**
     * retrieve the "TrustedIssuerSecret" credential from the <code>cs</code> parameter. If this credential doesn't 
     * exist then "Password" is used.
     *
     * @param  cs
     *
     * @return The value of "TrustedIssuerSecret" in <code>cs</code> or null if it's not defined or expired.
     */
    public static String getTrustedIssuerSecret(APCredentialSelector cs) {

        Object secret = cs.getCredentialValue("TrustedIssuerSecret");

        // Falls back to Password when TrustedIssuerSecret is absent.
        return (secret == null) ? getHttpPassword(cs) : secret.toString();
    }


    /**
     * Get the "Username" credential from <code>cs</code>.
     *
     * @param  cs
     *
     * @return The value of "Username" in <code>cs</code> or null if it's not defined or expired.
     */
    public static String getHttpUsername(APCredentialSelector cs) {

        Object httpUser = cs.getCredentialValue("Username");

        return (httpUser == null) ? null : httpUser.toString();
    }


    /**
     * Get the "Password" credential from <code>cs</code>.
     *
     * @param  cs
     *
     * @return The value of "Password" in <code>cs</code> or null if it's not defined or expired.
     */
    public static String getHttpPassword(APCredentialSelector cs) {

        Object httpPwd = cs.getCredentialValue("Password");

        return (httpPwd == null) ? null : httpPwd.toString();
    }


    /**
     * Get the subject identity from <code>cs</code>. This is either the value of "Subject" or "Username" converted to 
     * an APIdentity (if it isn't one already).
     *
     * @param  cs
     *
     * @return null if neither credential is defined in <code>cs</code> or if it is defined but expired.
     */
    public static APIdentity getSubject(APCredentialSelector cs) {

        APIdentity subject = null;
        // Subject takes priority over Username. A non-APIdentity value is wrapped by its
        // toString() in a SuperSimpleIdentity, which has no realm.
        Object subjectObj = cs.getCredentialValue("Subject");

        if (subjectObj == null) {
            subjectObj = getHttpUsername(cs);
        }

        if (subjectObj != null) {
            if (subjectObj instanceof APIdentity) {
                subject = (APIdentity) subjectObj;
            } else {
                subject = new SuperSimpleIdentity(subjectObj.toString());
            }
        }

        return subject;
    }


    /**
     * override the transport TxmOpts.
     */
    public void setTransportTxmOpts(Properties opts) {

        httpTxmOpts = opts;
    }


    /**
     * retrieve the currently set transport TxmOpts.
     */
    public Properties getTransportTxmOpts() {

        return httpTxmOpts;
    }


    /**
     * override the application TxmOpts.
     */
    public void setApplicationTxmOpts(Properties opts) {

        soapTxmOpts = opts;
    }


    /**
     * retrieve the currently set application TxmOpts.
     */
    public Properties getApplicationTxmOpts() {

        return soapTxmOpts;
    }


    /**
     * transmit identity information for the transport layer. If there are any properties set up to configure the
     * behavior of the transmission they should be applied to <code>sender</code> in a transport-specific manner prior 
     * to starting the transmission.
     *
     * @param sender       The sender to transmit with
     * @param overrideCreds The credentials to send from with priority over the credentials set at construction.
     */
    public void transmitTransportIdentity(WSSender sender, APCredentialSet overrideCreds) {

        // Override credentials, when non-null, replace the constructed transport credentials
        // entirely instead of merging key by key.
        APCredentialSelector effectiveCreds = getEffectiveTxptCreds(overrideCreds);

        if (effectiveCreds != null) {
            String usr = getHttpUsername(effectiveCreds);

            // Basic credentials and keep-alive are set only when a Username resolves. Otherwise
            // the sender is left unchanged.
            if (usr != null) {
                sender.setCredentials(BasicUserPassword.makeUserPassword(effectiveCreds));
                sender.setKeepAlive(true);
            }
        }
    }


    /**
     * inserts identity information into the DOM represented by <code>msgElem</code>.<br>
     *
     * @param msgElem      the message to modify
     * @param overrideCreds override credentials, or null.
     *
     * @throws com.raldevik.protocol.MessageException
     */
    public void transmitApplicationIdentity(Element msgElem, APCredentialSet overrideCreds) throws MessageException {

        WSSecToken wssTok = getTokenToSend(overrideCreds);

        if (wssTok != null) {
            WSSecHelper.addWssToken(msgElem, wssTok);
        }
    }


    public void transmitApplicationIdentity(MessageContent msg, APCredentialSet overrideCreds) throws 
            MessageException {

        WSSecToken wssTok = getTokenToSend(overrideCreds);

        if (wssTok != null) {
            WSSecHelper.addWssToken(msg.getSOAPHeader(), wssTok);
        }
    }


    /**
     * A provider is chosen anew from the effective credentials on each call, so changing the
     * credentials can switch the token type.
     */
    private WSSecToken getTokenToSend(APCredentialSet overrideCreds) throws MessageException {

        APCredentialSelector effectiveCreds = getEffectiveAppCreds(overrideCreds);

        boolean useEncryptEngine = true; // assume the caller wants encrypted usernames

        ClientTokenProvider ctp = ClientTokenProviderFactory.getClientTokenProvider(effectiveCreds, useEncryptEngine);

        WSSecToken wssTok = getCachedToken(ctp);

        if (wssTok == null) {
            wssTok = ctp.provideToken();
            // A null token is never cached, so a provider that yields nothing is asked again next
            // time.
            if (wssTok != null) {
                cacheToken(ctp, wssTok);
            }
        }
        
        return wssTok;
    }


    private WSSecToken getCachedToken(ClientTokenProvider ap) {

        // A different provider drops the cached token before the expiry check. Equality as defined
        // by the provider class decides reuse.
        if (!ap.equals(cachedTokenAssertionProvider)) {
            // not the same provider that fetched the cached token.
            cachedTokenAssertionProvider = null;
            cachedToken = null;
        }

        checkTokenExpiration();

        return cachedToken;
    }


    private void cacheToken(ClientTokenProvider ap, WSSecToken wssTok) {

        cachedTokenAssertionProvider = ap;
        cachedToken = wssTok;
    }


    private void checkTokenExpiration() {

        // Only identity-assertion tokens expire here. Any other cached token stays until the
        // provider changes.
        if (cachedToken != null && cachedToken instanceof WSSecSimpleIdentityAssertionToken) {
            WSSecSimpleIdentityAssertionToken siaTok = (WSSecSimpleIdentityAssertionToken) cachedToken;

            long issuedAt = siaTok.getIssueInstantMillis();

            long expiresAt = issuedAt + getTokenShelfLifeMillis();

            // For example, a token issued at t with a 60000 ms shelf life is dropped once the
            // clock passes t + 60000. A shelf life near Long.MAX_VALUE makes the sum wrap
            // negative, so the token counts as expired.
            if (System.currentTimeMillis() > expiresAt) {
                cachedToken = null;
            }
        }
    }


    /**
     * @param  millis set the token shelf life in milleconds.
     */
    public void setTokenShelfLifeMillis(long millis) {

        // Negative values are clamped to 0. A zero shelf life expires an assertion token as soon
        // as the clock moves past its issue instant.
        tokenShelfLifeMillis = (millis < 0) ? 0 : millis;
    }


    /**
     * @return The token shelf life in milliseconds.
     */
    public long getTokenShelfLifeMillis() {

        return tokenShelfLifeMillis;
    }


    /**
     * Merge the prepopulated application credentials inside this class with the override credentials (possibly 
     * <code>null</code>) passed in.
     */
    private APCredentialSet getEffectiveAppCreds(APCredentialSet overrideCreds) {

        return getEffectiveCreds(overrideCreds, soapCreds, txmIdent);
    }


    /**
     * Merge the prepopulated transport credentials inside this class with the override credentials (possibly 
     * <code>null</code>) passed in.
     */
    private APCredentialSet getEffectiveTxptCreds(APCredentialSet overrideCreds) {

        return getEffectiveCreds(overrideCreds, httpCreds, txmIdent);
    }


    /**
     * The override set, if non-null, is used instead of the constructed set. It is applied first,
     * then the extension defaults. DeclaredIdentity is added last.
     */
    private static APCredentialSet getEffectiveCreds(APCredentialSet progCreds, APCredentialSet declCreds, APIdentity
            txmIdent) {

        APCredentialSelector defCreds = IdentityTransmitterExtensions.getDefaultCreds();
        APCredentialSelector startCreds = (progCreds != null) ? progCreds : declCreds;
        SimpleCredentialSet effCreds = new SimpleCredentialSet();

        SimpleCredentialSet.updateStandardCredSet(startCreds, effCreds, false);
        SimpleCredentialSet.updateStandardCredSet(defCreds, effCreds, false);

        if (txmIdent == null) {
            // This reassigns only the parameter, so the identity from the current context is
            // looked up on every call and never stored in the field.
            txmIdent = ProcessingContextHolder.getCurrentIdentity();
        }

        if (txmIdent != null) {
            APCredential diCred = new SimpleObjectCredential("DeclaredIdentity", txmIdent);
            effCreds.addCredential(diCred);
        }

        return effCreds;
    }

    /**
     * Minimal APIdentity with a name and no realm.
     */
    static class SuperSimpleIdentity implements APIdentity {

        private String name;


        public SuperSimpleIdentity(String name) {

            this.name = name;
        }


        public boolean isAnonymous() {

            return false;
        }


        public String getRealm() {

            return null;
        }


        public String getName() {

            return name;
        }


        public String getFriendlyName() {

            return name;
        }


        public String getLocalePreference() {

            return null;
        }


        public boolean hasCapability(String cap) {

            return false;
        }


        public boolean canSeeCompartment(String cmpt) {

            return false;
        }


        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            // Equals any APIdentity with a null realm and the same name, including one of another
            // class. hashCode uses the name alone, which keeps the two consistent.
            if (!(o instanceof APIdentity)) {
                return false;
            }
            APIdentity other = (APIdentity) o;
            String otherRealm = other.getRealm();
            if (otherRealm != null) {
                return false;
            } // realm null by def.
            String otherName = other.getName();
            if (name != null ? !name.equals(otherName) : otherName != null) {
                return false;
            }
            return true;
        }


        public int hashCode() {

            return (name != null ? name.hashCode() : 0);
        }
    }


}
