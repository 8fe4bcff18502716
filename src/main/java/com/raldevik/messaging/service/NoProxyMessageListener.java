package com.raldevik.messaging.service;

/**
 Marker interface for message listeners.

*/
public interface NoProxyMessageListener
	extends MessageListener
	{
	};
