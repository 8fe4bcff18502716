package com.raldevik.util;

import com.raldevik.util.text.TextManager;

/**
 * Package static members.
 */
public final class Package
{
    /**
     * Together with "Error", this name selects the bundle that the errors TextManager loads.
     */
    public static final String NAME = "com.raldevik.util";

    private Package() {} // statics only

    /**
     * TextManager for com.raldevik.util.Error, the parent of the util bundles.
     */
    public static final TextManager errors =
            TextManager.getTextManager(NAME, "Error", null, Package.class);
}
