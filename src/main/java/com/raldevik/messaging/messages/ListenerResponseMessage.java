package com.raldevik.messaging.messages;

/**
 * A specialized response message for use with <code>LightAmericaProvider</code> and
 * <code>MessageListener</code>.  These types of message allows for no reply to be
 * sent back to the original request message.
 *
 * @see LightAmericaMessenger
 * @see MessageListener
 */
public interface ListenerResponseMessage extends ResponseMessage {
	/**
	 * Sets that response message is to be considered one way; i.e. do not send a response back.
	 */
	public void setOneWay();
}
