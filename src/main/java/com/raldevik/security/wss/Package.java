/*
 * Holds this package's name and its error-text manager, which the factory uses for localized
 * messages.
 */
package com.raldevik.security.wss;

import com.raldevik.util.text.TextManager;

public final class Package {
  public static final String		NAME = "com.raldevik.security.wss";
  
  private Package() {}
  
  /**
   * Also given the enclosing security package's errors table and this class.
   */
  public static final TextManager errors = TextManager.getTextManager(
                                                      NAME, "Error", 
                                                      com.raldevik.security.Package.errors, 
                                                      Package.class);
}
