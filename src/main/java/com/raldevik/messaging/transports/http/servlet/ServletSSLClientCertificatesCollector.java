/*
 * Returns the X.509 client certificate chain that the servlet container stores as a request
 * attribute, for requests that arrived through the servlet transport. A null request throws
 * NullPointerException and any other request type throws IllegalStateException. A session is
 * created before the attribute is read. The result is null when there is no servlet request or the
 * attribute is absent.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.messaging.messages.RequestMessage;
import com.raldevik.util.text.TextManager;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

/**
 * Collects the SSL client certificate chain from a servlet request.
 */
public final class ServletSSLClientCertificatesCollector
    implements ICertificateCredentialsCollector
{
    private static final String X509_CERTIFICATE_ATTRIBUTE = "javax.servlet.request.X509Certificate";
    private static TextManager errors = Package.errors;

    public Certificate[] collectCertificateCredentials(RequestMessage request)
    {
        if (null == request)
            throw new NullPointerException(errors.getText("Servlet-NullPointer-Exception"));

        if (!(request instanceof ServletRequestMessage))
            throw new IllegalStateException(errors.getText("Servlet-Illegal-Exception6"));

        X509Certificate[] chain = null;
        HttpServletRequest servletReq = ((ServletRequestMessage) request).getHttpServletRequest();
        if (null != servletReq)
        {
            // Calls getSession(true), which creates a session for the request if none exists yet.
            ensureSessionExists(servletReq);
            // Reads the standard servlet attribute where containers place the client certificate
            // chain for TLS connections.
            chain = (X509Certificate[])servletReq.getAttribute(X509_CERTIFICATE_ATTRIBUTE);
        }

        return chain;
    }

    private void ensureSessionExists(HttpServletRequest req)
    {
        req.getSession(true);
        return;
    }
}
