package com.raldevik.messaging.transports;

import com.raldevik.util.text.TextManager;

/**
 This class contains package-wide static data needed for convenience.
 
*/
public final class Package 
	{
	/** The name of this package. */
	static final String PACKAGE = "com.raldevik.messaging.transports";
	
	/** Prevent instantiation. */
	private Package ()
		{
		}

	/** Text Manager for localizable error text. */
	public static final TextManager errors =
		TextManager.getTextManager(PACKAGE, "Error", null, Package.class);
	}
