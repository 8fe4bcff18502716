/*
 * Holds the package name and the shared error-text manager used by this package's classes.
 */
package com.raldevik.messaging.packagings.mime.javamail;

import com.raldevik.util.text.TextManager;

/**
 * Package-wide constants.
 */
public final class Package
{
    private Package()
    {
        // prevent instantiation
    }

    static final String PACKAGE = "com.raldevik.messaging.packagings.mime.javamail";

    /**
     * Looks up the "Error" texts for this package once, when the class loads.
     */
    public static final TextManager errors =
        TextManager.getTextManager(PACKAGE, "Error", null, Package.class);
}
