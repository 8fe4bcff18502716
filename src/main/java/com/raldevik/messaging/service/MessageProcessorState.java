/*
 * Defines a fixed set of named processor states as constants of a class whose constructor is
 * private, so these four objects are the only instances and code compares states with ==.
 */
package com.raldevik.messaging.service;

/**
 Possible states that a MessageProcessor can be in.

*/
public class MessageProcessorState
	{
	private static final String CLASS = "MessageProcessorState";

	public static final MessageProcessorState NEED_REQUEST =
		new MessageProcessorState("NEED REQUEST");

	public static final MessageProcessorState NEED_RESPONSE =
		new MessageProcessorState("NEED RESPONSE");

	public static final MessageProcessorState MUST_FORWARD =
		new MessageProcessorState("MUST FORWARD");

	public static final MessageProcessorState DONE =
		new MessageProcessorState("DONE");

	/**
	 * Label shown by toString, e.g. DONE prints "MessageProcessorState: name=DONE".
	 */
	private String m_name;


	/** Constructor. */
	private MessageProcessorState (String name)
		{
		m_name = name;
		}

	/** Describes this state by its name. */
	public String toString()
		{ return "MessageProcessorState: name=" + m_name; }
	}
