package com.raldevik.util.security;

import java.security.cert.Certificate;

/**
 * The identity of the sender of an incoming request, as the transport
 * authenticated it.
 */
public interface RequestIdentity {

    /** @return the authenticated user name, or null */
    public String getName();

    /** @return the realm of the name, or null if it is not known */
    public String getRealm();

    /** @return the name qualified by its realm, for display */
    public String getFriendlyName();

    /** @return true if the container puts the user in the role */
    public boolean isInContainerRole(String containerRole);

    /** @return the client's certificate chain, or null */
    public Certificate[] getPeerCertificates();
}
