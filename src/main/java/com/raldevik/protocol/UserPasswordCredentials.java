package com.raldevik.protocol;

/**
 * A user name and password, e.g. for HTTP Basic authentication.
 */
public interface UserPasswordCredentials
{
	public String getUserName ();

	public String getPassword ();
}
