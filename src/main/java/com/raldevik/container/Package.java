package com.raldevik.container;

import com.raldevik.util.text.TextManager;

/**
 * Package utility class.
 */
public final class Package
{
	private Package()
	{
	}
	

	/**
	 * Key for the shared TextManager below, which other classes in this package read as
	 * Package.errors.
	 */
	static final String PACKAGE = "com.raldevik.container";


    /**
     * Default TextManager for this package.
     */
	public static final TextManager errors = TextManager.getTextManager(PACKAGE,
		"Error", null, Package.class);
}
