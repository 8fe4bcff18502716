package com.raldevik.container.impl;

import com.raldevik.util.text.TextManager;

/**
 * This class contains
 * common information about this package
 * required by other classes in this package.
 */

public final class Package
{

    private Package()
    {

        // constructor is private, as we are not to be instantiated publicly
    }

    /**
     * This is supposed to be package.name
     */

    static final String PACKAGE = "com.raldevik.container.impl";

    /**
     * Created once at class load, with the container package's error texts passed in, so that
     * class is initialized first.
     */
    public static final TextManager errors = TextManager.getTextManager(PACKAGE, "Error", com.raldevik.container.Package.errors, Package.class);
}
