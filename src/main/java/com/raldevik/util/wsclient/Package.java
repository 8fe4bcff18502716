/*
 * Holds the package name and an error text manager, built from that name and the parent package's
 * manager, which SOAPClient uses.
 */
package com.raldevik.util.wsclient;

import com.raldevik.util.text.TextManager;

/**
 * Package constants
 */
public final class Package
{
    private Package()
    {
    }

    public static final String NAME = "com.raldevik.util.wsclient";

    public static final TextManager errors =
        TextManager.getTextManager(NAME, "Error", com.raldevik.util.Package.errors, Package.class);
}
