package com.raldevik.util.storage.impl;

import com.raldevik.util.text.TextManager;

/**
 * Used purely to store constants for the com.raldevik.util.storage.impl package.
 * 
 */
public final class Package {
	/**
	 * Holds only constants, so it is never instantiated.
	 */
	private Package() {}

	/**
	 * The name of this package.
	 */
	public static final String NAME = "com.raldevik.util.storage.impl";


	/**
	 * A {@link TextManager} for this package.
	 */
	public static final TextManager errors = TextManager.getTextManager(NAME, "Error", com.raldevik.util.Package.errors, Package.class);

	/**
	 * A {@link TextManager} for this package.
	 */
	public static final TextManager texts = TextManager.getTextManager(NAME, "Text", null, Package.class);
}
