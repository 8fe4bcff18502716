package com.raldevik.wsclient;

import com.raldevik.protocol.MessageException;
import com.raldevik.security.wss.WSSecToken;

/**
 * An interface implemented by classes that provide WS-Security tokens for outgoing client messages.
 *
 */
public interface ClientTokenProvider {
    
    /**
     * Returns the token to add to an outgoing message. Null means none.
     */
    WSSecToken provideToken() throws MessageException;

}
