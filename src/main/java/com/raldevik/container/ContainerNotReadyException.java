package com.raldevik.container;

/**
 * Thrown when related
 * container-dependant components are not yet initialized
 */
public class ContainerNotReadyException extends Exception
{
	/**
	 * Default clause
	 */
	public ContainerNotReadyException() {}

	/**
	 * Simple clause
	 * @param text message
	 */
	public ContainerNotReadyException(String text)
	{
		super(text);
	}

	/**
	 * Cause clause
	 * @param cause 
	 */
	public ContainerNotReadyException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Simple plus Cause clause
	 * @param text message
	 * @param cause
	 */
	public ContainerNotReadyException(String text, Throwable cause)
	{
		// Keeps both the message and the underlying cause, so the original failure stays reachable
		// through getCause().
		super(text,cause);
	}
}
