/*
 * Registers an AmberHTTPTransport with WSClient, either on demand through ensureLoaded or when the
 * module manager calls initialize with a backplane. The static moduleInstance records that the
 * module is loaded, and destroy clears it so a later ensureLoaded registers again.
 */
package com.raldevik.wsclient.http;

import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.wsclient.WSClient;

public class AmberHTTPModule
	implements ModmanModule
{
	private static Object lock = new Object();
	private static AmberHTTPModule moduleInstance = null;

	public static void ensureLoaded()
	{
		// The lock makes the check and creation atomic, so concurrent ensureLoaded callers create
		// and initialize at most one instance.
		synchronized (lock)
		{
			if (moduleInstance == null)
			{
				moduleInstance = new AmberHTTPModule();
				moduleInstance.initialize();
			}
		}
	}

	/**
	 * Registers the Amber HTTP transport with the web service client.
	 */
	public void initialize()
	{
		WSClient.register(new AmberHTTPTransport());
	}

	public void initialize(IModmanBackplane backplane)
	{
		moduleInstance = this;
		initialize();
	}


	public void initializationComplete(IModmanBackplane backplane)
	{

	}


	public void destroy(IModmanBackplane backplane)
	{
		moduleInstance = null;
	}
}
