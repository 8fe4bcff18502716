package com.raldevik.protocol.mime;

/**
 * Thrown when a string is not a valid media type (RFC 2045
 * <code>type "/" subtype *(";" attribute "=" value)</code>).
 */
public class MimeTypeFormatException extends Exception
{
	public MimeTypeFormatException (String msg)
	{
		super(msg);
	}
}
