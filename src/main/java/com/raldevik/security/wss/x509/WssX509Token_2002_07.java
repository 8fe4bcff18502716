/*
 * Reads and writes an X.509 certificate as a 2002/07-draft WS-Security BinarySecurityToken. The
 * element constructor hands both namespaces to WssX509Token, then builds a one-certificate chain
 * from the base64 raw value. The certificate constructor sets the value type directly.
 */
package com.raldevik.security.wss.x509;

import com.raldevik.security.util.X509CertificateFactory;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

/**
 * Encapsulates an X509 certificate, presented using a WSS/Utility 200207 BinarySecurityToken
 */
public class WssX509Token_2002_07 extends WssX509Token {

    public static final String WSS_NS = "http://schemas.xmlsoap.org/ws/2002/07/secext";
    public static final String WSU_NS = "http://schemas.xmlsoap.org/ws/2002/07/utility";

    /**
     * Value types and the encoding type are prefixed strings compared by exact equality, e.g.
     * VT_X509 is "wsse:X509v3".
     */
    public static final String VT_BASE = "wsse:";
    public static final String VT_X509 = VT_BASE + "X509v3";
    public static final String VT_X509_PKI_PATH = VT_BASE + "X509PKIPathv1";
    public static final String VT_PKCS7 = VT_BASE + "PKCS7";

    public static final String WSS_ENCODING_TYPE_BASE64_URI = VT_BASE + "Base64Binary";


    public WssX509Token_2002_07(Element e) throws CertificateException {
        // valueType and rawValue are superclass fields, read only after this super call returns,
        // so the ValueType check must follow it.
        super(e, WSS_NS, WSU_NS);

        // Check supported ValueType
        if (valueType.equals(VT_X509)) {
            // Create the cert object from the provided base64 encoded text
            X509Certificate cert = X509CertificateFactory.createFromBase64String(rawValue);
            certChain = new X509Certificate[] { cert };
        } else if (valueType.equals(VT_X509_PKI_PATH)) {
            // PKI path and PKCS7 are recognised but refused with UnsupportedOperationException,
            // unlike unknown value types, which fail with IllegalArgumentException in the last
            // branch.
            throw new UnsupportedOperationException("Unsupported ValueType \"" + valueType + "\" for an X509Token" );
        } else if (valueType.equals(VT_PKCS7)) {
            throw new UnsupportedOperationException("Unsupported ValueType \"" + valueType + "\" for an X509Token" );
        } else {
            throw new IllegalArgumentException("Illegal ValueType \"" + valueType + "\" for an X509Token");
        }
    }

    public WssX509Token_2002_07(X509Certificate certificate) throws CertificateException {
        super(certificate);
        // Set after super(certificate), so this class's value type replaces whatever the
        // superclass stored.
        valueType = VT_X509;
    }

    protected String getDefaultEncodingType() {
        return WSS_ENCODING_TYPE_BASE64_URI;
    }

    public String getDefaultValueType() {
        return VT_X509;
    }

    /**
     * No WSS 1.1 token type is reported for this 2002/07 variant.
     */
    public String getWsse11TokenType() {
        return null;
    }

    public String getTokenElementNamespace() {
        return WSS_NS;
    }
}
