package com.raldevik.messaging.messages;

import com.raldevik.util.text.TextManager;

/**
 * Static class for package <code>com.raldevik.messaging.messages</code>
 *
 */
public final class Package {

  /**
   * Name of the package.
   */
  final static String PACKAGE = "com.raldevik.messaging.messages";

  /**
   * <code>TextManager</code> for the package <code>com.raldevik.messaging.messages</code>
   */
  public final static TextManager errors = TextManager.getTextManager(PACKAGE, "Error", null, Package.class);

  /**
   * Private constructor to prevent instantiation.
   */
  private Package() {
  }
}
