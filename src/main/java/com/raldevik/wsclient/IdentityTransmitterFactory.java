package com.raldevik.wsclient;

/**
 * Makes the {@link IdentityTransmitter} used for a destination. An instance set as the global
 * property "com.raldevik.wsclient.IdentityTransmitterFactory" of the processing context is used
 * by {@link ClientSecurityHandler}.
 */
public interface IdentityTransmitterFactory {

    IdentityTransmitter prepareIdentityTransmitter(Object destination, EndpointAuxConfig auxConfig);
}
