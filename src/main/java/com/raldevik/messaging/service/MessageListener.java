package com.raldevik.messaging.service;

/**
 Interface for MessageListener objects.
 
*/
public interface MessageListener
	{
	/**
	 * Provides this listener with a reference to the {@link MessageService}
	 * in which it was deployed.
	 * 
	 * @param service the MessageService in which the listener was
	 * deployed.
	 */
	public void init (MessageService service);

	/**
	 * Notifies this service listener that it is being stopped.
	 */
	public void dispose ();

	/**
	 * The name of this listener. 
	 * This name is used for display the name of the listener.
	 * This method may return null if the listener does not
	 * have a name (eg an anonymous listener).
	 * 
	 * @return The name of the listener.
	 */
	public String getName ();

	}
