/*
 * Provides this package's name and a shared error-text manager, which is built with the parent
 * container package's error texts.
 */
package com.raldevik.container.impl.servlet.websphere;

import com.raldevik.util.text.TextManager;

public final class Package
{
   static final String PACKAGE = "com.raldevik.container.impl.servlet.websphere";

    private Package() {}
   public static final TextManager errors = TextManager.getTextManager(PACKAGE, "Error", com.raldevik.container.impl.Package.errors, Package.class);
}
