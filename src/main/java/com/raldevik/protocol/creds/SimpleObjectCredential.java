/*
 * Pairs a credential name with any value object, both fixed at construction; a null value is kept
 * as given.
 */
package com.raldevik.protocol.creds;

/**
 * A credential whose value is any object.
 */
public class SimpleObjectCredential implements APCredential
{
	private String m_name;
	private Object m_value;

	public SimpleObjectCredential (String name, Object value)
	{
		m_name = name;
		m_value = value;
	}

	public String getName ()
	{
		return m_name;
	}

	public Object getValue ()
	{
		return m_value;
	}
}
