/*
 * Holds the package name and the static TextManager for this package's Error texts, built from
 * that name, the parent package's error manager and this class.
 */
package com.raldevik.util.rest;

import com.raldevik.util.text.TextManager;

/**
 * Package static members.
 */
public final class Package
{
    public static final String NAME = "com.raldevik.util.rest";

    private Package() {} // statics only

    //------------------------------------------------------------------
    // STATIC MEMBERS
    //------------------------------------------------------------------

    /**
     * TextManager for com.raldevik.util.rest.Error
     */
    public static final TextManager errors =
            TextManager.getTextManager(NAME, "Error", com.raldevik.util.Package.errors, Package.class);
}
