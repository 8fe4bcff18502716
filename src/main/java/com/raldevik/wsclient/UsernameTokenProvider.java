/*
 * Builds WS-Security UsernameTokens from the "Username" and "Password" credentials. provideToken
 * reads both through DefaultIdentityTransmitter and fixes at construction whether the password
 * goes as PasswordDigest or PasswordText. The nested UsernameToken then builds a new
 * wsse:UsernameToken element each time toElement is called. Each digest element therefore gets its
 * own nonce and creation time.
 */
package com.raldevik.wsclient;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.security.wss.WSSecHelper;
import com.raldevik.security.wss.WSSecToken;
import com.raldevik.util.xml.DOM;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides a WS-Security UsernameToken made of the "Username" and "Password" credentials.
 * When the password must not travel in clear (useEncryptEngine), it is sent as a
 * PasswordDigest over a fresh nonce and creation time; otherwise as PasswordText.
 */
public class UsernameTokenProvider implements ClientTokenProvider {

    public static final String WSSE_NS =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU_NS =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String PROFILE =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0";
    public static final String PASSWORD_TEXT = PROFILE + "#PasswordText";
    public static final String PASSWORD_DIGEST = PROFILE + "#PasswordDigest";
    private static final String BASE64_BINARY =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    /**
     * One generator is shared by all tokens; each digest element draws 16 fresh nonce bytes from
     * it.
     */
    private static SecureRandom s_random = new SecureRandom();

    private APCredentialSelector m_creds;
    private boolean m_digest;

    /**
     * useEncryptEngine true gives PasswordDigest with Nonce and Created children; false sends the
     * password as PasswordText.
     */
    public UsernameTokenProvider(APCredentialSelector creds, boolean useEncryptEngine) {
        m_creds = creds;
        m_digest = useEncryptEngine;
    }

    public WSSecToken provideToken() throws MessageException {
        String user = DefaultIdentityTransmitter.getHttpUsername(m_creds);
        // Without a username no token is made, and the null return leaves the message without a
        // UsernameToken; a null password still yields a token.
        if (user == null) {
            return null;
        }
        return new UsernameToken(user, DefaultIdentityTransmitter.getHttpPassword(m_creds), m_digest);
    }

    /**
     * The token; each element made from it gets its own nonce and creation time.
     */
    static class UsernameToken implements WSSecToken {

        private String m_user;
        private String m_password;
        private boolean m_digest;

        UsernameToken(String user, String password, boolean digest) {
            m_user = user;
            m_password = password;
            m_digest = digest;
        }

        public Element toElement(Node node) {
            // The element is created by the node's owning document but not appended to node; the
            // caller places the returned element.
            Document doc = DOM.getTheDocument(node);
            Element tok = doc.createElementNS(WSSE_NS, "wsse:UsernameToken");
            // Declaring the wsu prefix on the token itself keeps wsu:Id and wsu:Created resolvable
            // when the element is moved or serialized alone.
            DOM.addNamespaceAttr(tok, "wsu", WSU_NS);
            tok.setAttributeNS(WSU_NS, "wsu:Id", WSSecHelper.genNewWsuId("UsernameToken-"));
            addText(doc, tok, WSSE_NS, "wsse:Username", m_user);
            // A null password gives a token with only a Username child.
            if (m_password != null) {
                if (m_digest) {
                    // 16 random bytes encode to 24 Base64 characters (six 4-character groups, the
                    // last padded with "==").
                    byte[] nonceBytes = new byte[16];
                    s_random.nextBytes(nonceBytes);
                    String nonce = Base64.getEncoder().encodeToString(nonceBytes);
                    // The time is formatted in UTC so that the literal 'Z' suffix is correct.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String created = fmt.format(new Date());
                    // The same nonce and created strings that are written below are passed to
                    // digestNonceTimePwd, so the receiver can recompute the digest from the
                    // element.
                    addText(doc, tok, WSSE_NS, "wsse:Password",
                            WSSecHelper.digestNonceTimePwd(nonce, created, m_password))
                        .setAttribute("Type", PASSWORD_DIGEST);
                    addText(doc, tok, WSSE_NS, "wsse:Nonce", nonce).setAttribute("EncodingType", BASE64_BINARY);
                    addText(doc, tok, WSU_NS, "wsu:Created", created);
                } else {
                    addText(doc, tok, WSSE_NS, "wsse:Password", m_password).setAttribute("Type", PASSWORD_TEXT);
                }
            }
            return tok;
        }

        /**
         * Returns the new child so callers can chain setAttribute for Type or EncodingType.
         */
        private static Element addText(Document doc, Element parent, String ns, String qname, String text) {
            Element e = doc.createElementNS(ns, qname);
            e.appendChild(doc.createTextNode(text));
            parent.appendChild(e);
            return e;
        }
    }
}
