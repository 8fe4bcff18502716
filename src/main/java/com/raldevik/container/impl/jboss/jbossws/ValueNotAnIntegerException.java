/*
 * Checked exception thrown by Bean.getPropertyValueAsInt when a property is missing, not text, or
 * not an unsigned integer; each constructor passes its arguments to Exception.
 */
package com.raldevik.container.impl.jboss.jbossws;

public class ValueNotAnIntegerException extends Exception {
  @SuppressWarnings("unused")
  private static boolean _apDoNotTranslate;

  private static final long serialVersionUID = -6034520162836642405L;

  public ValueNotAnIntegerException() { }

  public ValueNotAnIntegerException(String message) {
    super(message);
  }

  public ValueNotAnIntegerException(String message, Throwable cause) {
    super(message, cause);
  }

  public ValueNotAnIntegerException(Throwable cause) {
    super(cause);
  }
}
