package com.raldevik.wsclient;

/**
 * A collection of auxilliary configuration information with respect to the endpoint to which a
 * {@link com.raldevik.wsclient.WSContext} will communicate. The implementation of
 * {@link com.raldevik.wsclient.WSContext} which uses many of the elements of the this
 * class is entirely free to use any or all (or none) of them.
 *
 * See also {@link com.raldevik.wsclient.IdentityTransmitterFactory}.
 */
public interface EndpointAuxConfig {
}
