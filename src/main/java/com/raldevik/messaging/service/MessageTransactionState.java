package com.raldevik.messaging.service;

/**
 Possible states that a MessageProcessor can be in for transactions.

*/
public class MessageTransactionState
	{
	private static final String CLASS = "MessageTransactionState";

	/**
	 * The constructor is private, so COMMIT and ROLLBACK are the only instances, and == is enough
	 * to compare them.
	 */
	public static final MessageTransactionState COMMIT =
		new MessageTransactionState("COMMIT");

	public static final MessageTransactionState ROLLBACK =
		new MessageTransactionState("ROLLBACK");


	private String m_name;


	/** Constructor. */
	private MessageTransactionState (String name)
		{
		m_name = name;
		}

	/** Describes this state by its name. */
	public String toString()
		{ return "MessageTransactionState: name=" + m_name; }
	}
