package com.raldevik.security.util;

import com.raldevik.util.Radix64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Makes X.509 certificates from their encoded forms.
 */
public final class X509CertificateFactory {
    private X509CertificateFactory() {}

    /**
     * @param b64 the Base64 text of a DER certificate; line breaks and
     * other white space are allowed
     * @throws CertificateException if the text is not a certificate
     */
    public static X509Certificate createFromBase64String(String b64) throws CertificateException {
        byte[] der;
        try {
            der = Radix64.radix64ToBytes(b64);
        } catch (IllegalArgumentException e) {
            throw new CertificateException(e.getMessage(), e);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }
}
