/*
 * Gives the protocol package one TextManager for its error texts, with the util package's errors
 * as parent.
 */
package com.raldevik.protocol;

import com.raldevik.util.text.TextManager;

public final class Package {

	private Package() {
	}

	static final String PACKAGE = "com.raldevik.protocol";

    public static final TextManager errors = TextManager.getTextManager(PACKAGE, "Error",
            com.raldevik.util.Package.errors, Package.class);


}
