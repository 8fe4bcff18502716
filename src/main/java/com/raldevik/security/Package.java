/*
 * Holds the package name and the error-text manager that the security components use for their
 * messages.
 */
package com.raldevik.security;

import com.raldevik.util.text.TextManager;

/**
 * Package information and error texts for the security components.
 */
public final class Package {
  public static final String		NAME = "com.raldevik.security";

  private Package() {}

  /**
   * Built once, when the class loads, from this package's name, the "Error" kind and the util
   * package's error texts.
   */
  public static final TextManager errors = TextManager.getTextManager(
                                                      NAME, "Error",
                                                      com.raldevik.util.Package.errors,
                                                      Package.class);
}
