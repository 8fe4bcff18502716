/*
 * Declares a factory that begins handling a request for a listener and returns the
 * MessageProcessor tracking it.
 */
package com.raldevik.messaging.service;

import com.raldevik.protocol.MessageException;

public interface MessageService
	{
	public MessageProcessor startRequest(
		MessageListener listener,
		String path,
		String deploymentPath,
		String fullPath, 
		boolean isGet,
		String queryString)
		throws MessageException;

	}
