package com.raldevik.protocol.http.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings that new {@link HTTPClientContext} objects start from (the default
 * configuration), and what the client has learnt about the servers it
 * talked to: whether each one keeps its connections open.
 */
public class HTTPClientConfig
{
	/** the connect and read timeout new contexts start with, in milliseconds */
	static final int DEFAULT_TIMEOUT = 60000;

	private static final HTTPClientConfig s_default = new HTTPClientConfig();

	/** "scheme://host:port" -> Boolean, true if the server keeps connections open */
	private static final Map s_serverInfo = new HashMap();

	private boolean m_keepAlive = true;

	private HTTPClientConfig ()
	{
	}

	static HTTPClientConfig getDefault ()
	{
		return s_default;
	}

	/**
	 * Puts the default configuration back to its built-in values
	 * (keep-alive on).
	 */
	public static void resetDefault ()
	{
		s_default.setKeepAliveEnabled(true);
	}

	/**
	 * Forgets what was learnt about servers.
	 */
	public static void purgeDefaultServerInfo ()
	{
		synchronized (s_serverInfo)
		{
			s_serverInfo.clear();
		}
	}

	static void setServerPersistent (String server, boolean persistent)
	{
		synchronized (s_serverInfo)
		{
			s_serverInfo.put(server, Boolean.valueOf(persistent));
		}
	}

	/**
	 * @return false if the server is known to close its connections
	 */
	static boolean isServerPersistent (String server)
	{
		synchronized (s_serverInfo)
		{
			Boolean b = (Boolean) s_serverInfo.get(server);
			return (b == null) || b.booleanValue();
		}
	}

	public synchronized void setKeepAliveEnabled (boolean keepAlive)
	{
		m_keepAlive = keepAlive;
	}

	synchronized boolean isKeepAliveEnabled ()
	{
		return m_keepAlive;
	}
}
