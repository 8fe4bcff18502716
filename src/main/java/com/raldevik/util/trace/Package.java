package com.raldevik.util.trace;

import com.raldevik.util.text.TextManager;

/**
 * This class houses the texts and errors generated within this package.
 */
public final class Package {
    /**
     * Both text managers are looked up under this package name. The error texts are chained to
     * com.raldevik.util.Package.errors, while the plain texts pass null in that place.
     */
    public static final String NAME = "com.raldevik.util.trace";
    private Package() {}

    /**
     * Name: MessageManager errormessages accessor.
     */
    public final static TextManager errors =
        TextManager.getTextManager(
                "com.raldevik.util.trace", "Error",
                com.raldevik.util.Package.errors,
                Package.class);

    /**
     * Name: MessageManager textmessages accessor.
     */
    public final static TextManager texts =
        TextManager.getTextManager(
                "com.raldevik.util.trace", "Text",
		null,
                Package.class);
}
