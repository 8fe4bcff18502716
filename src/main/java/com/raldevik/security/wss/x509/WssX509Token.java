package com.raldevik.security.wss.x509;

import com.raldevik.security.wss.KeyHoldingToken;
import com.raldevik.security.wss.WSSecBinarySecurityToken;
import com.raldevik.security.wss.WSSecHelper;

import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulates an X509 certificate presented in a wsse:BinarySecurityToken.
 * The subclasses give the namespaces and value types of a WSS dialect.
 */
public abstract class WssX509Token implements WSSecBinarySecurityToken, KeyHoldingToken {

    public static final String WSSE11_NS = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";

    /** The ValueType of the token */
    protected String valueType;
    /** The Base64 text of the token */
    protected String rawValue;
    /** The certificates of the token, the first is the token's own */
    protected X509Certificate[] certChain;

    private Element m_element;
    private String m_wsuId;

    /**
     * Reads the ValueType, the Base64 value and the wsu:Id of a token element.
     * The subclass decodes the value.
     * @throws IllegalArgumentException if the element is not a BinarySecurityToken of the dialect
     * @throws CertificateException if the value is not Base64 encoded
     */
    protected WssX509Token(Element e, String wssNs, String wsuNs) throws CertificateException {
        // The element must be a BinarySecurityToken in this dialect's namespace. A token of the
        // other dialect is rejected here.
        if (!BST_TAG.equals(e.getLocalName()) || !wssNs.equals(e.getNamespaceURI())) {
            throw new IllegalArgumentException("Not a {" + wssNs + "}" + BST_TAG + " element: {"
                                               + e.getNamespaceURI() + "}" + e.getLocalName());
        }
        m_element = e;
        String enc = e.getAttribute("EncodingType");
        // A missing EncodingType is taken as the dialect's Base64 type. Any other value is
        // refused.
        if (enc.length() > 0 && !enc.equals(getDefaultEncodingType())) {
            throw new CertificateException("Unsupported EncodingType \"" + enc + "\" for an X509Token");
        }
        valueType = e.getAttribute("ValueType");
        if (valueType.length() == 0) {
            // A missing ValueType defaults to the single-certificate type of the dialect.
            valueType = getDefaultValueType();
        }
        // The value is kept as text. certChain stays null until the subclass decodes it, and
        // getKey needs it.
        rawValue = e.getTextContent().trim();
        m_wsuId = e.getAttributeNS(wsuNs, "Id");
        // An empty wsu:Id is stored as null, so that asReference gives the element a new one.
        if (m_wsuId.length() == 0) {
            m_wsuId = null;
        }
    }

    /**
     * Makes a token for a certificate, with a new wsu:Id.
     * @throws CertificateException if the certificate cannot be encoded
     */
    protected WssX509Token(X509Certificate certificate) throws CertificateException {
        // This token has no element. Its wsu:Id is set here, so asReference never touches
        // m_element.
        certChain = new X509Certificate[] { certificate };
        rawValue = Base64.getEncoder().encodeToString(certificate.getEncoded());
        m_wsuId = WSSecHelper.genNewWsuId("X509Token-");
    }

    /** @return the EncodingType URI of Base64 values in the dialect */
    protected abstract String getDefaultEncodingType();

    /** @return the ValueType of a single X.509 v3 certificate in the dialect */
    public abstract String getDefaultValueType();

    /** @return the WSS 1.1 TokenType for references to the token, or null */
    public abstract String getWsse11TokenType();

    /** @return the namespace of the BinarySecurityToken element */
    public abstract String getTokenElementNamespace();

    public String getId() {
        return m_wsuId;
    }

    public String getWsuId() {
        return m_wsuId;
    }

    public Element getElement() {
        return m_element;
    }

    public X509Certificate[] getCertificateChain() throws Exception {
        return certChain;
    }

    public Key getKey() throws Exception {
        // This is the public key of the first certificate, the token's own.
        return certChain[0].getPublicKey();
    }

    /**
     * The wsu (utility) schema of both WSS dialects sits beside the secext schema.
     */
    private String getWsuNamespace() {
        // Example: "...wssecurity-secext-1.0.xsd" becomes "...wssecurity-utility-1.0.xsd".
        return getTokenElementNamespace().replace("secext", "utility");
    }

    /**
     * Creates a wsse:BinarySecurityToken element for this token.
     */
    public Element asElement(Document doc) {
        String ns = getTokenElementNamespace();
        Element e = doc.createElementNS(ns, "wsse:" + BST_TAG);
        // The prefixes are declared as attributes so that the element serializes correctly on its
        // own.
        e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", ns);
        e.setAttribute("ValueType", valueType);
        e.setAttribute("EncodingType", getDefaultEncodingType());
        if (m_wsuId != null) {
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", getWsuNamespace());
            // The wsu:Id is written only when the token has one.
            e.setAttributeNS(getWsuNamespace(), "wsu:Id", m_wsuId);
        }
        e.appendChild(doc.createTextNode(rawValue));
        return e;
    }

    /**
     * Creates a wsse:SecurityTokenReference element that refers to this
     * token by its wsu:Id. A token read from an element without a wsu:Id
     * first gives its element a new one, so that the reference resolves.
     */
    public Element asReference(Document doc) {
        // The new Id is written into the element the token was read from. The reference resolves
        // only while that element stays in the message.
        if (m_wsuId == null) {
            m_wsuId = WSSecHelper.genNewWsuId("X509Token-");
            m_element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", getWsuNamespace());
            m_element.setAttributeNS(getWsuNamespace(), "wsu:Id", m_wsuId);
        }
        String ns = getTokenElementNamespace();
        Element str = doc.createElementNS(ns, "wsse:SecurityTokenReference");
        str.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse", ns);
        String tokenType = getWsse11TokenType();
        // The wsse11 TokenType is written only for dialects that return one.
        if (tokenType != null) {
            str.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsse11", WSSE11_NS);
            str.setAttributeNS(WSSE11_NS, "wsse11:TokenType", tokenType);
        }
        Element ref = doc.createElementNS(ns, "wsse:Reference");
        // This is a same-document reference: "#" plus the wsu:Id, with the token's ValueType.
        ref.setAttribute("URI", "#" + m_wsuId);
        ref.setAttribute("ValueType", valueType);
        str.appendChild(ref);
        return str;
    }
}
