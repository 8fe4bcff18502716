package com.raldevik.messaging.service;

import com.raldevik.protocol.MessageException;

/**
 This exception is thrown when a {@link MessageService} is not ready
 for processing messages. This may occur when the
 MessageService is still starting. 

 
*/
public class MessageServiceNotReadyException
	extends MessageException
	{
	public MessageServiceNotReadyException()
		{
		// Every constructor passes the same two leading codes; only the message and the cause
		// differ.
		super(2, 0x10000000, null); 
		}
	
	public MessageServiceNotReadyException(String msg)
		{ 
		super(2, 0x10000000, msg); 
		}
	
	public MessageServiceNotReadyException(
		String msg,
		Throwable cause)
		{
		super(2, 0x10000000, msg, cause); 
		}
	}
