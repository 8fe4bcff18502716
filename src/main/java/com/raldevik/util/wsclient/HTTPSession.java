package com.raldevik.util.wsclient;

import com.raldevik.protocol.TransportException;
import com.raldevik.wsclient.WSClient;
import com.raldevik.wsclient.WSEndpoint;
import com.raldevik.wsclient.WSSender;
import com.raldevik.wsclient.WSSession;

/**
 * HTTP session information
 */
public class HTTPSession implements Session
{
    // public constructor
    /**
     * Load an HTTP Session object
     */
    public HTTPSession()
    {
        // Each HTTPSession starts with its own WSSession from WSClient. setRealSession can replace
        // it later.
        m_session = WSClient.createSession();
    }

    // getSender
    /**
     * Get an {@link com.raldevik.wsclient.WSSender WSSender} from the session
     * @param dest the destination to send a request
     * @return an {@link com.raldevik.wsclient.WSSender WSSender}
     */
    public WSSender getSender(WSEndpoint dest) throws TransportException
    {
        WSSender sender = dest.createSender(m_session);
        // Credentials and timeout are applied to a new sender only when they have been set, so
        // unset values leave the sender as the endpoint created it.
        if (m_login != null)
        {
            sender.setCredentials(m_login);
        }
        if (m_timeout != -1)
        {
            sender.setTimeout(m_timeout);
        }
        // Only the most recent sender is remembered.
        m_lastSender = sender;
        return sender;
    }

    // void setRealSession(WSSession)
    public void setRealSession(WSSession session)
    {
        m_session = session;
    }

    // WSSession getRealSession
    public WSSession getRealSession()
    {
        return m_session;
    }

    // login
    /**
     * Specifies a login command
     * @param info a Login object
     */
    public void login(Login info)
    {
        // Passing null clears the login, and sessionAuthenticates then returns false again.
        m_login = info;
    }

    // setNetworkTimeout
    /**
     * Specifies timeout value in ms for HTTP transport
     * @param millis timeout value
     */
    public void setNetworkTimeout(int millis)
    {
        m_timeout = millis;
    }

    // getNetworkTimeout
    /**
     * Get the timeout value, in msecs
     * @return timeout value
     */
    public int getNetworkTimeout()
    {
        return m_timeout;
    }

    // setThrowable
    /**
     * Set the last error into the session
     * @param t error
     */
    public void setThrowable(Throwable t)
    {
        m_throwable = t;
    }

    // getThrowable
    /**
     * Get the last error from the session
     * @return error if one occurred
     */
    public Throwable getThrowable()
    {
        return m_throwable;
    }

    // sessionAuthenticates
    /**
     * Tells if the HTTP session has been authenticated via a login
     * command
     */
    public boolean sessionAuthenticates()
    {
        return m_login != null;
    }

    // instance data
    WSSession m_session;
    WSSender m_lastSender;
    Throwable m_throwable;
    Login m_login;

    boolean m_authenticates;

    /**
     * -1 means no timeout has been set, and getSender skips setTimeout for it.
     */
    int m_timeout = -1;
}
