package com.raldevik.protocol.creds;

import java.util.HashMap;
import java.util.Map;

/**
 * A credential set kept in memory, one credential per name.
 */
public class SimpleCredentialSet implements APCredentialSet
{
	/**
	 * The names of the standard credentials, the ones copied by
	 * {@link #updateStandardCredSet}.
	 */
	private static final String[] STANDARD_NAMES = {
		"Username", "Password", "Subject", "DeclaredIdentity",
		"TrustedIssuer", "TrustedIssuerSecret", "TrustedIssuerUrl", "SphereUrl"
	};

	private Map m_creds = new HashMap();

	public SimpleCredentialSet ()
	{
	}

	/**
	 * Adds a credential, replacing any credential of the same name.
	 */
	public synchronized void addCredential (APCredential cred)
	{
		m_creds.put(cred.getName(), cred);
	}

	public synchronized Object getCredentialValue (String name)
	{
		APCredential cred = (APCredential) m_creds.get(name);
		return (cred == null) ? null : cred.getValue();
	}

	/**
	 * Copies the standard credentials that <code>from</code> has into
	 * <code>to</code>.
	 *
	 * @param from the credentials to copy; null copies nothing
	 * @param to the set to fill
	 * @param overwrite true to replace credentials that <code>to</code>
	 *        already has, false to add only the missing ones
	 */
	public static void updateStandardCredSet (APCredentialSelector from, APCredentialSet to, boolean overwrite)
	{
		if (from == null)
			return;

		for (int i = 0; i < STANDARD_NAMES.length; i++)
		{
			String name = STANDARD_NAMES[i];
			Object value = from.getCredentialValue(name);

			if (value == null)
				continue;
			if (!overwrite && to.getCredentialValue(name) != null)
				continue;

			to.addCredential(new SimpleObjectCredential(name, value));
		}
	}
}
