package com.raldevik.messaging.transports;

/**
 * This interface is a marker for protocol-specific details
 * required for transport (eg HTTP-specific details).
 * 
 */
public interface BindingDetails
	{
	// marker interface
	}
