package com.raldevik.protocol.creds;

/**
 * One named credential (a user name, a password, an identity ...).
 */
public interface APCredential
{
	public String getName ();

	public Object getValue ();
}
