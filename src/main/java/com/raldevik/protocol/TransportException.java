package com.raldevik.protocol;

/**
 * Thrown when a message cannot be carried by a transport: the peer
 * cannot be reached, the connection fails or the peer answers with
 * a transport-level error.
 */
public class TransportException extends MessageException
{
	public TransportException (int reason, int direction, String msg)
	{
		super(reason, direction, msg);
	}

	public TransportException (int reason, int direction, String msg, Throwable cause)
	{
		super(reason, direction, msg, cause);
	}

	public TransportException (int reason, int direction, String msg, Throwable cause, String detail)
	{
		super(reason, direction, msg, cause, detail);
	}
}
