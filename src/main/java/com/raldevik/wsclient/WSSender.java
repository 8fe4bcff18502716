package com.raldevik.wsclient;

import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.creds.APCredentialSelector;

/**
 * Sends messages to one {@link WSEndpoint}. Errors are not thrown: they are returned in the
 * response's {@link WSMessage#getError()}.
 */
public interface WSSender {

    WSEndpoint getEndpoint();

    WSMessage createMessage();

    WSMessage send(WSMessage request);

    /**
     * @return the status of the last response (e.g. the HTTP status), or Integer.MIN_VALUE
     */
    int getStatus();

    boolean isPortAvailable();

    int getTimeout();

    void setTimeout(int millis);

    void setKeepAlive(boolean keepAlive);

    void setCredentials(UserPasswordCredentials creds);

    void setCredentials(APCredentialSelector creds);
}
