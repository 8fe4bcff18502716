/*
 * Holds the package name, a helper that prefixes class names with it, and the error and text
 * managers every class here shares; it cannot be instantiated.
 */
package com.raldevik.wsclient.jms;

import com.raldevik.util.text.TextManager;

final public class Package {
    private Package() {}

    static final String NAME = "com.raldevik.wsclient.jms";
    
    static final String cname(String className) {
        return NAME + "." + className;
    }

    public static final TextManager errors =
        TextManager.getTextManager(NAME, "Error", com.raldevik.util.Package.errors, Package.class);

    public static final TextManager texts =
        TextManager.getTextManager(NAME, "Text", null, Package.class);
}
