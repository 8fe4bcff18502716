package com.raldevik.messaging.messages;

import com.raldevik.messaging.service.MessageListener;

/**
 * A specialized request message for use with <code>LightAmericaMessenger</code> and
 * <code>MessageListener</code>.  These types of messages pass additional properties
 * that might be of use to the <code>MessageListener</code> when the message is
 * received by the <code>onMessage</code> method.  These additional properties are the 
 * base address of the endpoint that received the message and a messenger object that
 * can be used to send a response back.
 *
 * @see LightAmericaMessenger
 * @see MessageListener
 */
public interface ListenerRequestMessage extends RequestMessage {
	/**
	 * Returns the messenger object that was used to receive the request message and that may
	 * also be used to send a response back.
	 *
	 * @return the messenger object that was used to receive the request message and that may
	 * also be used to send a response back.
	 */
	MessageListener getMessageListener();

	/**
	 * Returns the base address of the endpoint that received this message.
	 * In the case of HTTP the base address may be of the form "http://host:port".
	 *
	 * @return the base address of the endpoint that received this message.
	 * In the case of HTTP the base address may be of the form "http://host:port".
	 */
	String getReceivedByBaseAddress();
}
