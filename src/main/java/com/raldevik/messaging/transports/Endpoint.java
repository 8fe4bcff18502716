package com.raldevik.messaging.transports;

/**
 * This an abstract base class representing the arguments required
 * to invoke a service. 
 * 
 */
public abstract class Endpoint
	{
	/**
	 * Protected constructor.
	 */
	protected Endpoint ()
		{
		}

	}
