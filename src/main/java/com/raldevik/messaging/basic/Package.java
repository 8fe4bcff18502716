package com.raldevik.messaging.basic;

import com.raldevik.util.text.TextManager;

/** This class is used by the internationalized message tools to locate the 
 * message catalog.<p>
 *
 * It also serves as the Javadoc package-level abstract.
 *
 * Provides basic messaging transport that is not directly tied to a specific communication
 * transport such as HTTP and JMS.
 *
 */ 
public final class Package {
	static final String PACKAGE = "com.raldevik.messaging.basic";
	
	private Package() {
	}

	/**
	 * Loaded once when the class initializes. BasicTransportMessage takes its error texts from
	 * this catalog.
	 */
	public static final TextManager errors =
		TextManager.getTextManager(PACKAGE, "Error", null, Package.class);
	
}
