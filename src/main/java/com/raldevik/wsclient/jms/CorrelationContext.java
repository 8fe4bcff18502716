package com.raldevik.wsclient.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Records both the request received by a listener and the request and response handled by a
 * sender, so they can be matched to each other.
 */
public class CorrelationContext {

	public void setListenerRequest(JmsHandler listener, Message msg) throws JMSException {
		setListenerRequest(listener, msg, null);
	}

	public void setListenerRequest(JmsHandler listener, Message msg, Object listenerExtra) throws JMSException {
		this.listener = listener;
		listenerRequest = msg;
		// Call only after the message was sent or received: JMS assigns the message ID when it is
		// sent.
		listenerRequestMessageId = msg.getJMSMessageID();
		this.listenerExtra = listenerExtra;
	}

	public void setSenderRequest(JmsSender sender, Message request) throws JMSException {
		this.sender = sender;
		senderRequest = request;
		senderRequestMessageId = request.getJMSMessageID();
		// The expiration is also set on send; zero means the message never expires.
		senderRequestExpiration = request.getJMSExpiration();
	}

	public void setSenderResponse(JmsSender sender, Message response) {
		// Only the response is stored.
		senderResponse = response;
	}

	/** The JmsHandler (the listener) that received the web service request */
	public JmsHandler listener;

	/**
	 * The jmsMessageId of the original request message received by your JmsHandler.
	 */
	public String listenerRequestMessageId;

	/** The original request message received by your JmsHandler. */
	public Message listenerRequest;

	/**
	 * Extra correlation context for the listener request. This can be anything.
	 */
	public Object listenerExtra;

	/** your JmsSender that issued the request to the service */
	public JmsSender sender;

	/**
	 * The jmsMessageId of the request message sent by the Sender.
	 */
	public String senderRequestMessageId;

	/** The jmsExpiration property of the request sent by the Sender. */
	public long senderRequestExpiration;

	/**
	 * The request message sent by the Sender.
	 */
	public Message senderRequest;

	/** The message received by your JmsSender. */
	public Message senderResponse;

}
