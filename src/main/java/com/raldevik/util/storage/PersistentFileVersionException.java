/*
 * Checked exception carrying only a message, declared by the include and import methods.
 */
package com.raldevik.util.storage;

public class PersistentFileVersionException extends Exception {
  public PersistentFileVersionException(String msg) {
    super(msg);
  }
}
