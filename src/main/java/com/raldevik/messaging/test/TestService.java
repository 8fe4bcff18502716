package com.raldevik.messaging.test;

import com.raldevik.messaging.service.MessageListener;
import com.raldevik.messaging.service.MessageProcessor;
import com.raldevik.messaging.service.MessageService;

/**
 A very basic implementation of a MessageService, to be used for 
 testing.

*/
public class TestService  implements MessageService
	{
	public MessageProcessor startRequest(
			MessageListener listener, 
			String path, String deploymentPath,
			String fullPath, 
			boolean isGet, String queryString
			) {
		// Each call builds a new processor. Only listener and path are kept; the deployment path,
		// full path, GET flag and query string are not used.
		return new TestMessageProcessor(this, listener, path);
	}

}
