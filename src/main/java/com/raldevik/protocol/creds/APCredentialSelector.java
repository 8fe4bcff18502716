package com.raldevik.protocol.creds;

/**
 * Gives the value of a credential by its name ("Username", "Password",
 * "Subject", "TrustedIssuer" ...), or null when it has none.
 */
public interface APCredentialSelector
{
	public Object getCredentialValue (String name);
}
