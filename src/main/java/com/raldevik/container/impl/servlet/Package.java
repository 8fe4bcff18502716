/*
 * Gives this package one shared TextManager for its error texts, created once with the container
 * package's errors as its parent.
 */
package com.raldevik.container.impl.servlet;

import com.raldevik.util.text.TextManager;

/**
 * Common information about this package: its error messages.
 */
public final class Package {
   private Package() {}

   static final String PACKAGE = "com.raldevik.container.impl.servlet";

   public static final TextManager errors =
           TextManager.getTextManager(PACKAGE, "Error", com.raldevik.container.impl.Package.errors, Package.class);
}
