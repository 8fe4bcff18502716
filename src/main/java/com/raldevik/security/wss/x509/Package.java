/*
 * Holds this package's name and its error-text manager, which is built with the parent wss
 * package's error manager passed in.
 */
package com.raldevik.security.wss.x509;

import com.raldevik.util.text.TextManager;

public final class Package {

    public static final String NAME = "com.raldevik.security.wss.x509";
    public static final TextManager errors =
        TextManager.getTextManager(NAME, "Error", com.raldevik.security.wss.Package.errors, Package.class);

    private Package() { }
}
