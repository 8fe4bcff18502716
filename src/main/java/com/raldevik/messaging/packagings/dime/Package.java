/*
 * Holds the package name and the TextManager of error texts that the classes in this package use
 * for exception messages.
 */
package com.raldevik.messaging.packagings.dime;

import com.raldevik.util.text.TextManager;

public final class Package
{
  private Package() {}
  static final String PACKAGE =
    "com.raldevik.messaging.packagings.dime";
  public static final TextManager errors =
    TextManager.getTextManager(PACKAGE, "Error", null,
			       Package.class
			       );
}
