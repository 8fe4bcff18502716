package com.raldevik.wsclient;

import com.raldevik.util.text.TextManager;

/**
 * Provides the TextManager instances shared by the classes of the package.
 */
public final class Package {

    private Package() {
    }

    public static final String NAME = "com.raldevik.wsclient";

    public static final TextManager errors =
        TextManager.getTextManager(NAME, "Error", com.raldevik.util.Package.errors, Package.class);
}
