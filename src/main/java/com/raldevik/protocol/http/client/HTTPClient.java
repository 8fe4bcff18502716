package com.raldevik.protocol.http.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Questions about HTTP servers that need no request.
 */
public class HTTPClient
{
	private HTTPClient ()
	{
	}

	/**
	 * @return true if a connection to the host and port of the URI can be
	 *         opened within the default connect timeout
	 */
	public static boolean isAvailable (URI target)
	{
		return isAvailable(target, HTTPClientConfig.DEFAULT_TIMEOUT);
	}

	static boolean isAvailable (URI target, int connectTimeout)
	{
		if (target == null || target.getHost() == null)
			return false;

		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(target.getHost(), getPort(target)), connectTimeout);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			try {
				s.close();
			}
			catch (IOException ignored) {
			}
		}
	}

	/**
	 * @return the port of the URI, or the default port of its scheme
	 */
	static int getPort (URI target)
	{
		if (target.getPort() >= 0)
			return target.getPort();
		return "https".equalsIgnoreCase(target.getScheme()) ? 443 : 80;
	}
}
