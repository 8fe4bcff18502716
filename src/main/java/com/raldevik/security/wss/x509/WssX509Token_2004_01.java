/*
 * Reads an OASIS WSS 1.0 BinarySecurityToken element of the X.509 token profile into a certificate
 * chain. After the superclass constructor has handled the element with the 2004/01 secext and
 * utility namespaces, only the X509v3 value type is accepted. Its Base64 value becomes one
 * certificate, and text that is not a certificate throws CertificateException. The overrides
 * report this profile's namespace, encoding and value-type URIs.
 */
package com.raldevik.security.wss.x509;

import com.raldevik.security.util.X509CertificateFactory;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

/**
 * Encapsulates an X509 certificate, presented using an OASIS WSS 1.0 (2004/01)
 * BinarySecurityToken of the X.509 token profile.
 */
public class WssX509Token_2004_01 extends WssX509Token {

    public static final String WSS_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    public static final String VT_BASE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#";
    public static final String VT_X509 = VT_BASE + "X509v3";
    public static final String VT_X509_PKI_PATH = VT_BASE + "X509PKIPathv1";
    public static final String VT_PKCS7 = VT_BASE + "PKCS7";

    public static final String WSS_ENCODING_TYPE_BASE64_URI =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";


    public WssX509Token_2004_01(Element e) throws CertificateException {
        super(e, WSS_NS, WSU_NS);

        // Check supported ValueType
        if (valueType.equals(VT_X509)) {
            // Create the cert object from the provided base64 encoded text
            X509Certificate cert = X509CertificateFactory.createFromBase64String(rawValue);
            // An X509v3 token holds one certificate, so the chain has just that entry.
            certChain = new X509Certificate[] { cert };
        } else if (valueType.equals(VT_X509_PKI_PATH)) {
            // PKI-path and PKCS#7 values are known forms of the profile and are refused as
            // unsupported, while any other value type is rejected as illegal.
            throw new UnsupportedOperationException("Unsupported ValueType \"" + valueType + "\" for an X509Token" );
        } else if (valueType.equals(VT_PKCS7)) {
            throw new UnsupportedOperationException("Unsupported ValueType \"" + valueType + "\" for an X509Token" );
        } else {
            throw new IllegalArgumentException("Illegal ValueType \"" + valueType + "\" for an X509Token");
        }
    }

    protected String getDefaultEncodingType() {
        return WSS_ENCODING_TYPE_BASE64_URI;
    }

    /**
     * The default value type and the WSS 1.1 token type are both X509v3.
     */
    public String getDefaultValueType() {
        return VT_X509;
    }

    public String getWsse11TokenType() {
        return VT_X509;
    }

    public String getTokenElementNamespace() {
        return WSS_NS;
    }
}
