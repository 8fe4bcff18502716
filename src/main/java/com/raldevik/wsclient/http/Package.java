/*
 * Builds fully qualified class names within this package and supplies the package's error text
 * manager, which is chained to the util package's errors.
 */
package com.raldevik.wsclient.http;

import com.raldevik.util.text.TextManager;

public final class Package {

	private Package() {
	}

	static final String PACKAGE = "com.raldevik.wsclient.http";

	static final String cname(String className) {
		return PACKAGE + '.' + className;
	}

    public static final TextManager errors = TextManager.getTextManager(PACKAGE, "Error",
            com.raldevik.util.Package.errors, Package.class);


}
