package com.raldevik.messaging.transports;

import com.raldevik.util.text.TextManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This a concrete class representing the arguments required
 * to send a message to a service at a URI. 
 * 
 */
public class UriEndpoint 
	{
	private static final String CLASS = "UriEndpoint";

	private static TextManager errors = Package.errors;
	
	/**
	 * Never null, because every constructor and setter passes through checkLocation.
	 */
	private URI m_location;
	/**
	 * Null means no SOAP action. setSoapAction turns a zero-length string into null, but the
	 * constructor stores its argument as given.
	 */
	private String m_soapAction;

	/**
	 * Constructs a {@link UriEndpoint} with the specified 
	 * endpoint location.
	 * 
	 * @param location The non-null endpoint location of the service.
	 */
	public UriEndpoint (URI location)
		{
		this(location, null);
		}

	/**
	 * Constructs a {@link UriEndpoint} with the specified 
	 * endpoint location.
	 * 
	 * @param location The non-null endpoint location of the service.
	 */
	public UriEndpoint (String location)
		{
		// A null or unparseable string throws inside createURI before any field is set.
		this(createURI(location), null);
		}

	/**
	 * Constructs a {@link UriEndpoint} with the specified 
	 * endpoint location and optional SOAP Action.
	 * 
	 * @param location The non-null endpoint location of the service.
	 * @param soapAction The optional SOAP Action of the operation.
	 */
	public UriEndpoint (URI location, String soapAction)
		{
		checkLocation(location);
			
		m_location = location;
		m_soapAction = soapAction;
		}
	
	public URI getLocation ()
		{
		return m_location;
		}
		
	public void setLocation (URI location)
		{
		checkLocation(location);
		m_location = location;
		}
		
	public void setLocation (String location)
		{
		// The string is parsed before the field is touched, so a bad string leaves the current
		// location unchanged.
		setLocation(createURI(location));
		}
		
	public String getSoapAction ()
		{
		return m_soapAction;
		}
		
	public void setSoapAction (String soapAction)
		{
		// Convert zero length string to null, if necessary.
		if (soapAction != null)
			{
			final int len = soapAction.length();
			if (len == 0)
				soapAction = null;
			}
		
		m_soapAction = soapAction;
		}

	public String toString ()
		{
		final StringBuffer buf = new StringBuffer();
		buf.append(CLASS);
		buf.append(": location=");
		buf.append(m_location);
		// The SOAP action is left out of the text when null.
		if (m_soapAction != null)
			{
			buf.append(", soapAction=");
			buf.append(m_soapAction);
			}
		return buf.toString();
		}

	private static URI createURI (String location)
		{
		if (location == null)
			throw new NullPointerException(
				errors.getText("Uri-NullPointer-Exception"));
		try
			{
			return new URI(location);
			}
		catch (URISyntaxException e)
			{
			// The checked URISyntaxException is rethrown unchecked, so constructors and setters
			// need no throws clause. The text carries the input and the parser message.
			throw new RuntimeException(
				errors.getText("Uri-Runtime-Exception",
					new Object[] { location, e.getMessage() })); 
			}
		}

	private static void checkLocation (URI location)
		{
		if (location == null)
			throw new NullPointerException(
				errors.getText("Uri-NullPointer-Exception"));
		}
	}
