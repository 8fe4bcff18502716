package com.raldevik.util.wspolicy;

import com.raldevik.util.text.TextManager;

/**
 * <p>Package information and error texts for the WS-Policy reader
 * component.
 *
 */
public final class Package {
	private Package(){}
	public static final String NAME = "com.raldevik.util.wspolicy";

	/**
	 * Error texts for this package, created from its name together with the general util package's
	 * error texts.
	 */
	public static final TextManager errors = TextManager.getTextManager(
		NAME, "Error", com.raldevik.util.Package.errors, Package.class);
}
