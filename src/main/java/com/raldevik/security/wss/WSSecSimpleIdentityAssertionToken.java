package com.raldevik.security.wss;

import com.raldevik.security.util.Hash;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An identity assertion made by a trusted issuer: the issuer states that
 * the subject is the sender, at an issue instant, and signs the statement
 * with the secret it shares with the receiver.
 * <pre>
 * &lt;ap:IdentityAssertion xmlns:ap="http://namespace.raldevik.com/amf"
 *     Issuer="issuer" IssueInstant="2020-01-01T00:00:00Z"&gt;
 *   &lt;ap:Subject&gt;subject&lt;/ap:Subject&gt;
 *   &lt;ap:Signature&gt;Base64(HMAC-SHA1(secret, issuer LF subject LF IssueInstant))&lt;/ap:Signature&gt;
 * &lt;/ap:IdentityAssertion&gt;
 * </pre>
 */
public class WSSecSimpleIdentityAssertionToken implements WSSecToken {
    public static final String NS = "http://namespace.raldevik.com/amf";
    public static final String PREFIX = "ap";
    public static final String TAG = "IdentityAssertion";

    private String m_issuer;
    private String m_subject;
    private long m_issueInstant;
    private String m_signature;

    /**
     * Makes an assertion issued now.
     * @throws WSSecTokenRuntimeException if the signature cannot be computed
     */
    public WSSecSimpleIdentityAssertionToken(String issuer, String issuerSecret, String subject) {
        m_issuer = issuer;
        m_subject = subject;
        m_issueInstant = Instant.now().truncatedTo(ChronoUnit.SECONDS).toEpochMilli();
        try {
            m_signature = Hash.hashHMAC_SHA1(issuerSecret, issuer + "\n" + subject + "\n" + getIssueInstant());
        } catch (GeneralSecurityException e) {
            throw new WSSecTokenRuntimeException(e.getMessage(), e);
        }
    }

    /** @return the issue instant, in milliseconds since 1970 */
    public long getIssueInstantMillis() {
        return m_issueInstant;
    }

    private String getIssueInstant() {
        return Instant.ofEpochMilli(m_issueInstant).toString();
    }

    public Element toElement(Node n) {
        Document doc = (n instanceof Document) ? (Document) n : n.getOwnerDocument();
        Element e = doc.createElementNS(NS, PREFIX + ":" + TAG);
        e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + PREFIX, NS);
        e.setAttribute("Issuer", m_issuer);
        e.setAttribute("IssueInstant", getIssueInstant());
        Element subj = doc.createElementNS(NS, PREFIX + ":Subject");
        subj.appendChild(doc.createTextNode(m_subject));
        e.appendChild(subj);
        Element sig = doc.createElementNS(NS, PREFIX + ":Signature");
        sig.appendChild(doc.createTextNode(m_signature));
        e.appendChild(sig);
        return e;
    }
}
