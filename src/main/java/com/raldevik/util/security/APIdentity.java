package com.raldevik.util.security;

/**
 * An identity that a client declares for itself or on behalf of
 * a user when it sends a message.
 */
public interface APIdentity {

    /** @return the name of the identity, or null */
    public String getName();

    /** @return the realm of the name, or null if it has none */
    public String getRealm();
}
