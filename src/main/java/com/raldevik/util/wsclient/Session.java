package com.raldevik.util.wsclient;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSSender;

/**
 * A session used to obtain senders for requests
 */
public interface Session
{
    /**
     * Get an {@link com.raldevik.wsclient.WSSender WSSender} from the session
     * @param dest the destination to send a request
     * @return an {@link com.raldevik.wsclient.WSSender WSSender}
     */
    WSSender getSender(WSEndpoint dest)
        throws TransportException;

    /**
     * Set the last error into the session
     * @param t error
     */
    void setThrowable(Throwable t);

    /**
     * Get the last error from the session
     * @return error if one occurred
     */
    Throwable getThrowable();

    /**
     * Tells if the session has been authenticated via a login
     * command
     */
    boolean sessionAuthenticates();
}
