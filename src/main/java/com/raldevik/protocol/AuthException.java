package com.raldevik.protocol;

/**
 * Thrown when the peer refuses a message for lack of valid credentials.
 * Its reason is always 11 (authentication) and its direction receiving.
 * The realm tells who asked ("WWW" for the server, "Proxy" for a proxy),
 * the scheme which authentication was asked for (e.g. "Basic").
 */
public class AuthException extends MessageException
{
	private String m_realm;
	private String m_scheme;

	public AuthException (String realm, String scheme, String msg)
	{
		this(realm, scheme, msg, null, null);
	}

	public AuthException (String realm, String scheme, String msg, Throwable cause, String detail)
	{
		super(11, 0x20000000, msg, cause, detail);
		m_realm = realm;
		m_scheme = scheme;
	}

	public String toString ()
	{
		return super.toString() + " [" + m_realm + " " + m_scheme + "]";
	}
}
