package com.raldevik.protocol.http.client;

import com.raldevik.protocol.http.HTTP;

import java.util.Map;

/**
 * The answer to an {@link HTTPRequest}: status, headers and the whole body.
 * Registered headers (see {@link HTTP.Header}) are read by number, the others
 * from a map of name to value. A header that came several times has its
 * values joined with ", ".
 */
public class HTTPResponse
{
	private int m_status;
	private String[] m_registered;
	private Map m_unregistered;
	private byte[] m_bytes;
	private int m_method;

	HTTPResponse (int method, int status, String[] registered, Map unregistered, byte[] bytes)
	{
		m_method = method;
		m_status = status;
		m_registered = registered;
		m_unregistered = unregistered;
		m_bytes = bytes;
	}

	/**
	 * Tells the response which method the request used; the response to
	 * a HEAD request has no body.
	 */
	public void setRequestMethod (int method)
	{
		m_method = method;
	}

	public int getStatus ()
	{
		return m_status;
	}

	/**
	 * @return the body, an empty array when there is none
	 */
	public byte[] getBytes ()
	{
		if (m_method == HTTP.Method.getNumber("HEAD"))
			return new byte[0];
		return m_bytes;
	}

	/**
	 * @return the Content-Type header, or null
	 */
	public String getContentType ()
	{
		return getHeader(HTTP.Header.getTable().getNumber("Content-Type"));
	}

	/**
	 * @return how many headers were registered when the response came; the
	 *         numbers 0 to count-1 can be given to {@link #getHeader(int)}
	 */
	public int getRegisteredHeadersCount ()
	{
		return m_registered.length;
	}

	/**
	 * @return the value of a registered header, or null if the response had none
	 */
	public String getHeader (int number)
	{
		return (number >= 0 && number < m_registered.length) ? m_registered[number] : null;
	}

	/**
	 * @return the name of a registered header
	 */
	public String getHeaderName (int number)
	{
		return HTTP.Header.getNameOrFail(number);
	}

	/**
	 * @return the headers that are not registered, name to value (String to
	 *         String); names are looked up case-insensitively
	 */
	public Map getUnregisteredHeaders ()
	{
		return m_unregistered;
	}
}
