package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredentialSelector;

/**
 * A plain user name and password pair.
 */
public class BasicUserPassword implements UserPasswordCredentials
{
	private String m_userName;
	private String m_password;

	public BasicUserPassword (String userName, String password)
	{
		m_userName = userName;
		m_password = password;
	}

	/**
	 * Copies another user name and password.
	 */
	public BasicUserPassword (UserPasswordCredentials other)
	{
		this(other.getUserName(), other.getPassword());
	}

	/**
	 * Makes a user name and password from the "Username" and "Password"
	 * credentials of a selector.
	 *
	 * @return the pair, or null when the selector has no user name
	 */
	public static UserPasswordCredentials makeUserPassword (APCredentialSelector cs)
	{
		Object user = cs.getCredentialValue("Username");
		if (user == null)
			return null;

		Object pwd = cs.getCredentialValue("Password");
		return new BasicUserPassword(user.toString(), (pwd == null) ? null : pwd.toString());
	}

	public String getUserName ()
	{
		return m_userName;
	}

	public String getPassword ()
	{
		return m_password;
	}
}
