package com.raldevik.protocol.creds;

/**
 * A set of credentials that can be handed around as one object and
 * filled one credential at a time.
 */
public interface APCredentialSet extends APCredentialSelector
{
	/**
	 * Adds a credential, replacing any credential of the same name.
	 */
	public void addCredential (APCredential cred);
}
