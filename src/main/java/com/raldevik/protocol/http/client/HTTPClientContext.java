package com.raldevik.protocol.http.client;

import java.net.URI;

/**
 * The settings for the requests of one sender: timeouts and keep-alive.
 * A new context starts from the default {@link HTTPClientConfig}.
 */
public class HTTPClientContext
{
	private HTTPSession m_session;
	private int m_connectTimeout;
	private int m_readTimeout;
	private boolean m_keepAlive;

	public HTTPClientContext (HTTPSession session)
	{
		m_session = (session != null) ? session : new HTTPSession();
		m_connectTimeout = HTTPClientConfig.DEFAULT_TIMEOUT;
		m_readTimeout = HTTPClientConfig.DEFAULT_TIMEOUT;
		m_keepAlive = HTTPClientConfig.getDefault().isKeepAliveEnabled();
	}

	/**
	 * @return the configuration that new contexts start from
	 */
	public static HTTPClientConfig getDefaultConfig ()
	{
		return HTTPClientConfig.getDefault();
	}

	HTTPSession getSession ()
	{
		return m_session;
	}

	int getConnectTimeout ()
	{
		return m_connectTimeout;
	}

	/**
	 * @return the read timeout in milliseconds (0 = none)
	 */
	public int getReadTimeout ()
	{
		return m_readTimeout;
	}

	/**
	 * Sets the connect and the read timeout, in milliseconds (0 = none).
	 */
	public void setTimeouts (int millis)
	{
		m_connectTimeout = millis;
		m_readTimeout = millis;
	}

	public boolean isKeepAliveEnabled ()
	{
		return m_keepAlive;
	}

	public void setKeepAliveEnabled (boolean keepAlive)
	{
		m_keepAlive = keepAlive;
	}

	/**
	 * @return true if a connection to the host and port of the URI can be
	 *         opened within the connect timeout
	 */
	public boolean isAvailable (URI target)
	{
		return HTTPClient.isAvailable(target, m_connectTimeout);
	}
}
