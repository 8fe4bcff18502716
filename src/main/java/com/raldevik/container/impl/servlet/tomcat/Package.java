/*
 * Holds this package's error TextManager, built from the package name, the "Error" bundle and the
 * container.impl error manager; the private constructor blocks instantiation.
 */
package com.raldevik.container.impl.servlet.tomcat;

import com.raldevik.util.text.TextManager;

public final class Package {
   private Package() {}

   static final String PACKAGE = "com.raldevik.container.impl.servlet.tomcat";

   public static final TextManager errors =
           TextManager.getTextManager(PACKAGE, "Error", com.raldevik.container.impl.Package.errors, Package.class);
}
