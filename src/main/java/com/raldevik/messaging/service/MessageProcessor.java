package com.raldevik.messaging.service;

import com.raldevik.messaging.messages.ListenerRequestMessage;
import com.raldevik.messaging.messages.ListenerResponseMessage;
import com.raldevik.messaging.messages.RequestMessage;
import com.raldevik.messaging.messages.ResponseMessage;
import com.raldevik.messaging.messages.SenderResponseMessage;

/**
 * A processor moves a single request through the MessageProcessorState values. processRequest,
 * processResponse and reportEndTime each return the state reached after the call.
 */
public interface MessageProcessor
	{
	
	/**
	 * Compare the result by identity with the shared MessageProcessorState constants, since they
	 * are the only instances.
	 */
	public MessageProcessorState getState();
	
	/**
	 * Tells whether the work done for this request should be committed or rolled back.
	 */
	public MessageTransactionState getTransactionState();
	
	/**
	 * 
	 * Returns the request message. May return null.
	 * 
	 * @return The request message. May return null.
	 */
	public RequestMessage getRequest();

	/**
	 * 
	 * Returns the response message. May return null.
	 * 
	 * @return The response message. May return null.
	 */
	public ResponseMessage getResponse();

	/**
	 * Process a request message.
	 * 
	 */
	public MessageProcessorState processRequest(
		ListenerRequestMessage request, 
                ListenerResponseMessage response);
	
	/**
	 * Process a response message.
	 * 
	 */
	public MessageProcessorState processResponse(
		SenderResponseMessage response);

	/**
	 * Reports the end time.
	 * 
	 */
	public MessageProcessorState reportEndTime(long endtime);
	
	/**
	 * Determine if one-way.
	 * Only call when in NEED RESPONSE state.
	 */
	public boolean isOneway() throws IllegalStateException;
	
	/**
	 * Determine if the response is a fault.
	 */
	public boolean isResponseFault();
	
	/**
	 * Determine if the processor or request/response is a fault.
	 */
	public boolean isProcessorFaulted();
	}
