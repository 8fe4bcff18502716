package com.raldevik.messaging.transports.http;

import com.raldevik.util.text.TextManager;

/** This class is used internally to track package-wide static values. */
public final class
Package
{
    /**
     * This class only holds static values, so it cannot be instantiated. errors loads this
     * package's "Error" texts.
     */
    private Package()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Static members
    //

    static final String PACKAGE = "com.raldevik.messaging.transports.http";

    /** <tt>TextManager</tt> for the error messages of this package. */
    public static final TextManager errors =
        TextManager.getTextManager(PACKAGE, "Error", null,
                                   Package.class);
}
