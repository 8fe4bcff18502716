/*
 * Holds this package's name and the shared error text manager that classes here use to look up
 * messages by key.
 */
package com.raldevik.messaging.transports.http.servlet;

import com.raldevik.util.text.TextManager;

public final class Package {

	private Package() { }
	static final String PACKAGE = "com.raldevik.messaging.transports.http.servlet";

	/**
	 * Messages "bundle" for this package.
	 */
	public static final TextManager errors = TextManager.getTextManager(
				PACKAGE, "Error", null, Package.class);

}
